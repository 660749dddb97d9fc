/*
 * Defines what a fullscreen ad provider implements: name its surface format, build a root layout
 * for an activity, bind media and action views into it, and receive bind failures and
 * core-unavailable notices. The default overloads that take ProviderInteractionViews flatten them
 * with allViews() into the List-based methods, and pass null through when no views are given.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

public interface FullscreenProviderHost {

    String providerSurfaceFormat();

    FrameLayout createFullscreenRoot(Activity activity);

    void bindFullscreenSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup host,
            View mediaView,
            List<View> actionViews,
            ProviderAttributionSlots attributionSlots
    );

    default void bindFullscreenSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup host,
            View mediaView,
            ProviderInteractionViews interactionViews,
            ProviderAttributionSlots attributionSlots
    ) {
        bindFullscreenSurface(
                activity,
                root,
                host,
                mediaView,
                interactionViews == null ? null : interactionViews.allViews(),
                attributionSlots
        );
    }

    /**
     * By default this reports false, meaning the views were not swapped in place; implementers
     * override it to accept a live update.
     */
    default boolean updateFullscreenActionViews(List<View> actionViews) {
        return false;
    }

    default boolean updateFullscreenInteractionViews(ProviderInteractionViews interactionViews) {
        return updateFullscreenActionViews(interactionViews == null ? null : interactionViews.allViews());
    }

    void onFullscreenSurfaceBindFailed(String errorMessage);

    void onFullscreenCoreUnavailable();
}
