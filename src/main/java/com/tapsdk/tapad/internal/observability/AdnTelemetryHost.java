/*
 * Static entry point for SDK telemetry. initialize publishes one shared State (application
 * context, transport, media id) and installs the fatal crash hook, and the other entry points do
 * nothing or return false while that state is null. report and reportFact merge attributes with
 * key/value pairs, may hand themselves to the transport's main-thread deferral, and then emit
 * twice. First the Rust core's lifecycle projection runs and any event it produces is delivered as
 * a core event. Then a direct track call is made with identity fields added and core enrichment
 * applied. Core events go through deliverCoreEvent, projected in raw form and acknowledged back to
 * the core.
 */
package com.tapsdk.tapad.internal.observability;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.runtime.AdnRuntimeCoreBridge;
import com.tapsdk.tapad.internal.telemetry.AndroidTelemetryTransport;
import com.tapsdk.tapad.internal.telemetry.RustTelemetryBridge;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdnTelemetryHost {

    private static final String TAG = "AdnTelemetryHost";
    /**
     * Client identifier passed to AndroidTelemetryTransport.createAndroid.
     */
    private static final String CLIENT_ID = "tap_adn";

    /**
     * Immutable bundle published in one volatile write, so readers see either null or all three
     * values together.
     */
    public static final class State {

        final Context context;
        final AndroidTelemetryTransport client;
        final long mediaId;

        public State(Context context, AndroidTelemetryTransport client, long mediaId) {
            this.context = context;
            this.client = client;
            this.mediaId = mediaId;
        }
    }

    /**
     * Holds only the application context taken in initialize, not the context the caller passed
     * in.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile State state;
    /**
     * Keeps two threads from initializing at once; a thread that loses the race returns
     * immediately without waiting, possibly before state is set.
     */
    private static final AtomicBoolean INITIALIZING = new AtomicBoolean();

    private AdnTelemetryHost() {
    }

    public static void initialize(Context context, TapAdConfig tapAdConfig) {
        if (state != null || context == null || !INITIALIZING.compareAndSet(false, true)) return;
        try {
            // Re-checked after winning the flag, because another thread may have finished
            // initializing between the first check and compareAndSet.
            if (state != null) return;
            Context appContext = context.getApplicationContext();
            if (appContext == null) return;
            AndroidTelemetryTransport client = AndroidTelemetryTransport.createAndroid(
                appContext,
                CLIENT_ID,
                tapAdConfig != null && tapAdConfig.mIsDebug
            );
            // The throw lands in the catch below, which leaves state null so a later initialize
            // call can retry.
            if (client == null) {
                throw new IllegalStateException("Rust telemetry core is unavailable");
            }
            state = new State(appContext, client, tapAdConfig == null ? 0L : tapAdConfig.mMediaId);
            // Installed only after state is published, so recordFatalCrash has a transport to
            // submit through.
            AndroidFatalCrashHook.install(AdnTelemetryHost::recordFatalCrash);
        } catch (Throwable t) {
            state = null;
        } finally {
            INITIALIZING.set(false);
        }
    }

    public static void applyCoreConfiguration(String uploadUrl, List<String> debugEvents, List<String> rawEvents, int flushInterval) {
        State current = state;
        if (current == null) return;
        // Until the client reports isConfigured(), submit and submitFact drop every event and
        // return false.
        current.client.updateConfiguration(uploadUrl, flushInterval, debugEvents, rawEvents, true);
    }

    public static void report(String type, Map<String, Object> attributes) {
        report(type, attributes, new Object[0]);
    }

    public static void report(String type, Map<String, Object> attributes, Object... keyValues) {
        if (type == null || type.isEmpty()) return;
        // Copies the caller's map, so it is never mutated and a deferred re-invocation works on a
        // stable snapshot.
        final Map<String, Object> finalAttributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        if (keyValues != null) {
            // Reads alternating key/value entries; a trailing odd element is ignored, and pairs
            // with a non-String key or null value are skipped. Valid pairs override attributes of
            // the same name. Example: ("a", 1, "b") adds a=1 and drops "b".
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object key = keyValues[i];
                Object value = keyValues[i + 1];
                if (key instanceof String && value != null) {
                    finalAttributes.put((String) key, value);
                }
            }
        }
        // The re-invocation gets the already merged map and no extra pairs, so merging is not
        // repeated.
        if (AndroidTelemetryTransport.deferFromMain(() -> report(type, finalAttributes))) {
            return;
        }
        // The lifecycle projection runs before the direct track call; both use the same merged
        // attributes.
        forwardOutcome(type, finalAttributes);
        submit(type, finalAttributes, false);
    }

    public static void reportFact(int eventId, Map<String, Object> attributes) {
        reportFact(eventId, attributes, new Object[0]);
    }

    public static void reportFact(int eventId, Map<String, Object> attributes, Object... keyValues) {
        // Event ids of zero or below are dropped silently.
        if (eventId <= 0) return;
        final Map<String, Object> finalAttributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        if (keyValues != null) {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object key = keyValues[i];
                Object value = keyValues[i + 1];
                if (key instanceof String && value != null) {
                    finalAttributes.put((String) key, value);
                }
            }
        }
        if (AndroidTelemetryTransport.deferFromMain(() -> reportFact(eventId, finalAttributes))) {
            return;
        }
        forwardFactOutcome(eventId, finalAttributes);
        submitFact(eventId, finalAttributes);
    }

    public static void reportThrowable(String internalErrorName, Throwable throwable, Map<String, Object> attributes) {
        Map<String, Object> finalAttributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        // The error fields, including internal_error_name, are added only when a throwable is
        // given; otherwise just the caller's attributes are sent.
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            finalAttributes.put("internal_error_name", internalErrorName);
            finalAttributes.put("internal_error_message", String.valueOf(throwable.getMessage()));
            finalAttributes.put("error_type", throwable.getClass().getName());
            finalAttributes.put("error_message", String.valueOf(throwable.getMessage()));
            finalAttributes.put("error_stack", sw.toString());
        }
        // Goes through reportFact, so it gets the same merging, deferral and lifecycle forwarding
        // as other facts.
        reportFact(6, finalAttributes);
    }

    /**
     * 核心事件投递：字段按 raw 方式投影后交给传输层，投递后回执给 Rust core。
     */
    public static boolean deliverCoreEvent(JSONObject event) {
        if (event == null) return false;
        State current = state;
        // With no state, the transport receives a null client, and the projection lambda gets only
        // an empty identity map. Raw projection places the event's fields in the "origin" slot,
        // and AdnRuntimeCoreBridge.acknowledgeEvent is handed over as the acknowledgement
        // callback.
        return AndroidTelemetryTransport.deliverCoreEnvelope(
            current == null ? null : current.client,
            event,
            fields -> project(current, fields, true),
            AdnRuntimeCoreBridge::acknowledgeEvent
        );
    }

    public static boolean deliverCoreEvents(JSONArray events) {
        // A null or empty batch counts as fully flushed.
        if (events == null || events.length() == 0) return true;
        boolean flushed = true;
        for (int i = 0; i < events.length(); i++) {
            // The non-short-circuit &= delivers every event even after one fails; the batch is
            // true only if all succeed. A non-object element arrives as null and counts as a
            // failure.
            flushed &= deliverCoreEvent(events.optJSONObject(i));
        }
        return flushed;
    }

    private static boolean submit(String type, Map<String, Object> attributes, boolean raw) {
        State current = state;
        if (current == null || !current.client.isConfigured()) return false;
        Map<String, Object> projected = project(current, attributes, raw);
        if (projected == null) return false;
        // report always passes raw=false, so product events use track; trackRaw is reached only
        // when a caller passes raw=true. Each call counts one occurrence.
        return raw ? current.client.trackRaw(type, projected, 1) : current.client.track(type, projected, 1);
    }

    private static boolean submitFact(int eventId, Map<String, Object> attributes) {
        State current = state;
        if (current == null || !current.client.isConfigured()) return false;
        Map<String, Object> projected = project(current, attributes, false);
        if (projected == null) return false;
        return current.client.trackFact(eventId, projected, 1);
    }

    /**
     * Built fresh for every event, so a device id that changes later is picked up.
     */
    private static Map<String, Object> identityFacts(State current) {
        Map<String, Object> identity = new HashMap<>();
        if (current == null) return identity;
        identity.put("media_id", current.mediaId);
        identity.put("adn_did", currentAdnDid(current));
        return identity;
    }

    private static Map<String, Object> project(State current, Map<String, Object> outcome, boolean raw) {
        Map<String, Object> identity = identityFacts(current);
        // Raw input fills the "origin" slot and other input fills the "event" slot; only the
        // non-raw result is enriched by the core.
        Map<String, Object> fields = raw
            ? projectFields(identity, outcome, null)
            : projectFields(identity, null, outcome);
        if (fields != null && !raw) enrichFromCore(fields);
        return fields;
    }

    private static Map<String, Object> projectFields(Map<String, Object> context, Map<String, Object> origin, Map<String, Object> event) {
        try {
            // Null maps become empty JSON objects, so the bridge always receives all four keys.
            JSONObject payload = new JSONObject()
                .put("profile", "android")
                .put("context", new JSONObject(context == null ? new HashMap<>() : context))
                .put("origin", new JSONObject(origin == null ? new HashMap<>() : origin))
                .put("event", new JSONObject(event == null ? new HashMap<>() : event));
            String json = RustTelemetryBridge.projectFields(payload.toString());
            // An empty bridge response means projection failed; returning null makes submit,
            // submitFact and deliverCoreEvent's projection drop the event.
            if (json.isEmpty()) return null;
            return AndroidTelemetryTransport.jsonObjectToMap(new JSONObject(json));
        } catch (Throwable t) {
            return null;
        }
    }

    // 交由 Rust core 投影遥测字段；投影成功时以结果替换原字段，否则保持不变。
    private static void enrichFromCore(Map<String, Object> fields) {
        try {
            AdnRuntimeCoreBridge.Result result = AdnRuntimeCoreBridge.projectTelemetry(new JSONObject()
                .put("product", "adn")
                .put("event_time_ms", System.currentTimeMillis())
                .put("fields", new JSONObject(fields)));
            JSONObject projected = result.isSuccess() ? result.output.optJSONObject("fields") : null;
            if (projected != null) {
                // Replaces the contents in place, so the map project returns carries the core's
                // fields rather than the original ones.
                fields.clear();
                fields.putAll(AndroidTelemetryTransport.jsonObjectToMap(projected));
            }
        } catch (Throwable ignored) {
            // Telemetry cannot block SDK behavior.
        }
    }

    // 产品事件交 Rust core 做生命周期投影，成功时将产出的事件作为核心事件投递。
    private static void forwardOutcome(String sourceEvent, Map<String, Object> fields) {
        State current = state;
        if (current == null) return;
        try {
            AdnRuntimeCoreBridge.Result result = AdnRuntimeCoreBridge.projectLifecycle(new JSONObject()
                .put("product", "adn")
                .put("source_event", sourceEvent)
                .put("event_time_ms", System.currentTimeMillis())
                .put("os_type", "android")
                .put("media_id", String.valueOf(current.mediaId))
                .put("adn_did", currentAdnDid(current))
                .put("fields", new JSONObject(fields)));
            // The produced event goes through deliverCoreEvent, so it is raw-projected and
            // acknowledged. If "event" is absent, optJSONObject yields null and nothing is sent.
            if (result.isSuccess()) deliverCoreEvent(result.output.optJSONObject("event"));
        } catch (Throwable ignored) {
            // Telemetry cannot block SDK behavior.
        }
    }

    /**
     * Same lifecycle projection as forwardOutcome, but keyed by the integer source_fact instead of
     * a source_event name.
     */
    private static void forwardFactOutcome(int sourceFact, Map<String, Object> fields) {
        State current = state;
        if (current == null) return;
        try {
            AdnRuntimeCoreBridge.Result result = AdnRuntimeCoreBridge.projectLifecycle(new JSONObject()
                .put("product", "adn")
                .put("source_fact", sourceFact)
                .put("event_time_ms", System.currentTimeMillis())
                .put("os_type", "android")
                .put("media_id", String.valueOf(current.mediaId))
                .put("adn_did", currentAdnDid(current))
                .put("fields", new JSONObject(fields)));
            if (result.isSuccess()) deliverCoreEvent(result.output.optJSONObject("event"));
        } catch (Throwable ignored) {
            // Telemetry cannot block SDK behavior.
        }
    }

    /**
     * Returns "" when the device manager returns null or throws, so the identity and lifecycle
     * payloads always carry a string.
     */
    private static String currentAdnDid(State current) {
        try {
            String adnDid = AdnDeviceManager.getInstance(current.context).getAdnDid();
            return adnDid == null ? "" : adnDid;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Uses submitFact directly, so it skips lifecycle forwarding and main-thread deferral and runs
     * synchronously on the crashing thread.
     */
    private static void recordFatalCrash(Throwable throwable) {
        Map<String, Object> attributes = new HashMap<>();
        StringWriter sw = new StringWriter();
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(sw));
        }
        attributes.put("error", sw.toString());
        // flushForDelivery is requested only when the fact was accepted, and before the hook hands
        // the crash to the previous handler.
        if (submitFact(17, attributes)) {
            State current = state;
            if (current != null) current.client.flushForDelivery();
        }
    }

}
