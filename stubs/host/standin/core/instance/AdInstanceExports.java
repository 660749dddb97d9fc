/*
 * Part of the stand-in for the ad SDK's native core (see ShadowWasmModule): the core's ad-instance
 * exports (ad_*, user_action_*), called through WasmModule's post-call natives, and its fallback
 * display snapshot.
 */
package standin.core.instance;

import com.tapsdk.tapad.internal.runtime.WasmModule;

public final class AdInstanceExports {
    private AdInstanceExports() {
    }

    /** Whether the core exports this ad-instance function. */
    public static boolean has(String functionName) {
        return false;
    }

    /** An asynchronous call (nativePostCallVoid). */
    public static void post(WasmModule module, String functionName, Object[] args) {
    }

    /** A synchronous call without a result (nativePostCallVoidSync). */
    public static void postSync(WasmModule module, String functionName, Object[] args) {
    }

    /** A synchronous call with an int result (nativePostCallIntSync). */
    public static int postIntSync(WasmModule module, String functionName, Object[] args) {
        return -1;
    }

    /** nativeFallbackDisplaySnapshot: writes the spec into output, returns its length or an error. */
    public static int fallbackDisplaySnapshot(WasmModule module, int viewportWidth, int viewportHeight, byte[] output) {
        return -1;
    }
}
