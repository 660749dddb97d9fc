// Stand-in for the outside ad SDK's privacy callback: what the publisher lets it collect. The
// stand-in SDK collects nothing, so its own MAC address reading gives "".
package csjsdk;

import csjmediation.MediationPrivacyConfig;

import java.util.Map;

public abstract class SdkPrivacyCallback {
    public abstract boolean alist();

    public abstract String getAndroidId();

    public abstract String getDevImei();

    public abstract String getDevOaid();

    public String getMacAddress() {
        return "";
    }

    public abstract MediationPrivacyConfig getMediationPrivacyConfig();

    public abstract TtLocation getTTLocation();

    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUsePermissionRecordAudio();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWifiState();

    public abstract boolean isCanUseWriteExternal();

    public abstract Map<String, Object> userPrivacyConfig();
}
