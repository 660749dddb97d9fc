/*
 * Static helpers that fire a provider click only after checking an integer source type. Each
 * public method tests its own accepted range, then tries the anchor view first and otherwise walks
 * the candidate list. It stops at the first view that takes the click. A view qualifies only if it
 * is non-null, enabled, clickable and has a click listener.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import java.util.List;

public final class ProviderMotionAction {
    private ProviderMotionAction() {
    }

    /**
     * Accepts 0 through 9 plus 12, 13, 15 and 16; e.g. 11 or 14 return false, so
     * performRewardIntent clicks nothing for them.
     */
    private static boolean isRewardIntentSource(int sourceType) {
        return sourceType >= 0 && sourceType <= 9
                || sourceType == 12
                || sourceType == 13
                || sourceType == 15
                || sourceType == 16;
    }

    public static boolean isRewardMotionSource(int sourceType) {
        return sourceType >= 2 && sourceType <= 9;
    }

    /** Clicks the anchor, or else the first other candidate that accepts the click. */
    private static boolean perform(View anchor, List<View> candidates) {
        if (performOne(anchor)) {
            return true;
        }
        if (candidates == null) {
            return false;
        }
        for (View candidate : candidates) {
            // Skips the anchor when it also appears in the list, so a view that already refused is
            // not tried twice.
            if (candidate != anchor && performOne(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean performOne(View view) {
        if (view == null
                || !view.isEnabled()
                || !view.isClickable()
                || !view.hasOnClickListeners()) {
            return false;
        }
        return view.performClick();
    }

    public static boolean performReward(int sourceType, View anchor, List<View> candidates) {
        if (!isRewardMotionSource(sourceType)) {
            return false;
        }
        return perform(anchor, candidates);
    }

    public static boolean performRewardIntent(int sourceType, View anchor, List<View> candidates) {
        if (!isRewardIntentSource(sourceType)) {
            return false;
        }
        return perform(anchor, candidates);
    }

    public static boolean performShake(int sourceType, View anchor, List<View> candidates) {
        // Any positive source type passes; 0 and negatives are rejected before any view is
        // touched.
        if (sourceType <= 0) {
            return false;
        }
        return perform(anchor, candidates);
    }
}
