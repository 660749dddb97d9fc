// Stand-in for the outside ad SDK's app compliance info (readable naming scheme).
package csjsdk;

public interface AppComplianceInfo extends n1.AppComplianceInfo {
}
