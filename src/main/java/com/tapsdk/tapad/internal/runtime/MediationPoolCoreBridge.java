/*
 * Runs one numbered pool operation in the runtime's "core" WebAssembly module, sending a JSON
 * request and returning the parsed JSON reply along with the module's status. The request is
 * copied and given the current wall time if the caller left that out. The reply is then
 * size-checked and must carry schema_version 1. Calls must already be on the runtime queue, and
 * each failure comes back as a failure Result instead of an exception.
 */
package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MediationPoolCoreBridge {

    public static final class Result {
        public final int status;
        public final JSONObject output;

        private Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        /**
         * Success needs a positive status and a parsed reply; failure results carry a null output,
         * so callers must check this before reading output.
         */
        public boolean isSuccess() {
            return status > 0 && output != null;
        }

        public static Result failure(int status) {
            return new Result(status, null);
        }
    }

    public static final int OP_CREATE = 1;
    public static final int OP_BIND_SLOT = 2;
    public static final int OP_NEXT_SLOT = 3;
    public static final int OP_PRELOAD = 4;
    public static final int OP_TAKE = 5;
    public static final int OP_LOAD_RESULT = 6;
    public static final int OP_QUERY_SLOT = 7;
    public static final int OP_LEASE_EVENT = 8;
    public static final int OP_TICK = 9;
    public static final int OP_CLEAR = 11;
    public static final int OP_DESTROY = 12;
    public static final int OP_SNAPSHOT = 13;

    public static final int ERR_RUNTIME_UNAVAILABLE = -9812;
    public static final int ERR_INVALID_OUTPUT = -9817;

    private static final int MAX_OUTPUT_BYTES = 256 * 1024;
    private static final String TAG = "MediationPoolCore";

    private MediationPoolCoreBridge() {
    }

    /**
     * This form fetches the "core" module itself; anything thrown while fetching or calling
     * becomes ERR_RUNTIME_UNAVAILABLE.
     */
    public static Result transform(int operation, JSONObject request) {
        try {
            return transform(DirichletRuntime.getInstance().getModule("core"), operation, request);
        } catch (Throwable error) {
            return Result.failure(ERR_RUNTIME_UNAVAILABLE);
        }
    }

    public static Result transform(WasmModule module, int operation, JSONObject request) {
        if (!DirichletRuntime.getInstance().isOnRuntimeQueue()) {
            return Result.failure(ERR_RUNTIME_UNAVAILABLE);
        }

        if (request == null) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }

        if (module == null || module.isUnloaded()) {
            return Result.failure(ERR_RUNTIME_UNAVAILABLE);
        }

        try {
            // Copying through a string leaves the caller's request untouched when wall_time_ms is
            // added.
            JSONObject fact = new JSONObject(request.toString());
            if (!fact.has("wall_time_ms")) {
                fact.put("wall_time_ms", System.currentTimeMillis());
            }
            WasmModule.MediationPoolResult result = module.callMediationPoolSync(
                    operation,
                    fact.toString().getBytes(StandardCharsets.UTF_8));
            if (!result.isSuccess()) {
                return Result.failure(result.status);
            }

            // An empty reply, or one over 256 KiB, is rejected before any parsing.
            if (result.output.length == 0 || result.output.length > MAX_OUTPUT_BYTES) {
                return Result.failure(ERR_INVALID_OUTPUT);
            }

            JSONObject output = new JSONObject(new String(result.output, StandardCharsets.UTF_8));
            if (output.optInt("schema_version", 0) != 1) {
                return Result.failure(ERR_INVALID_OUTPUT);
            }
            return new Result(result.status, output);
        } catch (Throwable error) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }
}
