/*
 * Keeps one process-wide map from a video handle to at most one core callback id per event type,
 * with every method synchronized on the single instance. Registering the same handle and type
 * again replaces the id. get returns null when either the handle or the type has nothing
 * registered. unregisterAll drops every type for a handle at once.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Core callback ids registered per video handle and event type.
 */
public final class CallbackRegistry {
    public enum CallbackType {
        VIDEO_PROGRESS, VIDEO_COMPLETE, VIDEO_ERROR, VIDEO_READY, VIDEO_FIRST_FRAME, VIDEO_SIZE_CHANGED
    }

    private static final CallbackRegistry INSTANCE = new CallbackRegistry();
    /**
     * The inner EnumMap for a handle is created on that handle's first register and removed whole
     * by unregisterAll.
     */
    private final Map<Integer, EnumMap<CallbackType, Integer>> byHandle = new HashMap<>();

    private CallbackRegistry() {
    }

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized Integer get(int handle, CallbackType type) {
        EnumMap<CallbackType, Integer> callbacks = byHandle.get(handle);
        return callbacks == null ? null : callbacks.get(type);
    }

    public synchronized void register(int handle, CallbackType type, int callbackId) {
        EnumMap<CallbackType, Integer> callbacks = byHandle.get(handle);
        if (callbacks == null) {
            callbacks = new EnumMap<>(CallbackType.class);
            byHandle.put(handle, callbacks);
        }
        callbacks.put(type, callbackId);
    }

    public synchronized void unregisterAll(int handle) {
        byHandle.remove(handle);
    }
}
