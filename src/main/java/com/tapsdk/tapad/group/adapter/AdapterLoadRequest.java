/*
 * An immutable value read by loaders and wrapped by the interstitial and image load requests. Each
 * field is set once in the constructor and exposed only through a getter.
 */
package com.tapsdk.tapad.group.adapter;

/** The part of a load every ad type shares: the network's placement and what the media accepts. */
public final class AdapterLoadRequest {
    private final String placementId;
    private final int acceptedWidthPx;
    private final int acceptedHeightPx;
    private final int adCount;
    private final boolean preload;

    /**
     * Values are stored without checks, so zero or negative sizes and counts reach the loader as
     * given.
     */
    public AdapterLoadRequest(String placementId, int acceptedWidthPx, int acceptedHeightPx, int adCount,
                              boolean preload, long minaId, String query) {
        this.placementId = placementId;
        this.acceptedWidthPx = acceptedWidthPx;
        this.acceptedHeightPx = acceptedHeightPx;
        this.adCount = adCount;
        this.preload = preload;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAcceptedWidthPx() {
        return acceptedWidthPx;
    }

    public int getAcceptedHeightPx() {
        return acceptedHeightPx;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isPreload() {
        return preload;
    }
}
