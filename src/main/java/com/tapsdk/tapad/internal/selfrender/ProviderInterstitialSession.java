package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider-facing surface contract of an Interstitial behavior plugin.
 * <p>
 * A provider creates the Interstitial root, binds its native view, and turns
 * its callbacks into {@link ProviderEvent}s fed to {@link ProviderEventSink}.
 */
public interface ProviderInterstitialSession {

    /**
     * Creates the full-screen root FrameLayout to which the provider adds its native view.
     */
    FrameLayout createInterstitialRoot(Activity activity);

    /**
     * Binds the provider-owned creative tree and routes provider events through
     * {@code sink}. The default forwards all interaction views to the list-based overload.
     */
    default void bindInterstitial(Activity activity, FrameLayout root, ViewGroup native_,
            ProviderInteractionViews providerInteractionViews,
            ProviderAttributionSlots attributionSlots,
            ProviderEventSink sink) {
        // Flattens all interaction views into one list; null views become a null list.
        bindInterstitial(activity, root, native_,
                providerInteractionViews == null ? null : providerInteractionViews.allViews(),
                attributionSlots, sink);
    }

    /**
     * Binds the provider-owned creative tree using a flat list of interaction views.
     */
    void bindInterstitial(Activity activity, FrameLayout root, ViewGroup native_,
            List<View> downloadActionViews,
            ProviderAttributionSlots attributionSlots,
            ProviderEventSink sink);

    /**
     * Updates the creative views. Providers that cannot swap views return false.
     */
    default boolean updateInterstitialCreativeViews(List<View> creativeViews) {
        // Returning false makes the presenter keep its previous interaction views.
        return false;
    }

    /**
     * Updates the complete provider interaction tree. The default delegates to the
     * creative-only update.
     */
    default boolean updateInterstitialInteractionViews(
            List<View> callbackNativeViews,
            List<View> creativeViews,
            List<View> directDownloadViews) {
        // By default the click and direct-download lists are ignored and only creative views are
        // offered to the provider.
        return updateInterstitialCreativeViews(creativeViews);
    }

    /**
     * The normalized Interstitial creative bytes forwarded to
     * {@code ad_load_normalized_interstitial_instance} when the presenter creates the
     * Core instance.
     */
    byte[] normalizedInterstitialCreative();

    /**
     * Releases the provider after the presenter has torn down or rejected it.
     */
    void releaseInterstitialProvider();

    /**
     * Request/track correlation forwarded to the Core load call.
     */
    LoadFacts interstitialLoadFacts();

    /**
     * Immutable correlation facts; null values are stored as empty strings.
     */
    final class LoadFacts {
        private final String requestId;
        private final String trackId;

        public LoadFacts(String requestId, String trackId) {
            // Null ids are stored as empty strings, so the getters and the JSON never hold null.
            this.requestId = orEmpty(requestId);
            this.trackId = orEmpty(trackId);
        }

        public String requestId() {
            return requestId;
        }

        public String trackId() {
            return trackId;
        }

        /**
         * Builds the {@code snake_case} object passed to the Interstitial load call.
         */
        public JSONObject toJson() throws JSONException {
            // auto_close_ms is always 0, and wall_time_ms is read on every call, so two calls give
            // different objects.
            return new JSONObject()
                    .put("request_id", requestId)
                    .put("track_id", trackId)
                    .put("auto_close_ms", 0)
                    .put("wall_time_ms", System.currentTimeMillis());
        }

        private static String orEmpty(String value) {
            return value == null ? "" : value;
        }
    }

    /**
     * Host-side event sink the presenter advances from the provider's presentation events.
     */
    interface HostEvents extends AdapterAdEventSink {

        /**
         * Called once when presentation of the fullscreen surface starts.
         */
        void onPresentationStarted(Activity activity);
    }
}
