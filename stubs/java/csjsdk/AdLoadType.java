// Stand-in for the outside ad SDK's load type (readable naming scheme).
package csjsdk;

public enum AdLoadType {
    PRELOAD,
    LOAD
}
