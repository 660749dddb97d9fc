/*
 * Stand-in for the ad SDK's native core (the natives of WasmModule): the "core" module's exports.
 * The ad-instance exports (ad_*, user_action_*) and the fallback display snapshot are
 * standin.core.instance.AdInstanceExports; the mediation control exports, the mediation protocol
 * and pool buffers and the core-state calls are MediationCore. A buffer call writes the core's
 * JSON answer into the output and returns its length, or a negative status.
 */
package standin.core;

import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.core.instance.AdInstanceExports;

@Implements(value = WasmModule.class, isInAndroidSdk = false)
public class ShadowWasmModule {
    @RealObject
    private WasmModule real;

    private static boolean instanceExport(String name) {
        return name != null && (name.startsWith("ad_") || name.startsWith("user_action"));
    }

    @Implementation
    protected boolean nativeHasFunction(long modulePtr, String name) {
        return instanceExport(name) ? AdInstanceExports.has(name) : MediationCore.exports(name);
    }

    @Implementation
    protected void nativePostCallVoid(long modulePtr, String name, Object[] args) {
        if (instanceExport(name)) {
            AdInstanceExports.post(real, name, args);
        }
    }

    @Implementation
    protected void nativePostCallVoidSync(long modulePtr, String name, Object[] args) {
        if (instanceExport(name)) {
            AdInstanceExports.postSync(real, name, args);
        }
    }

    @Implementation
    protected int nativePostCallIntSync(long modulePtr, String name, Object[] args) {
        return instanceExport(name) ? AdInstanceExports.postIntSync(real, name, args) : MediationCore.call(name, args);
    }

    @Implementation
    protected int nativeFallbackDisplaySnapshot(long modulePtr, int width, int height, byte[] output) {
        return AdInstanceExports.fallbackDisplaySnapshot(real, width, height, output);
    }

    @Implementation
    protected int nativeMediationProtocol(long modulePtr, int operation, byte[] input, byte[] output) {
        return MediationCore.answer(MediationCore.protocol(operation, MediationCore.json(input)), output);
    }

    @Implementation
    protected int nativeMediationPool(long modulePtr, int operation, byte[] input, byte[] output) {
        return MediationCore.answer(AutoPools.transform(operation, MediationCore.json(input)), output);
    }

    @Implementation
    protected int nativeCoreState(long modulePtr, int operation, byte[] input, byte[] output) {
        return MediationCore.answer(MediationCore.coreState(operation, MediationCore.json(input)), output);
    }
}
