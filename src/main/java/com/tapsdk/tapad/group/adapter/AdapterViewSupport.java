/*
 * Converts between dp and px using the context's display density and reads the screen size in
 * pixels.
 */
package com.tapsdk.tapad.group.adapter;

import android.content.Context;
import android.util.DisplayMetrics;

/** dp and screen-size helpers for adapters. */
public final class AdapterViewSupport {
    private AdapterViewSupport() {
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(dp * metrics(context).density);
    }

    public static float pxToDp(Context context, int px) {
        // No rounding: 28 px at density 2.75 gives about 10.18 dp.
        return px / metrics(context).density;
    }

    public static float screenWidthDp(Context context) {
        return pxToDp(context, screenWidthPx(context));
    }

    public static int screenWidthPx(Context context) {
        return metrics(context).widthPixels;
    }

    public static int screenHeightPx(Context context) {
        return metrics(context).heightPixels;
    }
}
