package com.tapsdk.tapad;

/** The advertised app's compliance facts shown beside a download ad. */
public interface ComplianceInfo {
    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getPrivacyUrl();

    String getAdLogIconUrl();

    String getFunctionDescUrl();

    String getPermissionUrl();
}
