/*
 * Bridges runtime-core telemetry into an Android transport client. A static block registers three
 * callbacks with the core bridge, so status events, numeric facts and prebuilt envelopes all flow
 * back into this class. Each path copies its input and moves off the main thread when the
 * transport defers it. It then projects fields through the runtime core, fills media_id from the
 * stored SDK media id, and hands the result to the shared client. initialize must succeed first,
 * and fact and status reports made before the client exists or is configured are dropped. Fact 60
 * is sent once, after origin is ready and the client is configured.
 */
package com.tapsdk.tapad.internal.observability;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.telemetry.AndroidTelemetryTransport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the Android telemetry client lifecycle and reports runtime-projected facts.
 *
 * <p>Fact codes and base fields are projected by the runtime core. Android adds the host
 * media identity and hands the results to the telemetry transport.
 */
public final class MediationTelemetryHost {

    private static final String TAG = "MediationTelemetryHost";
    private static final String CLIENT_ID = "dirichlet_adn";
    private static final String SCREENSHOT_EVENT_HASH = "bff5f677";

    /**
     * Null until initialize succeeds, and set back to null if creation fails. Each method reads it
     * into a local once, so a single call works with one instance.
     */
    private static volatile AndroidTelemetryTransport client;

    /**
     * Stored by initialize; addSdkIdentityIfAbsent writes it into media_id only when it is
     * positive.
     */
    private static volatile long sdkMediaId;
    /**
     * Set by onOriginReady and never cleared; it is one of the conditions for fact 60.
     */
    private static volatile boolean originReady;
    /**
     * Lets only one caller run client creation at a time; other callers return at once rather than
     * wait.
     */
    private static final AtomicBoolean INITIALIZING = new AtomicBoolean();
    /**
     * SDK_INIT_REPORTING blocks overlapping attempts at fact 60, and SDK_INIT_REPORTED stays true
     * after the first accepted one.
     */
    private static final AtomicBoolean SDK_INIT_REPORTING = new AtomicBoolean();
    private static final AtomicBoolean SDK_INIT_REPORTED = new AtomicBoolean();

    static {
        // The sinks are installed during class initialization, so they exist from the first use of
        // any static member here.
        CoreMediationTelemetryBridge.install((eventName, fields) ->
                reportCoreStatusEvent(eventName, fields));
        CoreMediationTelemetryBridge.installFactSink(MediationTelemetryHost::report);
        CoreMediationTelemetryBridge.installEnvelopeSink(MediationTelemetryHost::deliverCoreEvent);
    }

    private MediationTelemetryHost() {
    }

    /**
     * Injects the host-owned media identity into a runtime-projected fact when absent.
     */
    public static Map<String, Object> addSdkIdentityIfAbsent(Map<String, Object> fields, long sdkMediaId) {
        // A null map is returned as is, and an existing non-empty media_id is kept. An id of zero
        // or below adds nothing. Example: {media_id: ""} with id 42 becomes {media_id: "42"}.
        if (fields == null) {
            return null;
        }
        Object value = fields.get("media_id");
        if ((value == null || String.valueOf(value).isEmpty()) && sdkMediaId > 0L) {
            fields.put("media_id", String.valueOf(sdkMediaId));
        }
        return fields;
    }

    public static void applyRemoteConfiguration(
            String mediaId,
            List<String> whiteList,
            List<String> blackList,
            boolean whiteListRaw,
            int dynamicDuration
    ) {
        // Without a client the configuration is dropped rather than kept for later.
        AndroidTelemetryTransport currentClient = client;
        if (currentClient == null) {
            return;
        }
        try {
            // Once the configuration is applied the client may now count as configured, which can
            // be the last condition fact 60 waits on. Failures in either call are swallowed.
            currentClient.updateConfiguration(mediaId, dynamicDuration,
                    whiteList, blackList, whiteListRaw);
            tryReportSdkInit();
        } catch (Throwable ignored) {
        }
    }

