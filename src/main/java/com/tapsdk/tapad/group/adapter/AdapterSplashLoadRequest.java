package com.tapsdk.tapad.group.adapter;

public final class AdapterSplashLoadRequest {
    private final AdapterLoadRequest common;
    private final int acceptedImageWidthPx;
    private final int acceptedImageHeightPx;
    private final int screenOrientation;
    private final boolean selfRendered;
    private final boolean providerPreload;
    private final boolean doubleWindow;
    private final long timeoutMillis;

    /** providerPreload: the route lets the provider serve an ad it cached (code_bit.is_cached). */
    public AdapterSplashLoadRequest(AdapterLoadRequest common, int acceptedImageWidthPx, int acceptedImageHeightPx,
                                    int screenOrientation, boolean selfRendered, boolean providerPreload,
                                    boolean doubleWindow, long timeoutMillis) {
        this.common = common;
        this.acceptedImageWidthPx = acceptedImageWidthPx;
        this.acceptedImageHeightPx = acceptedImageHeightPx;
        this.screenOrientation = screenOrientation;
        this.selfRendered = selfRendered;
        this.providerPreload = providerPreload;
        this.doubleWindow = doubleWindow;
        this.timeoutMillis = timeoutMillis;
    }

    public AdapterLoadRequest getCommon() {
        return common;
    }

    public int getAcceptedImageWidthPx() {
        return acceptedImageWidthPx;
    }

    public int getAcceptedImageHeightPx() {
        return acceptedImageHeightPx;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public boolean isSelfRendered() {
        return selfRendered;
    }

    public boolean isProviderPreload() {
        return providerPreload;
    }

    public boolean isDoubleWindow() {
        return doubleWindow;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
