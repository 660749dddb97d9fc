/*
 * Runs the core's publisher install step at most once per loaded module. ensurePublisherInstalled
 * builds a JSON input from the app's package name and the publisher settings snapshot, calls the
 * core's state op synchronously, and hands the answer's platform_state to AdnPlatformStateStore.
 * The method is synchronized, so two callers cannot install the same module twice. A failed call,
 * an error result or a throw returns false and leaves the module unmarked, so the next call tries
 * again.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Installs the publisher into a core module once, before its first own-network ad: the core gets
 * the app's package and the publisher settings, and answers with the ADN platform state, which is
 * kept in AdnPlatformStateStore. Runs on the runtime queue.
 */
public final class AdnRuntimeBootstrap {
    private static final int OP_INSTALL_ADN_PUBLISHER = 17;
    private static final AdnRuntimeBootstrap INSTANCE = new AdnRuntimeBootstrap();

    /**
     * Weak keys let a module that is no longer referenced drop out, so a newly loaded module goes
     * through the install again.
     */
    private final Map<WasmModule, Boolean> installed = new WeakHashMap<>();

    private AdnRuntimeBootstrap() {
    }

    public static AdnRuntimeBootstrap getInstance() {
        return INSTANCE;
    }

    public synchronized boolean ensurePublisherInstalled(Context context, DirichletRuntime runtime, WasmModule module) {
        if (context == null || runtime == null || module == null || module.isUnloaded()) {
            return false;
        }
        if (installed.containsKey(module)) {
            return true;
        }
        try {
            String settings = DirichletRuntime.publisherSettingsSnapshot();
            JSONObject input = new JSONObject()
                    .put("schema_version", 1)
                    .put("package_name", context.getPackageName())
                    .put("publisher_settings", settings == null ? "" : settings);
            WasmModule.CoreStateResult result = module.callCoreStateSync(OP_INSTALL_ADN_PUBLISHER,
                    input.toString().getBytes(StandardCharsets.UTF_8));
            if (!result.isSuccess()) {
                return false;
            }
            JSONObject output = new JSONObject(new String(result.output, StandardCharsets.UTF_8));
            AdnPlatformStateStore store = AdnPlatformStateStore.get();
            // init comes before save because save writes to SharedPreferences only once prefs is
            // set; a missing platform_state gives null, which leaves the stored state as it was.
            store.init(context);
            store.save(output.optJSONObject("platform_state"));
        } catch (Throwable e) {
            return false;
        }
        installed.put(module, Boolean.TRUE);
        return true;
    }
}
