// Stand-in for the outside ad SDK's compliance info (obfuscated naming scheme).
package n1;

public interface f_2 extends csjsdk.AppComplianceInfo {
}
