/*
 * Stand-in for the ad SDK's native core: the telemetry queue (natives of
 * internal.telemetry.RustTelemetryBridge). Tracked events queue in memory; a flush hands out the
 * queued events as one batch ({batch_id, body}), which a 2xx delivery drops and any other outcome
 * puts back. Field projection hands the fields on as they are.
 */
package standin.core;

import com.tapsdk.tapad.internal.telemetry.RustTelemetryBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = RustTelemetryBridge.class, isInAndroidSdk = false)
public class ShadowRustTelemetryBridge {
    private static final JSONArray QUEUE = new JSONArray();
    private static final Map<String, JSONArray> BATCHES = new HashMap<>();
    private static int batches;

    @Implementation
    protected static boolean nativeConfigure(String opts) {
        return true;
    }

    private static synchronized boolean queue(String name, Object kind, String payloadJson) {
        try {
            QUEUE.put(new JSONObject().put("name", name).put("kind", kind).put("payload", new JSONObject(payloadJson)));
            return true;
        } catch (Exception notJson) {
            return false;
        }
    }

    @Implementation
    protected static boolean nativeTrack(String name, String category, String payloadJson, int sampleRate) {
        return queue(name, category, payloadJson);
    }

    @Implementation
    protected static boolean nativeTrackFact(String name, int factId, String payloadJson, int sampleRate) {
        return queue(name, factId, payloadJson);
    }

    @Implementation
    protected static boolean nativeTrackRaw(String name, String category, String payloadJson, int sampleRate) {
        return queue(name, category, payloadJson);
    }

    @Implementation
    protected static synchronized String nativeBeginFlush(String opts) {
        if (QUEUE.length() == 0) {
            return "";
        }
        String id = "batch-" + ++batches;
        JSONArray events = new JSONArray();
        while (QUEUE.length() > 0) {
            events.put(QUEUE.remove(0));
        }
        BATCHES.put(id, events);
        try {
            return new JSONObject().put("batch_id", id).put("body", events.toString()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Implementation
    protected static String nativeBeginFlushIfNeeded(String opts) {
        return nativeBeginFlush(opts);
    }

    @Implementation
    protected static synchronized String nativeFinishDelivery(String batchId, int kind, int httpCode, String detail) {
        JSONArray events = BATCHES.remove(batchId);
        if (events != null && (kind != RustTelemetryBridge.TRANSPORT_RESPONSE || httpCode / 100 != 2)) {
            for (int i = 0; i < events.length(); i++) {
                QUEUE.put(events.opt(i));
            }
        }
        return "";
    }

    @Implementation
    protected static String nativeProjectFields(String deviceJson) {
        return deviceJson;
    }
}
