/*
 * Hides system bars on ad activity windows, choosing between two Android mechanisms: the decor
 * view's WindowInsetsController on API 30 and newer, and the legacy system UI visibility flags
 * before that. Each of the four hiding entry points funnels into hide with a bit mask of STATUS
 * and NAVIGATION. Every public method does nothing for a null activity. The translucent setup also
 * clears the window background and bar colors before hiding both bars.
 */
package com.tapsdk.tapad.internal.runtime.plugin.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Status and navigation bar setup for the ad activities: hidden bars come back only by a swipe,
 * and notch support lets the content use the cutout area.
 */
public final class SystemBarUtils {
    /**
     * Bit flags combined into the mask that hide receives; STATUS | NAVIGATION (3) hides both
     * bars.
     */
    private static final int STATUS = 1;
    private static final int NAVIGATION = 2;

    private SystemBarUtils() {
    }

    public static void setupFullscreenAdActivity(Activity activity, boolean enableNotchSupport, boolean keepNavigationBar) {
        // keepNavigationBar true gives mask 1 (status bar only); false gives 3 (both bars).
        hide(activity, keepNavigationBar ? STATUS : STATUS | NAVIGATION, enableNotchSupport);
    }

    public static void setupTranslucentAdActivity(Activity activity, boolean enableNotchSupport) {
        Window window = window(activity);
        if (window != null) {
            // With a transparent window background and transparent bar colors, no opaque fill is
            // drawn behind the activity's content or bars.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        hide(activity, STATUS | NAVIGATION, enableNotchSupport);
    }

    public static void hideStatusBar(Activity activity, boolean enableNotchSupport) {
        hide(activity, STATUS, enableNotchSupport);
    }

    public static void hideNavigationBar(Activity activity, boolean enableNotchSupport) {
        hide(activity, NAVIGATION, enableNotchSupport);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = window(activity);
        if (window != null) {
            // The window draws bar colors only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        Window window = window(activity);
        if (window != null) {
            // The same flag is needed here for the navigation bar color to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(color);
        }
    }

    @SuppressWarnings("deprecation")
    private static void hide(Activity activity, int bars, boolean enableNotchSupport) {
        Window window = window(activity);
        if (window == null) {
            return;
        }
        // Cutout modes exist only from API 28; below that, or with notch support off, the window
        // keeps its default cutout handling.
        if (enableNotchSupport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        if ((bars & STATUS) != 0) {
            // FLAG_FULLSCREEN is added on every API level, on top of the insets path or the flags
            // path below.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        View decor = window.getDecorView();
        // From API 30 the insets controller replaces the deprecated visibility flags, and the
        // return keeps the legacy path from also running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = decor.getWindowInsetsController();
            // A null controller leaves only the FLAG_FULLSCREEN set above in effect.
            if (controller != null) {
                // For example, mask 2 gives only navigationBars(), and mask 3 ORs both types
                // together.
                int types = ((bars & STATUS) != 0 ? WindowInsets.Type.statusBars() : 0)
                        | ((bars & NAVIGATION) != 0 ? WindowInsets.Type.navigationBars() : 0);
                controller.hide(types);
                // Bars swiped into view show only transiently and hide again, like the sticky
                // immersive mode of the legacy path.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }
        // IMMERSIVE_STICKY and LAYOUT_STABLE are set for every mask; the LAYOUT_ flags added below
        // let content lay out under the bars being hidden.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if ((bars & STATUS) != 0) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if ((bars & NAVIGATION) != 0) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        // This replaces the decor view's previous visibility flags rather than adding to them, so
        // each call sets its whole flag set.
        decor.setSystemUiVisibility(flags);
    }

    private static Window window(Activity activity) {
        return activity == null ? null : activity.getWindow();
    }
}
