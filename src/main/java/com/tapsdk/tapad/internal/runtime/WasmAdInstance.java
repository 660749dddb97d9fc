package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

/**
 * One ad instance inside the core. The core hands out the id; the runtime keeps the only strong
 * reference (retainInstance) until dispose, so callers hold it through the returned WeakReference.
 */
public final class WasmAdInstance {
    static final String EXPORT_CREATE = "ad_create_instance";
    static final String EXPORT_DESTROY = "ad_destroy_instance";

    private final int instanceId;
    private final WasmModule module;
    private final DirichletRuntime.NativeCallback callback;
    private volatile boolean disposed;

    private WasmAdInstance(int instanceId, WasmModule module, DirichletRuntime.NativeCallback callback) {
        this.instanceId = instanceId;
        this.module = module;
        this.callback = callback;
    }

    /** The reference is empty when the module is gone or the core refuses an instance (id <= 0). */
    public static WeakReference<WasmAdInstance> create(WasmModule module, DirichletRuntime.NativeCallback callback) {
        if (module == null || module.isUnloaded()) {
            return new WeakReference<>(null);
        }
        int id;
        try {
            id = module.callIntSync(EXPORT_CREATE);
        } catch (Throwable error) {
            return new WeakReference<>(null);
        }
        if (id <= 0) {
            return new WeakReference<>(null);
        }
        WasmAdInstance instance = new WasmAdInstance(id, module, callback);
        DirichletRuntime.getInstance().retainInstance(instance);
        return new WeakReference<>(instance);
    }

    public int instanceId() {
        return instanceId;
    }

    public WasmModule module() {
        return module;
    }

    public DirichletRuntime.NativeCallback callback() {
        return callback;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Idempotent: releases the instance's callback and surfaces, then tells the core. */
    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        DirichletRuntime.getInstance().releaseInstance(instanceId);
        try {
            module.callVoid(EXPORT_DESTROY, instanceId);
        } catch (Throwable ignored) {
            // The core may already be gone; the host side is released above.
        }
    }
}
