package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.view.View;

/**
 * Facts about the host a show is about to use, packed into the bit set the core's show admission
 * reads, and the one result code by which the core refuses a show.
 */
public final class ShowHostFacts {
    private static final int HOST_PRESENT = 1;
    private static final int HOST_ATTACHED = 1 << 1;
    private static final int HOST_VISIBLE = 1 << 2;
    private static final int HOST_FOCUSED = 1 << 3;
    private static final int FULLSCREEN = 1 << 4;
    private static final int PREPARATION = 1 << 5;
    private static final int PROVIDER = 1 << 6;
    private static final int CALLER_BOUND = 1 << 7;
    /** The core's answer when admission refuses the show; any other non-positive code is a failure. */
    public static final int ADMISSION_REJECTED = -1001;

    private ShowHostFacts() {
    }

    public static int forInline(View view) {
        return viewFacts(view);
    }

    public static int forInlinePreparation(View view) {
        return viewFacts(view) | PREPARATION;
    }

    public static int forFullscreen(Activity activity, boolean preparation) {
        int facts = FULLSCREEN | (preparation ? PREPARATION : 0);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return facts;
        }
        facts |= HOST_PRESENT | HOST_ATTACHED;
        if (activity.getWindow() != null && activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE) {
            facts |= HOST_VISIBLE;
        }
        return activity.hasWindowFocus() ? facts | HOST_FOCUSED : facts;
    }

    public static int forProviderPreparation(boolean callerBound) {
        return PROVIDER | PREPARATION | (callerBound ? CALLER_BOUND : 0);
    }

    public static boolean isAdmissionRejection(int code) {
        return code == ADMISSION_REJECTED;
    }

    private static int viewFacts(View view) {
        if (view == null) {
            return 0;
        }
        int facts = HOST_PRESENT;
        if (view.isAttachedToWindow()) {
            facts |= HOST_ATTACHED;
        }
        if (view.isShown() && view.getWindowVisibility() == View.VISIBLE) {
            facts |= HOST_VISIBLE;
        }
        return view.hasWindowFocus() ? facts | HOST_FOCUSED : facts;
    }
}
