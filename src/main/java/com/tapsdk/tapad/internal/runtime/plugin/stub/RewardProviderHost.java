/*
 * Adapts the generic fullscreen host contract to reward-named methods. The format is fixed to
 * "reward", and root creation, binding, bind failure and core-unavailable each forward to their
 * reward counterpart, so an implementer supplies only those four. The interaction-view overload
 * inherited from the parent flattens its views and reaches bindRewardSurface through the
 * List-based override below.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;

import java.util.List;

public interface RewardProviderHost extends FullscreenProviderHost {

    @Override
    default String providerSurfaceFormat() {
        return "reward";
    }

    @Override
    default FrameLayout createFullscreenRoot(Activity activity) {
        return createRewardRoot(activity);
    }

    FrameLayout createRewardRoot(Activity activity);

    /**
     * Overrides the abstract parent method, so both parent bind overloads end here and forward
     * unchanged.
     */
    @Override
    default void bindFullscreenSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup host,
            View mediaView,
            List<View> actionViews,
            ProviderAttributionSlots attributionSlots
    ) {
        bindRewardSurface(
                activity,
                root,
                host,
                mediaView,
                actionViews,
                attributionSlots
        );
    }

    void bindRewardSurface(
            Activity activity,
            FrameLayout root,
            ViewGroup host,
            View mediaView,
            List<View> actionViews,
            ProviderAttributionSlots attributionSlots
    );

    @Override
    default void onFullscreenSurfaceBindFailed(String errorMessage) {
        onRewardSurfaceBindFailed(errorMessage);
    }

    @Override
    default void onFullscreenCoreUnavailable() {
        onRewardCoreUnavailable();
    }

    void onRewardSurfaceBindFailed(String errorMessage);

    void onRewardCoreUnavailable();
}
