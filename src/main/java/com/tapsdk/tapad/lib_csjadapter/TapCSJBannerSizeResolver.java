package com.tapsdk.tapad.lib_csjadapter;

/**
 * The banner size to request: the accepted width (or the screen width) and the accepted height
 * (or the standard 20:3 banner height for that width), in px and in dp.
 */
final class TapCSJBannerSizeResolver {
    private TapCSJBannerSizeResolver() {
    }

    static Size resolve(int acceptedWidthPx, int acceptedHeightPx, float density, int screenWidthPx) {
        int widthPx = acceptedWidthPx > 0 ? acceptedWidthPx : screenWidthPx;
        int heightPx = acceptedHeightPx > 0 ? acceptedHeightPx : Math.round(widthPx * 3f / 20f);
        float scale = density > 0f ? density : 1f;
        return new Size(widthPx / scale, heightPx / scale, widthPx, heightPx);
    }

    static final class Size {
        final float widthDp;
        final float heightDp;
        final int widthPx;
        final int heightPx;

        Size(float widthDp, float heightDp, int widthPx, int heightPx) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
        }
    }
}
