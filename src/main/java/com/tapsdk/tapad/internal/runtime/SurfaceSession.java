package com.tapsdk.tapad.internal.runtime;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One surface the core renders into: who owns it, how it is rendered, the renderer attached to it
 * and the handlers (activity or inline host) that receive its callbacks.
 */
public final class SurfaceSession {

    /** A host that shows a surface: an ad activity or an inline controller. */
    public interface CallbackHandler {
        boolean isSurfaceGone();

        void finishSurface();

        void onSurfaceCallback(String callbackName, String dataJson);
    }

    private final int surfaceId;
    private final int instanceId;
    private final WasmModule module;
    private final Object adImpl;
    private final String wasmFunction;
    private final BaseAdActivity.AdActivityConfig config;
    private final AdCallbackListener callbackListener;
    private final CopyOnWriteArrayList<CallbackHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile ViewRenderer renderer;
    private volatile boolean alive = true;
    private volatile byte[] fallbackDisplaySpec;

    public SurfaceSession(int surfaceId, int instanceId, WasmModule module, Object adImpl, String wasmFunction,
                          BaseAdActivity.AdActivityConfig config, AdCallbackListener callbackListener) {
        this.surfaceId = surfaceId;
        this.instanceId = instanceId;
        this.module = module;
        this.adImpl = adImpl;
        this.wasmFunction = wasmFunction;
        this.config = config;
        this.callbackListener = callbackListener;
    }

    public int surfaceId() {
        return surfaceId;
    }

    public int instanceId() {
        return instanceId;
    }

    public WasmModule module() {
        return module;
    }

    public Object adImpl() {
        return adImpl;
    }

    public String wasmFunction() {
        return wasmFunction;
    }

    public BaseAdActivity.AdActivityConfig config() {
        return config;
    }

    public AdCallbackListener callbackListener() {
        return callbackListener;
    }

    public ViewRenderer renderer() {
        return renderer;
    }

    public boolean isAlive() {
        return alive;
    }

    synchronized void attachRenderer(ViewRenderer renderer) {
        this.renderer = renderer;
    }

    /** Only the renderer currently attached can detach itself. */
    synchronized boolean detachRenderer(ViewRenderer renderer) {
        if (renderer == null || this.renderer != renderer) {
            return false;
        }
        this.renderer = null;
        return true;
    }

    void markDestroyed() {
        alive = false;
        handlers.clear();
    }

    void registerHandler(CallbackHandler handler) {
        if (handler != null) {
            handlers.addIfAbsent(handler);
        }
    }

    void unregisterHandler(CallbackHandler handler) {
        handlers.remove(handler);
    }

    /** Asks every host still showing this surface to close it. */
    void finishHandlers() {
        for (CallbackHandler handler : handlers) {
            if (!handler.isSurfaceGone()) {
                handler.finishSurface();
            }
        }
    }

    /** Hosts get the callback first, then the ad's own listener. */
    void dispatchCallback(String name, String data) {
        for (CallbackHandler handler : handlers) {
            if (!handler.isSurfaceGone()) {
                handler.onSurfaceCallback(name, data);
            }
        }
        AdCallbackListener listener = callbackListener;
        if (listener != null) {
            listener.onCallback(name, data);
        }
    }

    /** Keeps the core's fallback display spec for this screen, taken while the core is healthy. */
    void refreshFallbackDisplaySpecFromCore() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float density = metrics.density > 0f ? metrics.density : 1f;
        WasmModule.FallbackDisplaySnapshotResult result = module.snapshotFallbackDisplaySpec(
                Math.round(metrics.widthPixels / density), Math.round(metrics.heightPixels / density));
        if (result.isSuccess()) {
            fallbackDisplaySpec = result.output;
        }
    }

    public byte[] fallbackDisplaySpecCopy() {
        byte[] spec = fallbackDisplaySpec;
        return spec == null ? null : Arrays.copyOf(spec, spec.length);
    }
}
