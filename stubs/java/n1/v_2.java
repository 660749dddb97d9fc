// Stand-in for the outside ad SDK's load type (obfuscated naming scheme).
package n1;

public enum v_2 {
    PRELOAD,
    LOAD
}
