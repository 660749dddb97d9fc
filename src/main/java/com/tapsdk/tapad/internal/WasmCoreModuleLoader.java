/*
 * Adapts the runtime's bundled-module load to this file's own Callback: load asks DirichletRuntime
 * for the module named core at core/module.wasm and forwards success or error to the callback
 * unchanged. Both the own-network path and the auction path come through here.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/** Loads the shared "core" module, which serves both the own-network ads and the auction. */
public final class WasmCoreModuleLoader {
    private WasmCoreModuleLoader() {
    }

    public interface Callback {
        void onLoaded(WasmModule module);

        void onError(Exception e);
    }

    public static void load(DirichletRuntime runtime, Callback callback) {
        runtime.loadModuleFromBundle("core", "core/module.wasm", "core",
                new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        callback.onLoaded(module);
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * There is no separate auction module; this only delegates to load.
     */
    public static void loadAuction(DirichletRuntime runtime, Callback callback) {
        load(runtime, callback);
    }
}
