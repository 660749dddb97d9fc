/*
 * Load parameters for a splash ad: the common request, accepted image size and self-render flag go
 * to AdapterImageLoadRequest, and this class adds screen orientation, the double-window flag and
 * the load timeout, all fixed at construction.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterSplashLoadRequest extends AdapterImageLoadRequest {
    private final int screenOrientation;
    private final boolean providerPreload;
    private final boolean doubleWindow;
    private final long timeoutMillis;

    /** providerPreload: the route lets the provider serve an ad it cached (code_bit.is_cached). */
    public AdapterSplashLoadRequest(AdapterLoadRequest common, int acceptedImageWidthPx, int acceptedImageHeightPx,
                                    int screenOrientation, boolean selfRendered, boolean providerPreload,
                                    boolean doubleWindow, long timeoutMillis) {
        super(common, acceptedImageWidthPx, acceptedImageHeightPx, selfRendered);
        this.screenOrientation = screenOrientation;
        this.providerPreload = providerPreload;
        this.doubleWindow = doubleWindow;
        // Stored without clamping, so a zero or negative timeout reaches getTimeoutMillis
        // unchanged.
        this.timeoutMillis = timeoutMillis;
    }

    public int getScreenOrientation() {
        return screenOrientation;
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
