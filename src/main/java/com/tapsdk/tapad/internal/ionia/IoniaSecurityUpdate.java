package com.tapsdk.tapad.internal.ionia;

import org.json.JSONObject;

/** A security package the platform offers: its version, download URL and SHA-256 (hex). */
public final class IoniaSecurityUpdate {
    final long version;
    final String url;
    final String sha256;

    private IoniaSecurityUpdate(long version, String url, String sha256) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
    }

    /** Reads ionia state's "security_package"; null when none is offered or it is incomplete. */
    public static IoniaSecurityUpdate fromPlatformState(JSONObject ioniaState) {
        JSONObject pkg = ioniaState == null ? null : ioniaState.optJSONObject("security_package");
        if (pkg == null) {
            return null;
        }
        long version = pkg.optLong("version", 0L);
        String url = pkg.optString("url", "");
        String sha256 = pkg.optString("sha256", "");
        return version > 0L && !url.isEmpty() && !sha256.isEmpty()
                ? new IoniaSecurityUpdate(version, url, sha256) : null;
    }
}
