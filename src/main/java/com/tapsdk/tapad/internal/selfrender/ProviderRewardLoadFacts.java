/*
 * Immutable pair of load identifiers, with null turned into an empty string at construction.
 * toJson packs them into the load metadata together with a fixed flag and the current wall-clock
 * time.
 */
package com.tapsdk.tapad.internal.selfrender;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderRewardLoadFacts {
    private final String requestId;
    private final String trackId;

    public ProviderRewardLoadFacts(String requestId, String trackId) {
        this.requestId = safe(requestId);
        this.trackId = safe(trackId);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public String requestId() {
        return requestId;
    }

    public String trackId() {
        return trackId;
    }

    /**
     * Each call stamps a fresh wall_time_ms, so two calls on one instance can give different
     * objects.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("request_id", requestId)
                .put("track_id", trackId)
                .put("candidate_context_required", true)
                .put("wall_time_ms", System.currentTimeMillis());
    }
}
