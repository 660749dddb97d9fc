/*
 * Holds seven string facts about an advertised app as an immutable value: its name, version and
 * developer, and its privacy, function description, permission and logo URLs. Each constructor
 * argument passes through safe, so no getter returns null.
 */
package com.tapsdk.tapad.group.adapter;

/** The advertised app's compliance facts; null values read as "". */
public final class AdapterAppComplianceInfo {
    /**
     * Built from all nulls, so every getter on this shared value returns the empty string.
     */
    public static final AdapterAppComplianceInfo EMPTY =
            new AdapterAppComplianceInfo(null, null, null, null, null, null, null);

    private final String appName;
    private final String appVersion;
    private final String developerName;
    private final String privacyUrl;
    private final String functionDescriptionUrl;
    private final String permissionUrl;
    private final String adLogoUrl;

    public AdapterAppComplianceInfo(String appName, String appVersion, String developerName, String privacyUrl,
                                    String functionDescriptionUrl, String permissionUrl, String adLogoUrl) {
        this.appName = safe(appName);
        this.appVersion = safe(appVersion);
        this.developerName = safe(developerName);
        this.privacyUrl = safe(privacyUrl);
        this.functionDescriptionUrl = safe(functionDescriptionUrl);
        this.permissionUrl = safe(permissionUrl);
        this.adLogoUrl = safe(adLogoUrl);
    }

    /**
     * Only null is replaced; blank or whitespace strings are kept as given.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getFunctionDescriptionUrl() {
        return functionDescriptionUrl;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public String getAdLogoUrl() {
        return adLogoUrl;
    }
}
