/*
 * Wraps a native handle to a loaded WebAssembly module and exposes JNI entry points that run its
 * exports, either synchronously or through the runtime queue. Most byte-producing calls follow one
 * path: validate the arguments, refuse with a host error code once mUnloaded is set, give the
 * native side a fixed-capacity output buffer, then read a positive status as the number of bytes
 * written and trim the buffer to that length. Reading the template inventory takes three steps in
 * order through a transport: check the ABI version, query the length, then copy into an array of
 * exactly that size. The volatile mUnloaded flag is checked on each path before the native pointer
 * is used. Asynchronous int calls deliver their result on the main looper through postIntResult.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.Arrays;

import okhttp3.Request;

public class WasmModule {
    /**
     * The replay receipt must be exactly this long, because the native call writes into it and a
     * status equal to its length is the only positive status accepted as success.
     */
    private static final int TRACE_REPLAY_RECEIPT_BYTES = 72;
    /**
     * Each call family has its own band of negative host codes, ending in 1 for an invalid
     * argument, 2 for an unloaded runtime and 5 for a failed native call. Any negative status
     * therefore fails the callers' status > 0 test, and its band shows which wrapper produced it.
     */
    private static final int TRACE_REPLAY_HOST_INVALID_ARGUMENT = -9411;
    private static final int TRACE_REPLAY_HOST_RUNTIME_UNAVAILABLE = -9412;
    private static final int TRACE_REPLAY_HOST_WASM_CALL_FAILED = -9415;
    /**
     * The output buffer is allocated at this size on every call, and a returned status larger than
     * it is mapped to the family's call-failed code.
     */
    private static final int MEDIATION_PROTOCOL_OUTPUT_CAPACITY_BYTES = 2 * 1024 * 1024;
    private static final int MEDIATION_PROTOCOL_HOST_INVALID_ARGUMENT = -9611;
    private static final int MEDIATION_PROTOCOL_HOST_RUNTIME_UNAVAILABLE = -9612;
    private static final int MEDIATION_PROTOCOL_HOST_WASM_CALL_FAILED = -9615;
    private static final int MEDIATION_POOL_OUTPUT_CAPACITY_BYTES = 256 * 1024;
    private static final int MEDIATION_POOL_HOST_INVALID_ARGUMENT = -9811;
    private static final int MEDIATION_POOL_HOST_RUNTIME_UNAVAILABLE = -9812;
    private static final int MEDIATION_POOL_HOST_WASM_CALL_FAILED = -9815;
    private static final int CORE_STATE_OUTPUT_CAPACITY_BYTES = 256 * 1024;
    private static final int CORE_STATE_HOST_INVALID_ARGUMENT = -9711;
    private static final int CORE_STATE_HOST_RUNTIME_UNAVAILABLE = -9712;
    private static final int CORE_STATE_HOST_WASM_CALL_FAILED = -9715;
    private static final int PRICING_OUTPUT_CAPACITY_BYTES = 2 * 1024 * 1024;
    private static final int PRICING_HOST_INVALID_ARGUMENT = -9001;
    private static final int PRICING_HOST_RUNTIME_UNAVAILABLE = -9002;
    private static final int PRICING_HOST_WASM_CALL_FAILED = -9005;
    private static final int FALLBACK_DISPLAY_HOST_INVALID_ARGUMENT = -9211;
    private static final int FALLBACK_DISPLAY_HOST_RUNTIME_UNAVAILABLE = -9212;
    private static final int FALLBACK_DISPLAY_OUTPUT_CAPACITY_BYTES = 64 * 1024;
    private static final int FALLBACK_DISPLAY_HOST_WASM_CALL_FAILED = -9215;
    /**
     * This is the only ABI version the inventory reader accepts; any other value the transport
     * reports is carried back as the failure's abiVersion.
     */
    static final int TEMPLATE_INVENTORY_ABI_VERSION = 1;
    static final int TEMPLATE_INVENTORY_ERROR = -1;
    /**
     * This cap bounds both the reported JSON length and the size of any destination array passed
     * to copyTemplateInventoryJson.
     */
    static final int TEMPLATE_INVENTORY_MAX_JSON_BYTES = 2 * 1024 * 1024;
    /**
     * Export names are checked with hasFunction before they are called, so a module that lacks
     * them yields TEMPLATE_INVENTORY_ERROR instead of a native call.
     */
    private static final String TEMPLATE_INVENTORY_ABI_VERSION_EXPORT
            = "dirichlet_template_inventory_abi_version";
    private static final String TEMPLATE_INVENTORY_JSON_EXPORT
            = "dirichlet_template_inventory_json";
    private static final String TEMPLATE_INVENTORY_JSON_LEN_EXPORT
            = "dirichlet_template_inventory_json_len";

    private native boolean nativeRecordSecurityMotionEvent(
            long modulePtr,
            String formId,
            MotionEvent event);

    private native byte[] nativeSecurityExec(
            long modulePtr,
            int payloadTag,
            byte[] payload);

    /**
     * The Java side only checks that permission is non-null; the object is then handed to native
     * code as is.
     */
    private native byte[] nativeGuardedSecurityExec(
            long modulePtr,
            int payloadTag,
            byte[] payload,
            SecurityExecPermission permission);

    /**
     * The native side fills output, which is the caller's receipt array; its int result is
     * interpreted by replayTraceSync.
     */
    private native int nativeTraceReplay(
            long modulePtr,
            byte[] input,
            byte[] output);

    private native int nativeMediationProtocol(
            long modulePtr,
            int operation,
            byte[] input,
            byte[] output);

    private native int nativeMediationPool(
            long modulePtr,
            int operation,
            byte[] input,
            byte[] output);

    private native int nativeCoreState(
            long modulePtr,
            int operation,
            byte[] input,
            byte[] output);

    private native int nativePricingEvaluate(
            long modulePtr,
            byte[] input,
            byte[] authorization,
            byte[] output);

    private native int nativeFallbackDisplaySnapshot(
            long modulePtr,
            int viewportWidth,
            int viewportHeight,
            byte[] output);

    private native Request nativeBuildSecurityHttpRequest(
            long modulePtr,
            int payloadTag,
            byte[] payload,
            String source,
            String tapAdHeader,
            String csjHeader);

    private native byte[] nativeDecryptSecurityHttpResponse(
            long modulePtr,
            byte[] responseBody,
            Request request);

    private native boolean nativeHasFunction(long modulePtr, String functionName);

    private native void nativePostCallVoid(
            long modulePtr,
            String functionName,
            Object[] argvRaw);

    private native void nativePostCallVoidSync(
            long modulePtr,
            String functionName,
            Object[] argvRaw);

    private native int nativePostCallIntSync(
            long modulePtr,
            String functionName,
            Object[] argvRaw);

    private native int nativeTemplateInventoryJson(long modulePtr, byte[] output);

    /**
     * Example: a transport reporting ABI 1 and length 10 whose copy returns 10 yields status 10
     * with a 10-byte json, and isSuccess is true. A transport reporting ABI 2 yields abiVersion 2,
     * status -1 and empty json. A null transport yields -1 for both.
     */
    public static TemplateInventoryResult readTemplateInventory(
            TemplateInventoryTransport transport) {
        if (transport == null) {
            return TemplateInventoryResult.failure(TEMPLATE_INVENTORY_ERROR);
        }
        int abi = transport.abiVersion();
        if (abi != TEMPLATE_INVENTORY_ABI_VERSION) {
            return TemplateInventoryResult.failure(abi);
        }
        int expectedLength = transport.jsonLength();
        // The length is re-checked here because a transport can be any implementation, not just
        // the module-backed one; a zero, negative or over-cap value fails before any allocation.
        if (expectedLength <= 0 || expectedLength > TEMPLATE_INVENTORY_MAX_JSON_BYTES) {
            return TemplateInventoryResult.failure(abi);
        }
        byte[] destination = new byte[expectedLength];
        int copied = transport.copyJson(destination);
        // A short or long copy, for example 8 of 10 bytes, is rejected outright, so a successful
        // result never holds a partly filled array.
        if (copied != expectedLength) {
            return TemplateInventoryResult.failure(abi);
        }
        // The constructor order is (abiVersion, status, json), and status receives the copied byte
        // count.
        return new TemplateInventoryResult(abi, copied, destination);
    }

    public interface IntCallback {
        void onResult(int result);
    }

    public interface TemplateInventoryTransport {
        int abiVersion();

        int jsonLength();

        int copyJson(byte[] destination);
    }

    public interface SecurityExecPermission {
        boolean isAllowed();
    }

    public static final class TemplateInventoryResult {
        public final int status;
        public final byte[] json;
        public final int abiVersion;

        private TemplateInventoryResult(int abiVersion, int status, byte[] json) {
            this.abiVersion = abiVersion;
            this.status = status;
            this.json = json;
        }

        private static TemplateInventoryResult failure(int abiVersion) {
            return new TemplateInventoryResult(abiVersion, TEMPLATE_INVENTORY_ERROR, new byte[0]);
        }

        /**
         * All three conditions are required; failures always carry status -1, so they never pass
         * even when the ABI matches.
         */
        public boolean isSuccess() {
            return abiVersion == TEMPLATE_INVENTORY_ABI_VERSION
                    && status > 0
                    && status == json.length;
        }
    }

    /**
     * On success, status is the byte count of output. Otherwise status is a host or native code
     * and output is empty. A native status of 0 is passed through unchanged and still counts as
     * failure.
     */
    public static final class MediationProtocolResult {
        public final int status;
        public final byte[] output;

        private MediationProtocolResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        private static MediationProtocolResult failure(int status) {
            return new MediationProtocolResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    public static final class PricingEvaluationResult {
        public final int status;
        public final byte[] output;

        private PricingEvaluationResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        private static PricingEvaluationResult failure(int status) {
            return new PricingEvaluationResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    /**
     * Unlike the other result types, the fields here are package-private, so code outside the
     * package can only call isSuccess.
     */
    public static final class FallbackDisplaySnapshotResult {
        final int status;
        final byte[] output;

        private FallbackDisplaySnapshotResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        private static FallbackDisplaySnapshotResult failure(int status) {
            return new FallbackDisplaySnapshotResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    /**
     * The constructor and failure are public, so code outside this class can also build these
     * results.
     */
    public static final class MediationPoolResult {
        public final int status;
        public final byte[] output;

        public MediationPoolResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        public static MediationPoolResult failure(int status) {
            return new MediationPoolResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    public static final class CoreStateResult {
        public final int status;
        public final byte[] output;

        public CoreStateResult(int status, byte[] output) {
            this.status = status;
            this.output = output;
        }

        public static CoreStateResult failure(int status) {
            return new CoreStateResult(status, new byte[0]);
        }

        public boolean isSuccess() {
            return status > 0;
        }
    }

    private final String mName;
    /**
     * This handle is passed to every native call and nothing in this class releases it;
     * markUnloaded only stops further use of it.
     */
    private final long mNativePtr;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The flag is volatile so that a markUnloaded on one thread is seen by calls on other threads,
     * including the queued task in callInt, which checks the flag again.
     */
    private volatile boolean mUnloaded = false;

    public WasmModule(String name, long nativePtr) {
        mName = name;
        mNativePtr = nativePtr;
    }

    public String getName() {
        return mName;
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    public boolean isUnloaded() {
        return mUnloaded;
    }

    /**
     * Unloading is one-way, since no method clears the flag. A native call already in progress is
     * not interrupted; only checks made afterwards see the change.
     */
    public void markUnloaded() {
        mUnloaded = true;
    }

    public boolean recordSecurityMotionEvent(String sessionToken, MotionEvent motionEvent) {
        // An empty session token is rejected like null, returning false without entering native
        // code.
        if (mUnloaded || sessionToken == null || sessionToken.length() == 0 || motionEvent == null) {
            return false;
        }
        return nativeRecordSecurityMotionEvent(mNativePtr, sessionToken, motionEvent);
    }

    public byte[] callSecurityExecSync(int payloadTag, byte[] payload) {
        // When the module is unloaded the result is an empty array, the same shape a native call
        // may return, so callers test the length rather than null.
        if (mUnloaded) {
            return new byte[0];
        }
        return nativeSecurityExec(mNativePtr, payloadTag, payload);
    }

    public byte[] callGuardedSecurityExecSync(
            int payloadTag,
            byte[] payload,
            SecurityExecPermission permission) {
        if (mUnloaded || permission == null) {
            return new byte[0];
        }
        return nativeGuardedSecurityExec(mNativePtr, payloadTag, payload, permission);
    }

    public int replayTraceSync(byte[] capture, byte[] receipt) {
        // The argument checks run before the unload check, so a bad receipt reports -9411 even on
        // an unloaded module. The mediation, pool, core-state, pricing and fallback calls use the
        // same order.
        if (capture == null
                || capture.length == 0
                || receipt == null
                || receipt.length != TRACE_REPLAY_RECEIPT_BYTES) {
            return TRACE_REPLAY_HOST_INVALID_ARGUMENT;
        }
        if (mUnloaded) {
            return TRACE_REPLAY_HOST_RUNTIME_UNAVAILABLE;
        }
        int status = nativeTraceReplay(mNativePtr, capture, receipt);
        // Example: a status of 72 or any negative native code is returned as is, while 0 or a
        // partial 40 becomes -9415.
        if (status == receipt.length || status < 0) {
            return status;
        }
        return TRACE_REPLAY_HOST_WASM_CALL_FAILED;
    }

    public MediationProtocolResult callMediationProtocolSync(int operation, byte[] input) {
        if (input == null || input.length == 0) {
            return MediationProtocolResult.failure(MEDIATION_PROTOCOL_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return MediationProtocolResult.failure(MEDIATION_PROTOCOL_HOST_RUNTIME_UNAVAILABLE);
        }
        // The full 2 MiB is allocated on every call, whatever the input size.
        byte[] output = new byte[MEDIATION_PROTOCOL_OUTPUT_CAPACITY_BYTES];
        int status = nativeMediationProtocol(mNativePtr, operation, input, output);
        if (status <= 0) {
            return MediationProtocolResult.failure(status);
        }
        // A count above the buffer size cannot describe bytes actually written, so it is reported
        // as -9615 instead of being used to copy.
        if (status > MEDIATION_PROTOCOL_OUTPUT_CAPACITY_BYTES) {
            return MediationProtocolResult.failure(MEDIATION_PROTOCOL_HOST_WASM_CALL_FAILED);
        }
        // Example: a status of 120 returns only the first 120 bytes of the 2 MiB buffer, so
        // output.length equals status.
        return new MediationProtocolResult(status, Arrays.copyOf(output, status));
    }

    /**
     * This follows the same flow as callMediationProtocolSync, with a 256 KiB buffer and the -98xx
     * codes.
     */
    public MediationPoolResult callMediationPoolSync(int operation, byte[] input) {
        if (input == null || input.length == 0) {
            return MediationPoolResult.failure(MEDIATION_POOL_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return MediationPoolResult.failure(MEDIATION_POOL_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[MEDIATION_POOL_OUTPUT_CAPACITY_BYTES];
        int status = nativeMediationPool(mNativePtr, operation, input, output);
        if (status <= 0) {
            return MediationPoolResult.failure(status);
        }
        if (status > MEDIATION_POOL_OUTPUT_CAPACITY_BYTES) {
            return MediationPoolResult.failure(MEDIATION_POOL_HOST_WASM_CALL_FAILED);
        }
        return new MediationPoolResult(status, Arrays.copyOf(output, status));
    }

    /**
     * This follows the same flow again, with a 256 KiB buffer and the -97xx codes.
     */
    public CoreStateResult callCoreStateSync(int operation, byte[] input) {
        if (input == null || input.length == 0) {
            return CoreStateResult.failure(CORE_STATE_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return CoreStateResult.failure(CORE_STATE_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[CORE_STATE_OUTPUT_CAPACITY_BYTES];
        int status = nativeCoreState(mNativePtr, operation, input, output);
        if (status <= 0) {
            return CoreStateResult.failure(status);
        }
        if (status > CORE_STATE_OUTPUT_CAPACITY_BYTES) {
            return CoreStateResult.failure(CORE_STATE_HOST_WASM_CALL_FAILED);
        }
        return new CoreStateResult(status, Arrays.copyOf(output, status));
    }

    public PricingEvaluationResult callPricingEvaluateSync(byte[] input, byte[] authorization) {
        // Only null is rejected here; empty input or authorization arrays reach native code,
        // unlike the mediation and core-state calls.
        if (input == null || authorization == null) {
            return PricingEvaluationResult.failure(PRICING_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return PricingEvaluationResult.failure(PRICING_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[PRICING_OUTPUT_CAPACITY_BYTES];
        int status = nativePricingEvaluate(mNativePtr, input, authorization, output);
        if (status <= 0) {
            return PricingEvaluationResult.failure(status);
        }
        if (status > PRICING_OUTPUT_CAPACITY_BYTES) {
            return PricingEvaluationResult.failure(PRICING_HOST_WASM_CALL_FAILED);
        }
        return new PricingEvaluationResult(status, Arrays.copyOf(output, status));
    }

    public FallbackDisplaySnapshotResult snapshotFallbackDisplaySpec(
            int viewportWidth,
            int viewportHeight) {
        // A zero or negative viewport dimension is rejected before native code sees it; the output
        // is capped at 64 KiB.
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return FallbackDisplaySnapshotResult.failure(FALLBACK_DISPLAY_HOST_INVALID_ARGUMENT);
        }
        if (mUnloaded) {
            return FallbackDisplaySnapshotResult.failure(FALLBACK_DISPLAY_HOST_RUNTIME_UNAVAILABLE);
        }
        byte[] output = new byte[FALLBACK_DISPLAY_OUTPUT_CAPACITY_BYTES];
        int status = nativeFallbackDisplaySnapshot(
                mNativePtr,
                viewportWidth,
                viewportHeight,
                output);
        if (status <= 0) {
            return FallbackDisplaySnapshotResult.failure(status);
        }
        if (status > FALLBACK_DISPLAY_OUTPUT_CAPACITY_BYTES) {
            return FallbackDisplaySnapshotResult.failure(
                    FALLBACK_DISPLAY_HOST_WASM_CALL_FAILED);
        }
        return new FallbackDisplaySnapshotResult(status, Arrays.copyOf(output, status));
    }

    public Request buildSecurityHttpRequestSync(
            int payloadTag,
            byte[] payload,
            String source,
            String tapAdHeader,
            String csjHeader) {
        // This returns null rather than an empty value when the module is unloaded or any argument
        // is null, so callers must null-check the Request.
        if (mUnloaded
                || payload == null
                || source == null
                || tapAdHeader == null
                || csjHeader == null) {
            return null;
        }
        return nativeBuildSecurityHttpRequest(
                mNativePtr,
                payloadTag,
                payload,
                source,
                tapAdHeader,
                csjHeader);
    }

    public byte[] decryptSecurityHttpResponseSync(byte[] encrypted, Request request) {
        // An empty array signals both an unloaded module and a missing argument.
        if (mUnloaded || encrypted == null || request == null) {
            return new byte[0];
        }
        return nativeDecryptSecurityHttpResponse(mNativePtr, encrypted, request);
    }

    public boolean hasFunction(String functionName) {
        // Returning false when unloaded makes the template-inventory getters fall back to
        // TEMPLATE_INVENTORY_ERROR.
        if (mUnloaded) {
            return false;
        }
        return nativeHasFunction(mNativePtr, functionName);
    }

    public int templateInventoryAbiVersion() {
        if (mUnloaded || !hasFunction(TEMPLATE_INVENTORY_ABI_VERSION_EXPORT)) {
            return TEMPLATE_INVENTORY_ERROR;
        }
        return callIntSync(TEMPLATE_INVENTORY_ABI_VERSION_EXPORT);
    }

    public int templateInventoryJsonLength() {
        if (mUnloaded || !hasFunction(TEMPLATE_INVENTORY_JSON_LEN_EXPORT)) {
            return TEMPLATE_INVENTORY_ERROR;
        }
        // This applies the same bounds as readTemplateInventory, so a module-backed transport
        // never reports an over-cap length.
        int length = callIntSync(TEMPLATE_INVENTORY_JSON_LEN_EXPORT);
        if (length <= 0 || length > TEMPLATE_INVENTORY_MAX_JSON_BYTES) {
            return TEMPLATE_INVENTORY_ERROR;
        }
        return length;
    }

    public int copyTemplateInventoryJson(byte[] destination) {
        // A destination larger than the cap is refused; the size limit applies only when
        // destination is non-null.
        if (mUnloaded
                || (destination != null
                && destination.length > TEMPLATE_INVENTORY_MAX_JSON_BYTES)
                || !hasFunction(TEMPLATE_INVENTORY_JSON_EXPORT)) {
            return TEMPLATE_INVENTORY_ERROR;
        }
        return nativeTemplateInventoryJson(mNativePtr, destination);
    }

    public TemplateInventoryResult readTemplateInventorySync() {
        if (mUnloaded) {
            return TemplateInventoryResult.failure(TEMPLATE_INVENTORY_ERROR);
        }
        // Each transport method re-checks mUnloaded through the getters, so an unload between
        // steps turns the next step into -1 and the whole read into a failure.
        return readTemplateInventory(new TemplateInventoryTransport() {
            @Override
            public int abiVersion() {
                return templateInventoryAbiVersion();
            }

            @Override
            public int jsonLength() {
                return templateInventoryJsonLength();
            }

            @Override
            public int copyJson(byte[] destination) {
                return copyTemplateInventoryJson(destination);
            }
        });
    }

    /**
     * Only the native entry point differs between this and callVoidSync; both return nothing and
     * do nothing once unloaded.
     */
    public void callVoid(String functionName, Object... args) {
        if (mUnloaded) {
            return;
        }
        nativePostCallVoid(mNativePtr, functionName, args);
    }

    public void callVoidSync(String functionName, Object... args) {
        if (mUnloaded) {
            return;
        }
        nativePostCallVoidSync(mNativePtr, functionName, args);
    }

    /**
     * Example: when the module is unloaded, or the runtime queue refuses the task, the callback
     * receives 0 on the main thread. Otherwise the task re-checks the flag, runs the export, and
     * routes the result through a second queued task that posts it to the main thread. A genuine
     * result of 0 cannot be told apart from these fallbacks.
     */
    public void callInt(String functionName, IntCallback callback, Object... args) {
        if (mUnloaded) {
            postIntResult(callback, 0);
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        boolean queued = runtime.runOnRuntimeQueue(() -> {
            if (mUnloaded) {
                postIntResult(callback, 0);
                return;
            }
            int result;
            try {
                result = nativePostCallIntSync(mNativePtr, functionName, args);
            } catch (RuntimeException | Error e) {
                postIntResult(callback, 0);
                throw e;
            }
            // With a null callback the result is dropped after the call, and the second queued
            // task is skipped.
            if (callback == null) {
                return;
            }
            boolean replied = runtime.runOnRuntimeQueue(() -> postIntResult(callback, result));
            // If the second enqueue is refused, the result is posted directly, so a successful
            // call still reaches the callback.
            if (!replied) {
                postIntResult(callback, result);
            }
        });
        if (!queued) {
            postIntResult(callback, 0);
        }
    }

    public int callIntSync(String functionName, Object... args) {
        // Returning 0 when unloaded matches the fallback value used by callInt.
        if (mUnloaded) {
            return 0;
        }
        return nativePostCallIntSync(mNativePtr, functionName, args);
    }

    private void postIntResult(IntCallback callback, int result) {
        // A null callback is ignored. Otherwise the callback always runs later on the main looper,
        // never inline on the calling thread.
        if (callback != null) {
            mMainHandler.post(() -> callback.onResult(result));
        }
    }
}
