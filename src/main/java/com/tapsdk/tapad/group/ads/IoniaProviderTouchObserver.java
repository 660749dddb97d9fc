/*
 * One shared instance keeps a window-callback hook per owner, compared by identity. begin wraps
 * the current activity's window callback in a dynamic proxy that passes each touch to the owner's
 * tracker before forwarding the call; end drops the hook and restores the original callback if the
 * proxy is still installed. Both are synchronized on the instance.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Window;

import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * While a provider shows its own fullscreen screen, feeds that window's touches to the owner's
 * Ionia window. begin hooks the current activity's window callback; end puts the original back.
 */
final class IoniaProviderTouchObserver {
    private static final IoniaProviderTouchObserver INSTANCE = new IoniaProviderTouchObserver();

    /**
     * IdentityHashMap keys by reference, so equal but distinct owners get separate hooks.
     */
    private final Map<Object, Hook> hooks = new IdentityHashMap<>();

    static IoniaProviderTouchObserver get() {
        return INSTANCE;
    }

    synchronized void begin(Object owner, IoniaAdWindowTracker tracker) {
        Activity activity = AndroidLifecycleHost.getInstance().getCurrentActivity();
        // Skips a null owner or tracker, an owner already hooked, or no current activity, and
        // records no hook.
        if (owner == null || tracker == null || hooks.containsKey(owner) || activity == null) {
            return;
        }
        Window window = activity.getWindow();
        Window.Callback original = window.getCallback();
        if (original == null) {
            return;
        }
        Window.Callback proxy = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                (self, method, args) -> {
                    // The tracker sees the touch before the original handles it; every other
                    // method passes straight through.
                    if ("dispatchTouchEvent".equals(method.getName()) && args[0] instanceof MotionEvent) {
                        tracker.onTouchEvent((MotionEvent) args[0]);
                    }
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        // Reflection wraps the original's exceptions; rethrowing the cause lets
                        // callers see the exception itself.
                        throw e.getCause();
                    }
                });
        window.setCallback(proxy);
        hooks.put(owner, new Hook(window, original, proxy));
    }

    synchronized void end(Object owner) {
        Hook hook = hooks.remove(owner);
        // A callback someone set after begin is left in place; the hook entry is dropped either
        // way.
        if (hook != null && hook.window.getCallback() == hook.proxy) {
            hook.window.setCallback(hook.original);
        }
    }

    private static final class Hook {
        final Window window;
        final Window.Callback original;
        final Window.Callback proxy;

        Hook(Window window, Window.Callback original, Window.Callback proxy) {
            this.window = window;
            this.original = original;
            this.proxy = proxy;
        }
    }
}