    public static void initialize(Context context, long sdkMediaId) {
        // Cheap checks run first, then the compare-and-set claims the creation slot. A concurrent
        // caller that loses the claim returns without a client.
        if (client != null || context == null || !INITIALIZING.compareAndSet(false, true)) {
            return;
        }
        try {
            // Checked again after the claim, because another caller may have finished creating the
            // client in between.
            if (client != null) {
                return;
            }
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return;
            }
            AndroidTelemetryTransport createdClient =
                    AndroidTelemetryTransport.createAndroid(appContext, CLIENT_ID, false);
            if (createdClient == null) {
                // A null transport is turned into an exception so the catch below leaves client
                // null.
                throw new IllegalStateException("Rust telemetry core is unavailable");
            }
            // The id is written before client is published, so a reader that sees the client also
            // sees the id.
            MediationTelemetryHost.sdkMediaId = sdkMediaId;
            client = createdClient;
        } catch (Throwable ignored) {
            client = null;
        } finally {
            // The slot is released on every exit, including the early returns, so a later call can
            // retry after a failure.
            INITIALIZING.set(false);
        }
    }

    public static void onOriginReady() {
        originReady = true;
        // If the client is not configured yet, the attempt is repeated when
        // applyRemoteConfiguration runs.
        tryReportSdkInit();
    }

    /** Renders the origin base fields through the runtime core. */
    private static Map<String, Object> projectCoreOriginFields(Map<String, Object> extraFields) {
        try {
            // Null extras become an empty object. The result is null when the core reports
            // failure, returns no fields object, or anything throws.
            MediationRuntimeCoreBridge.Result result = MediationRuntimeCoreBridge.projectOriginFields(
                    new JSONObject(extraFields == null
                            ? java.util.Collections.<String, Object>emptyMap() : extraFields));
            JSONObject fields = result.isSuccess() ? result.output.optJSONObject("fields") : null;
            return fields == null ? null : addSdkIdentityIfAbsent(
                    AndroidTelemetryTransport.jsonObjectToMap(fields), sdkMediaId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Holds one projected fact: the event hash that serves as the tracked event name, the
     * identity-filled fields, and any extra core envelopes to deliver with it.
     */
    public static final class RuntimeProjection {
        final String eventHash;
        final Map<String, Object> fields;
        final JSONArray events;

        public RuntimeProjection(String eventHash, Map<String, Object> fields, JSONArray events) {
            this.eventHash = eventHash;
            this.fields = fields;
            this.events = events;
        }
    }

    private static RuntimeProjection projectRuntimeEvent(
            int factCode, Map<String, Object> extraFields) {
        try {
            // The core request carries the fact code, the current wall-clock time in milliseconds,
            // the android OS tag and the caller's fields.
            JSONObject event = new JSONObject()
                    .put("fact_code", factCode)
                    .put("event_time_ms", System.currentTimeMillis())
                    .put("os_type", "android")
                    .put("fields", new JSONObject(extraFields));
            MediationRuntimeCoreBridge.Result result =
                    MediationRuntimeCoreBridge.projectEvent(event);
            JSONObject fields = result.isSuccess() ? result.output.optJSONObject("fields") : null;
            String eventHash = result.isSuccess() ? result.output.optString("event_hash", "") : "";
            JSONArray events = result.output == null
                    ? null : result.output.optJSONArray("telemetry_events");
            // The projection is discarded unless both fields and a non-empty event_hash came back.
            return fields == null || eventHash.isEmpty() ? null : new RuntimeProjection(
                    eventHash, addSdkIdentityIfAbsent(
                    AndroidTelemetryTransport.jsonObjectToMap(fields), sdkMediaId), events);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void report(final int factCode, final Map<String, Object> extraFields) {
        // Zero and negative codes are ignored.
        if (factCode <= 0) {
            return;
        }
        // The map is copied before any thread hop, so later changes by the caller do not alter
        // what is reported.
        final Map<String, Object> snapshot = extraFields == null
                ? java.util.Collections.<String, Object>emptyMap()
                : new java.util.HashMap<String, Object>(extraFields);
        // When the transport defers the work from the main thread, report is re-entered later with
        // the copy. Otherwise it runs on the current thread.
        if (AndroidTelemetryTransport.deferFromMain(() -> report(factCode, snapshot))) {
            return;
        }
        reportFact(factCode, snapshot);
    }

    private static void reportCoreStatusEvent(
            final String eventName, final Map<String, Object> extraFields) {
        final Map<String, Object> snapshot = extraFields == null
                ? java.util.Collections.<String, Object>emptyMap()
                : new java.util.HashMap<String, Object>(extraFields);
        if (AndroidTelemetryTransport.deferFromMain(() ->
                reportCoreStatusEvent(eventName, snapshot))) {
            return;
        }
        submitCoreStatusEvent(eventName, snapshot);
    }

    private static boolean reportFact(int factCode, Map<String, Object> extraFields) {
        AndroidTelemetryTransport currentClient = client;
        // Returning false here leaves fact 60 open for a later attempt.
        if (currentClient == null || !currentClient.isConfigured()) {
            return false;
        }
        try {
            RuntimeProjection projection = projectRuntimeEvent(factCode, extraFields);
            if (projection == null) {
                return false;
            }
            // Companion envelopes are delivered before the fact itself, and their outcome does not
            // change the return value.
            deliverCoreEvents(projection.events);
            boolean accepted = currentClient.track(
                    projection.eventHash, projection.fields, 1);
            if (!accepted) {
                // A rejected fact is not retried here; only the capacity request follows.
                currentClient.requestCapacityDelivery();
            }
            return accepted;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean deliverCoreEvent(JSONObject event) {
        if (event == null) {
            return false;
        }
        final JSONObject snapshot;
        try {
            // The event is deep-copied through its JSON text, so the deferred call works on its
            // own object. An event that cannot be re-parsed is rejected.
            snapshot = new JSONObject(event.toString());
        } catch (Throwable error) {
            return false;
        }
        if (AndroidTelemetryTransport.deferFromMain(
                () -> deliverCoreEvent(snapshot))) {
            // Deferral is reported as accepted even though delivery has not happened yet.
            return true;
        }
        // Screenshot envelopes are delivered without origin field projection.
        boolean screenshot = SCREENSHOT_EVENT_HASH.equals(event.optString("event_hash", ""));
        // Envelopes other than screenshots get origin fields projected from their fields map, and
        // acknowledgeEvent is passed as the acknowledgement callback.
        return AndroidTelemetryTransport.deliverCoreEnvelope(client, event,
                screenshot ? null : fields -> projectCoreOriginFields(fields),
                MediationRuntimeCoreBridge::acknowledgeEvent);
    }

    public static boolean deliverCoreEvents(JSONArray events) {
        // Null or empty input counts as success.
        if (events == null || events.length() == 0) {
            return true;
        }
        boolean accepted = true;
        for (int index = 0; index < events.length(); index++) {
            // The non-short-circuit AND attempts every event even after one fails. A non-object
            // element arrives as null and counts as a failure.
            accepted &= deliverCoreEvent(events.optJSONObject(index));
        }
        return accepted;
    }

    private static void submitCoreStatusEvent(
            String eventName, Map<String, Object> extraFields) {
        AndroidTelemetryTransport currentClient = client;
        if (currentClient == null || !currentClient.isConfigured()) {
            return;
        }
        // Status events skip fact projection and are tracked under their own name with origin
        // fields only. They are dropped if projection fails.
        Map<String, Object> fields = projectCoreOriginFields(extraFields);
        if (fields != null) {
            currentClient.track(eventName, fields, 1);
        }
    }

    private static void tryReportSdkInit() {
        AndroidTelemetryTransport currentClient = client;
        // Returns early unless origin is ready, fact 60 has not yet succeeded, the client is
        // configured and no other thread holds the attempt.
        if (!originReady || SDK_INIT_REPORTED.get()
                || currentClient == null || !currentClient.isConfigured()
                || !SDK_INIT_REPORTING.compareAndSet(false, true)) {
            return;
        }
        try {
            // Checked again after the claim, since another thread may have succeeded just before.
            if (SDK_INIT_REPORTED.get()) {
                return;
            }
            if (reportFact(60, java.util.Collections.<String, Object>emptyMap())) {
                // Set only on acceptance, so a dropped or rejected attempt can be repeated by the
                // next onOriginReady or applyRemoteConfiguration call.
                SDK_INIT_REPORTED.set(true);
            }
        } finally {
            SDK_INIT_REPORTING.set(false);
        }
    }
}
