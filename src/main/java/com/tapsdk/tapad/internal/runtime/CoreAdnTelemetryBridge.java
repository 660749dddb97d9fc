package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the telemetry events the core emits ("onCoreAdnTelemetryEvents": an array of events, or
 * an object with an "events" array) to the ADN telemetry transport.
 */
final class CoreAdnTelemetryBridge {
    private CoreAdnTelemetryBridge() {
    }

    static boolean reportEvents(String json) {
        if (json == null || json.isEmpty()) {
            return true;
        }
        try {
            String trimmed = json.trim();
            JSONArray events = trimmed.startsWith("[")
                    ? new JSONArray(trimmed) : new JSONObject(trimmed).optJSONArray("events");
            return AdnTelemetryHost.deliverCoreEvents(events);
        } catch (Exception e) {
            return false;
        }
    }
}
