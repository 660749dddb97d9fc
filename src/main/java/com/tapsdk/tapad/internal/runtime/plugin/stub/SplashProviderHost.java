package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * An inline splash whose media comes from a provider SDK: the inline host binds the provider's
 * view into the core-rendered media slot and reports when that cannot happen.
 */
public interface SplashProviderHost {

    FrameLayout createSplashRoot(Context context);

    void bindSplashSurface(Context context, FrameLayout root, View mediaView, List<View> clickViews,
                           ProviderAttributionSlots attributionSlots);

    /** Flattens the interaction views into the list form; null reaches it as a null list. */
    default void bindSplashSurface(Context context, FrameLayout root, View mediaView,
                                   ProviderInteractionViews interactionViews,
                                   ProviderAttributionSlots attributionSlots) {
        bindSplashSurface(context, root, mediaView,
                interactionViews == null ? null : interactionViews.allViews(), attributionSlots);
    }

    /** False unless overridden: the views were not swapped in place. */
    default boolean updateSplashInteractionViews(ProviderInteractionViews interactionViews) {
        return false;
    }

    void onSplashSurfaceBindFailed(String reason);

    void onSplashCoreUnavailable();
}
