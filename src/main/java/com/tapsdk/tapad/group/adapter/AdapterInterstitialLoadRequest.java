/*
 * The interstitial load request: the shared AdapterLoadRequest plus a self-rendered flag, both
 * fixed at construction and read through getters.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterInterstitialLoadRequest {
    private final AdapterLoadRequest common;
    private final boolean selfRendered;

    public AdapterInterstitialLoadRequest(AdapterLoadRequest common, int insertStyle, boolean selfRendered,
                                          long timeoutMillis) {
        this.common = common;
        this.selfRendered = selfRendered;
    }

    public AdapterLoadRequest getCommon() {
        return common;
    }

    public boolean isSelfRendered() {
        return selfRendered;
    }
}
