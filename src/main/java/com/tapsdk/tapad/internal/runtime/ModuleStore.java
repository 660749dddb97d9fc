package com.tapsdk.tapad.internal.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loaded modules by name. Every method locks the store, so the runtime queue thread and callers
 * see one consistent map.
 */
final class ModuleStore {
    private final Map<String, WasmModule> modules = new HashMap<>();

    synchronized WasmModule get(String name) {
        return modules.get(name);
    }

    synchronized void put(String name, WasmModule module) {
        modules.put(name, module);
    }

    synchronized WasmModule remove(String name) {
        return modules.remove(name);
    }

    /** Marks every module unloaded before dropping it, so holders stop calling into it. */
    void invalidateAllAndClear() {
        List<WasmModule> all;
        synchronized (this) {
            all = new ArrayList<>(modules.values());
            modules.clear();
        }
        for (WasmModule module : all) {
            module.markUnloaded();
        }
    }
}
