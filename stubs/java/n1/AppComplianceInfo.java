// Stand-in for the outside ad SDK's compliance info of an advertised app (readable naming scheme).
package n1;

public interface AppComplianceInfo {
    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getPrivacyUrl();

    String getFunctionDescUrl();

    String getPermissionUrl();
}
