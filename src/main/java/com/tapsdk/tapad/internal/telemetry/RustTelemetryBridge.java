/*
 * Wraps a native telemetry library behind static methods that never throw. Each call first runs
 * ensureLoaded, which tries to load the library once per process. Null arguments are replaced with
 * empty strings or "{}" before crossing into native code. Any Throwable from a native call marks
 * the bridge unavailable and returns a fallback: false for boolean calls, "" for most string calls
 * and "[]" for snapshot. Since the load is never retried, the first native failure disables every
 * later call for the life of the process.
 */
package com.tapsdk.tapad.internal.telemetry;

import com.tapsdk.tapad.internal.runtime.NativeLibraryLoader;

public final class RustTelemetryBridge {
    private static final String TAG = "RustTelemetryBridge";
    public static final int TRANSPORT_RESPONSE = 0;
    public static final int TRANSPORT_NETWORK_ERROR = 1;
    public static final int TRANSPORT_MALFORMED_REQUEST = 2;
    public static final int TRANSPORT_TIMEOUT = 3;
    /**
     * Both flags are volatile so the unlocked fast checks in ensureLoaded see writes made inside
     * the lock by other threads.
     */
    private static volatile boolean available;
    private static volatile boolean loadAttempted;
    private RustTelemetryBridge() {}
    public static boolean isAvailable() { return ensureLoaded(); }
    /**
     * Options are sent as "" when null; returns false without calling native code if the library
     * is not loaded.
     */
    public static boolean configure(String opts) {
        if (!ensureLoaded()) return false;
        try { return nativeConfigure(opts == null ? "" : opts); }
        catch (Throwable t) { available = false; return false; }
    }
    public static boolean track(String name, String category,
                                String payloadJson, int sampleRate) {
        if (!ensureLoaded()) return false;
        // Sample rates below 1 are clamped, so 0 or -5 reach native code as 1; a null payload
        // becomes the empty JSON object "{}".
        try {
            return nativeTrack(name == null ? "" : name, category == null ? "" : category,
                    payloadJson == null ? "{}" : payloadJson, Math.max(sampleRate, 1));
        } catch (Throwable t) { available = false; return false; }
    }

    public static boolean trackFact(String name, int factId,
                                    String payloadJson, int sampleRate) {
        // Fact ids must be positive; 0 or any negative id returns false without touching native
        // code.
        if (!ensureLoaded() || factId <= 0) return false;
        try {
            return nativeTrackFact(name == null ? "" : name, factId,
                    payloadJson == null ? "{}" : payloadJson, Math.max(sampleRate, 1));
        } catch (Throwable t) { available = false; return false; }
    }

    public static boolean trackRaw(String name, String category,
                                   String payloadJson, int sampleRate) {
        if (!ensureLoaded()) return false;
        try {
            return nativeTrackRaw(name == null ? "" : name, category == null ? "" : category,
                    payloadJson == null ? "{}" : payloadJson, Math.max(sampleRate, 1));
        } catch (Throwable t) { available = false; return false; }
    }
    /**
     * A null native result is normalised to "", so callers can test for emptiness instead of null.
     */
    public static String beginFlush(String opts) {
        if (!ensureLoaded()) return "";
        try {
            String out = nativeBeginFlush(opts == null ? "" : opts);
            return out == null ? "" : out;
        } catch (Throwable t) { available = false; return ""; }
    }
    public static String beginFlushIfNeeded(String opts) {
        if (!ensureLoaded()) return "";
        try {
            String out = nativeBeginFlushIfNeeded(opts == null ? "" : opts);
            return out == null ? "" : out;
        } catch (Throwable t) { available = false; return ""; }
    }
    public static String deliveryPolicy(String opts) {
        if (!ensureLoaded()) return "";
        try {
            String out = nativeDeliveryPolicy(opts == null ? "" : opts);
            return out == null ? "" : out;
        } catch (Throwable t) { available = false; return ""; }
    }
    /**
     * batchId and detail go across as "" when null; kind and httpCode pass unchanged.
     */
    public static String finishDelivery(String batchId, int kind,
                                        int httpCode, String detail) {
        if (!ensureLoaded()) return "";
        try {
            String out = nativeFinishDelivery(batchId == null ? "" : batchId, kind, httpCode, detail == null ? "" : detail);
            return out == null ? "" : out;
        } catch (Throwable t) { available = false; return ""; }
    }
    public static String projectFields(String deviceJson) {
        if (!ensureLoaded()) return "";
        try {
            String out = nativeProjectFields(deviceJson == null ? "{}" : deviceJson);
            return out == null ? "" : out;
        } catch (Throwable t) { available = false; return ""; }
    }
    /**
     * Unlike the other string calls, the fallback here is "[]", an empty JSON array, for no
     * library, a null result or a failure.
     */
    public static String snapshot(String kind) {
        if (!ensureLoaded()) return "[]";
        try {
            String out = nativeSnapshot(kind == null ? "" : kind);
            return out == null ? "[]" : out;
        } catch (Throwable t) { available = false; return "[]"; }
    }
    public static boolean restore(String snapshotsJson, String kind) {
        if (!ensureLoaded()) return false;
        try {
            return nativeRestore(snapshotsJson == null ? "" : snapshotsJson,
                    kind == null ? "" : kind);
        } catch (Throwable t) { available = false; return false; }
    }
    /**
     * Double-checked load: the fast path returns without locking once either flag is set, and the
     * recheck inside the lock keeps concurrent first callers from loading twice. loadAttempted is
     * set before loading, so a failed load is never retried and every later call returns false at
     * once.
     */
    private static boolean ensureLoaded() {
        if (available) return true;
        if (loadAttempted)  return false;
        synchronized (RustTelemetryBridge.class) {
            if (available) return true;
            if (loadAttempted) return false;
            loadAttempted = true;
            try {
                NativeLibraryLoader.load();
                available = true;
            } catch (Throwable t) {
                available = false;
            }
            return available;
        }
    }
    private static native boolean nativeConfigure(String opts);
    private static native boolean nativeTrack(String name, String category,
                                              String payloadJson, int sampleRate);
    private static native boolean nativeTrackFact(String name, int factId,
                                                  String payloadJson, int sampleRate);
    private static native boolean nativeTrackRaw(String name, String category,
                                                 String payloadJson, int sampleRate);
    private static native String  nativeBeginFlush(String opts);
    private static native String  nativeBeginFlushIfNeeded(String opts);
    private static native String  nativeDeliveryPolicy(String opts);
    private static native String  nativeFinishDelivery(String batchId, int kind, int httpCode, String detail);
    private static native String  nativeProjectFields(String deviceJson);
    private static native String  nativeSnapshot(String kind);
    private static native boolean nativeRestore(String snapshotsJson, String kind);
}
