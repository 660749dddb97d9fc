/*
 * Defines what a provider must implement to render a self-rendered splash ad: build a root
 * container, supply the creative bytes, bind views and an event sink, run motion actions and
 * release. LoadFacts holds the request and track ids plus a few decision tags and turns them into
 * a JSON record stamped with the current wall-clock time. HostEvents adds splash lifecycle
 * callbacks to the adapter event sink. Two of the methods have default bodies: one flattens
 * grouped interaction views into the list-based bind, and the other reports that interaction views
 * cannot be updated.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ProviderSplashSession
{
	/**
	 * Immutable once built: null ids become empty strings, so toJson never writes a JSON null for
	 * them.
	 */
	final class LoadFacts
	{
		private final String requestId;
		private final String trackId;
		private final List<String> decisionTags;

		public LoadFacts(String requestId, String trackId, List<String> decisionTags)
		{
			this.requestId = safe(requestId);
			this.trackId = safe(trackId);
			this.decisionTags = snapshotTags(decisionTags);
		}

		private static String safe(String value)
		{
			return value == null ? "" : value;
		}

		// Keeps at most the first three non-empty tags.
		private static List<String> snapshotTags(List<String> tags)
		{
			// A null or empty input returns the shared empty list, not a fresh copy.
			if (tags == null || tags.isEmpty())
			{
				return java.util.Collections.emptyList();
			}
			final ArrayList<String> snapshot = new ArrayList<>(3);
			for (final String raw : tags)
			{
				// Null entries are treated as empty and skipped, like empty strings.
				final String tag = safe(raw);
				if (tag.isEmpty())
				{
					continue;
				}
				snapshot.add(tag);
				// Example: [a, null, "", b, c, d] keeps a, b, c and stops before d.
				if (snapshot.size() == 3)
				{
					break;
				}
			}
			return java.util.Collections.unmodifiableList(snapshot);
		}

		/**
		 * wall_time_ms is read on each call, so two calls on the same facts give different
		 * timestamps.
		 */
		public JSONObject toJson() throws JSONException
		{
			return new JSONObject()
				.put("request_id", requestId)
				.put("track_id", trackId)
				.put("wall_time_ms", System.currentTimeMillis())
				.put("native_self_render", true)
				.put("decision_tags", new JSONArray(decisionTags));
		}
	}

	interface HostEvents extends AdapterAdEventSink
	{
		void onPresentationStarted(Activity activity);
		void onSplashSkipped();
		void onSplashTimeOver();
		void onSplashBound(View target, long imageBindMs);
	}

	FrameLayout createSplashRoot(Context context);

	byte[] normalizedSplashCreative();

	void bindSplash(
		Activity activity,
		FrameLayout adsParent,
		View interactionView,
		List<View> clickViews,
		ProviderAttributionSlots attributionSlots,
		ProviderEventSink eventSink);

	/**
	 * Returns false unless a provider overrides it.
	 */
	default boolean updateSplashInteractionViews(
		List<View> splashShakeViews,
		List<View> splashClickViews,
		List<View> splashCreativeViews)
	{
		return false;
	}

	void performSplashMotionAction(View source, int action);

	void releaseSplashProvider();

	// Flattens the interaction views and forwards to the list-based overload.
	default void bindSplash(
		Activity activity,
		FrameLayout adsParent,
		View interactionView,
		ProviderInteractionViews interactionViews,
		ProviderAttributionSlots attributionSlots,
		ProviderEventSink eventSink)
	{
		// A null interactionViews passes a null click list on to the other overload.
		final List<View> clickViews = interactionViews == null ? null : interactionViews.allViews();
		bindSplash(
			activity,
			adsParent,
			interactionView,
			clickViews,
			attributionSlots,
			eventSink);
	}
}
