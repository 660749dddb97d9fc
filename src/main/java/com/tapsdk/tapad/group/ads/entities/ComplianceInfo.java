package com.tapsdk.tapad.group.ads.entities;

/** The advertised app's compliance facts a native feed ad must show. */
public interface ComplianceInfo {
    String getAppName();

    String getAppVersion();

    String getDeveloperName();

    String getPrivacyUrl();

    String getPermissionUrl();

    String getFunctionDescUrl();

    String getAdLogIconUrl();
}
