/*
 * Defines the contract between the host and a reward ad provider session. The session supplies
 * normalized creative bytes, builds a root layout, binds click views and attribution slots to an
 * event sink, can replace its views later, and is released at the end. The default overloads
 * reduce richer inputs to the abstract calls, so an implementation needs only the abstract
 * methods.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

public interface ProviderRewardSession {

    interface HostEvents extends AdapterAdEventSink {

        void onRewardVerified(boolean verify, int rewardItemAmount, String rewardItemName, int code,
                             String message, String reqId);

        void onPresentationStarted(Activity activity);
    }

    byte[] normalizedRewardCreative();

    FrameLayout createRewardRoot(Activity activity);

    void bindReward(
            Activity activity,
            FrameLayout root,
            ViewGroup rewardContainer,
            List<View> clickViews,
            ProviderAttributionSlots attributionSlots,
            ProviderEventSink eventSink);

    default void bindReward(
            Activity activity,
            FrameLayout root,
            ViewGroup rewardContainer,
            ProviderInteractionViews interactionViews,
            ProviderAttributionSlots attributionSlots,
            ProviderEventSink eventSink
    ) {
        // A null ProviderInteractionViews reaches the abstract overload as a null click list
        // rather than an empty one, so that overload must accept null.
        bindReward(activity, root, rewardContainer,
                interactionViews == null ? null : interactionViews.allViews(),
                attributionSlots, eventSink);
    }

    default boolean updateRewardCreativeViews(List<View> creativeViews) {
        return false;
    }

    default boolean updateRewardInteractionViews(
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadActionViews
    ) {
        // Only the creative list reaches the default; the click and direct-download lists are
        // dropped unless an implementation overrides this method.
        return updateRewardCreativeViews(creativeViews);
    }

    default void setRewardVideoMuted(boolean muted) {
    }

    void releaseRewardProvider();
}
