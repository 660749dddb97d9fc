/*
 * It is package-private and abstract, so only classes in this package can extend it. It wraps the
 * common AdapterLoadRequest with an image size in pixels and a self-rendered flag, all fixed at
 * construction and read through getters.
 */
package com.tapsdk.tapad.group.adapter;

/** What splash and reward loads share: the common request, the image size and self-rendering. */
abstract class AdapterImageLoadRequest {
    private final AdapterLoadRequest common;
    private final int acceptedImageWidthPx;
    private final int acceptedImageHeightPx;
    private final boolean selfRendered;

    /**
     * Arguments are stored without checks, so a null common or a zero size reaches the getters as
     * given.
     */
    AdapterImageLoadRequest(AdapterLoadRequest common, int acceptedImageWidthPx, int acceptedImageHeightPx,
                            boolean selfRendered) {
        this.common = common;
        this.acceptedImageWidthPx = acceptedImageWidthPx;
        this.acceptedImageHeightPx = acceptedImageHeightPx;
        this.selfRendered = selfRendered;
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

    public boolean isSelfRendered() {
        return selfRendered;
    }
}
