package com.tapsdk.tapad;

/** What the publisher lets the SDK collect; every fact is allowed unless overridden. */
public abstract class TapAdCustomController {
    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseBssid() {
        return true;
    }

    public boolean isCanUseSsid() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseSensor() {
        return true;
    }

    public boolean alist() {
        return true;
    }

    /** The OAID the developer supplies, or null to let the SDK read it. */
    public String getDevOaid() {
        return null;
    }
}
