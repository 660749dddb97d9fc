/*
 * Sends JSON requests to the module named "core" obtained from DirichletRuntime and parses its
 * replies. Each public projection picks an operation code and calls execute. execute serialises
 * the input as UTF-8, calls the module synchronously, and accepts the reply only if it is
 * non-empty, at most 262,144 bytes, and has schema_version 1; anything else becomes a failure
 * Result carrying a status. reportLoadLoss bypasses execute and calls a named module function
 * directly. No public method throws.
 */
package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class AdnRuntimeCoreBridge {

    private static final int OP_PROJECT_LIFECYCLE = 11;
    private static final int OP_PROJECT_TELEMETRY = 8;
    private static final int OP_ACK_EVENT = 10;
    private static final int OP_PLATFORM_LIFECYCLE = 16;
    private static final int MAX_OUTPUT_BYTES = 256 * 1024;
    private static final int ERR_INVALID_OUTPUT = -9717;
    private static final int ERR_RUNTIME_UNAVAILABLE = -9712;
    private static final int MAX_LOAD_LOSS_BYTES = 256 * 1024;

    private AdnRuntimeCoreBridge() {
    }

    public static Result projectLifecycle(JSONObject input) {
        return execute(OP_PROJECT_LIFECYCLE, input);
    }

    public static Result projectTelemetry(JSONObject input) {
        return execute(OP_PROJECT_TELEMETRY, input);
    }

    public static Result projectPlatformLifecycle(JSONObject input) {
        return execute(OP_PLATFORM_LIFECYCLE, input);
    }

    /**
     * A null or empty id is dropped, and the acknowledgement's result is discarded.
     */
    public static void acknowledgeEvent(String eventId, boolean delivered) {
        if (eventId == null || eventId.isEmpty()) {
            return;
        }
        try {
            execute(OP_ACK_EVENT, new JSONObject()
                    .put("event_id", eventId)
                    .put("accepted", delivered));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null params map skips the report, while a null message is sent as "". Null or empty keys
     * are skipped, and strings, numbers and booleans are kept as they are. Null values become JSON
     * null, and any other value is stored as String.valueOf, so a list [1, 2] becomes the string
     * "[1, 2]".
     */
    public static void reportLoadLoss(String errorMessage, Map<String, Object> params) {
        if (params == null) {
            return;
        }
        try {
            JSONObject safeParams = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isEmpty()) {
                    continue;
                }
                Object value = entry.getValue();
                if (value == null) {
                    safeParams.put(key, JSONObject.NULL);
                } else if (value instanceof String || value instanceof Number
                        || value instanceof Boolean) {
                    safeParams.put(key, value);
                } else {
                    safeParams.put(key, String.valueOf(value));
                }
            }
            String payload = new JSONObject()
                    .put("error_message", errorMessage == null ? "" : errorMessage)
                    .put("params", safeParams)
                    .toString();
            // A payload over 262,144 UTF-8 bytes is dropped silently, not truncated.
            if (payload.getBytes(StandardCharsets.UTF_8).length > MAX_LOAD_LOSS_BYTES) {
                return;
            }
            WasmModule module = DirichletRuntime.getInstance().getModule("core");
            if (module != null && !module.isUnloaded()) {
                module.callVoid("ad_send_load_loss_notification", payload);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null input fails with ERR_INVALID_OUTPUT without touching the runtime. A missing or unloaded
     * module fails with ERR_RUNTIME_UNAVAILABLE.
     */
    private static Result execute(int operation, JSONObject input) {
        if (input == null) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
        try {
            WasmModule core = DirichletRuntime.getInstance().getModule("core");
            if (core == null || core.isUnloaded()) {
                return Result.failure(ERR_RUNTIME_UNAVAILABLE);
            }
            WasmModule.CoreStateResult response = core.callCoreStateSync(
                    operation,
                    input.toString().getBytes(StandardCharsets.UTF_8));
            if (!response.isSuccess()
                    || response.output.length == 0
                    || response.output.length > MAX_OUTPUT_BYTES) {
                // On a rejected reply the module's own status is passed through. A positive status
                // with empty or oversized output still reads as failure, because failure results
                // carry null output.
                return Result.failure(response.status);
            }
            JSONObject output = new JSONObject(new String(response.output, StandardCharsets.UTF_8));
            // A missing schema_version defaults to 0 and is rejected like any value other than 1.
            if (output.optInt("schema_version", 0) != 1) {
                return Result.failure(ERR_INVALID_OUTPUT);
            }
            return new Result(response.status, output);
        } catch (Throwable ignored) {
            // JSON parse errors and runtime exceptions both map to ERR_INVALID_OUTPUT.
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }

    public static final class Result {
        public final int status;
        public final JSONObject output;

        private Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        private static Result failure(int status) {
            return new Result(status, null);
        }

        /**
         * Requires both a positive status and parsed output, so failure results never count as
         * success even when their status is positive.
         */
        public boolean isSuccess() {
            return status > 0 && output != null;
        }
    }
}
