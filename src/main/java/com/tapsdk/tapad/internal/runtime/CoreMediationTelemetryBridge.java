/*
 * Routes diagnostics to three independently installed volatile sinks. Event-hash reports go to the
 * plain sink, numeric facts go to the fact sink, and JSON envelopes go to the envelope sink, or to
 * the plain sink when no envelope sink is installed. Byte envelopes are decoded as UTF-8 JSON and
 * take the envelope path. Each entry point returns false when its sink is missing or the input is
 * invalid, and also when the sink throws a RuntimeException or LinkageError.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.network.utils.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards Core-declared mediation diagnostics to the installed host telemetry sinks.
 */
public final class CoreMediationTelemetryBridge {

    public interface Sink {
        void report(String eventHash, Map<String, Object> fields);
    }

    public interface FactSink {
        void report(int factId, Map<String, Object> fields);
    }

    public interface EnvelopeSink {
        boolean report(JSONObject envelope);
    }

    /**
     * The limit is on raw bytes, before UTF-8 decoding.
     */
    private static final int MAX_ENVELOPE_BYTES = 16 * 1024;
    private static volatile EnvelopeSink envelopeSink;
    private static volatile Sink sink;
    private static volatile FactSink factSink;

    public static boolean report(String eventHash, Map<String, Object> fields) {
        Sink current = sink;
        // A null or empty hash is rejected; fields are passed through as given and may be null.
        if (current == null || eventHash == null || eventHash.isEmpty()) return false;
        try {
            current.report(eventHash, fields);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Hands the envelope to the envelope sink, or falls back to the plain sink
     * with the envelope's event hash and fields.
     */
    public static boolean report(JSONObject envelope) {
        if (envelope == null) return false;
        EnvelopeSink current = envelopeSink;
        if (current != null) {
            // When an envelope sink is installed, its answer is final; there is no fallback to the
            // plain sink, even on false or an exception.
            try { return current.report(envelope); }
            catch (RuntimeException | LinkageError ignored) { return false; }
        }
        JSONObject fields = envelope.optJSONObject("fields");
        if (fields == null) return false;
        try {
            // A missing event_hash becomes "", which report(String, Map) rejects, so such
            // envelopes return false.
            return report(envelope.optString("event_hash", ""), JsonUtil.toMap(fields));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Parses and forwards one size-bounded UTF-8 JSON envelope. */
    public static boolean report(byte[] envelopeJson) {
        if (envelopeJson == null || envelopeJson.length == 0 || envelopeJson.length > MAX_ENVELOPE_BYTES) return false;
        try {
            return report(new JSONObject(new String(envelopeJson, StandardCharsets.UTF_8)));
        } catch (Exception ignored) { return false; }
    }

    public static void installEnvelopeSink(EnvelopeSink envelopeTarget) {
        // Passing null uninstalls the sink, and envelopes then take the plain-sink fallback.
        envelopeSink = envelopeTarget;
    }

    public static void install(Sink target) {
        sink = target;
    }

    public static void installFactSink(FactSink target) {
        factSink = target;
    }

    /** Reports one typed observability fact. */
    public static boolean reportFact(int factId, Map<String, Object> fields) {
        FactSink current = factSink;
        // Zero and negative ids are rejected without calling the sink.
        if (current == null || factId <= 0) return false;
        try {
            current.report(factId, fields);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private CoreMediationTelemetryBridge() {}

    public static boolean hasEnvelopeSink() {
        return envelopeSink != null;
    }
}
