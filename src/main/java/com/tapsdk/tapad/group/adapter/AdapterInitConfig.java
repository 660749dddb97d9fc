/*
 * Carries the per-network settings an AdapterInitializer receives: fixed values from the control
 * layer's command and the debug flag, plus publisher data that can change later. The privacy
 * getters store nothing. Each call asks the controller currently bound in
 * AdapterInitConfigFactory, so the answers follow the publisher's latest choices.
 */
package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.group.DirichletAdCustomController;

/**
 * What a network's initializer gets: the network's own app id and options from the control
 * layer, the publisher data, and the publisher's privacy choices (read live from the bound
 * controller; without one nothing may be collected).
 */
public final class AdapterInitConfig {
    private final String mediaId;
    private final String mediaName;
    private final int theme;
    private final boolean allowShowNotify;
    private final boolean debug;
    private final int directDownloadNetworkType;
    private final boolean supportMultiProcess;
    private final boolean personalizedAdEnabled;
    /**
     * Non-final and package-private so AdapterInitConfigFactory.refreshPublisherSettings can
     * replace it after an initializer holds this object; volatile lets getData on another thread
     * see the new value.
     */
    volatile String data;

    /**
     * Package-private, so only this package, such as AdapterInitConfigFactory.create, can build
     * one; no argument is checked or defaulted here.
     */
    AdapterInitConfig(String mediaId, String mediaName, int theme, boolean allowShowNotify, boolean debug,
                      int directDownloadNetworkType, boolean supportMultiProcess, boolean personalizedAdEnabled,
                      String data) {
        this.mediaId = mediaId;
        this.mediaName = mediaName;
        this.theme = theme;
        this.allowShowNotify = allowShowNotify;
        this.debug = debug;
        this.directDownloadNetworkType = directDownloadNetworkType;
        this.supportMultiProcess = supportMultiProcess;
        this.personalizedAdEnabled = personalizedAdEnabled;
        this.data = data;
    }

    /**
     * Reads the factory's volatile field on every call, so binding or replacing the controller
     * changes the answers of every existing config.
     */
    private static DirichletAdCustomController privacy() {
        return AdapterInitConfigFactory.privacyController;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public int getTheme() {
        return theme;
    }

    public boolean isAllowShowNotify() {
        return allowShowNotify;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getData() {
        return data;
    }

    /** Bit mask of the network kinds (1 2G, 2 3G, 4 4G, 8 Wi-Fi, 16 5G, 32 other) that may download at once. */
    public int getDirectDownloadNetworkType() {
        return directDownloadNetworkType;
    }

    public boolean isSupportMultiProcess() {
        return supportMultiProcess;
    }

    public boolean isPersonalizedAdEnabled() {
        return personalizedAdEnabled;
    }

    /**
     * Like the other controller-backed checks here, this is false when no controller is bound.
     */
    public boolean isCanGetInstallList() {
        return privacy() != null && privacy().alist();
    }

    public String getImei() {
        return "";
    }

    public String getOaid() {
        // A missing controller and a null OAID both become "".
        String oaid = privacy() == null ? null : privacy().getDevOaid();
        return oaid == null ? "" : oaid;
    }

    public boolean isCanUseCoarseWifiLocation() {
        // Coarse Wi-Fi location needs both the location and the Wi-Fi state permission from the
        // controller.
        return privacy() != null && privacy().isCanUseLocation() && privacy().isCanUseWifiState();
    }

    /**
     * The returned location is null whatever the controller allows.
     */
    public AdapterLocation getLocation() {
        return null;
    }

    public boolean isCanUseAndroidId() {
        return privacy() != null && privacy().isCanUseAndroidId();
    }

    public boolean isCanUseRecordAudio() {
        return false;
    }

    public boolean isCanUsePhoneState() {
        return privacy() != null && privacy().isCanUsePhoneState();
    }

    public boolean isCanUseWriteExternal() {
        return privacy() != null && privacy().isCanUseWriteExternal();
    }

    public boolean isCanUseSensor() {
        return privacy() != null && privacy().isCanUseSensor();
    }
}
