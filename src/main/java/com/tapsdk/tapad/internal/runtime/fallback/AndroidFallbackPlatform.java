/*
 * Main-looper implementations of the presentation controller's dispatcher, scheduler and clock.
 * Each factory call creates its own Handler on the main looper.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Main-thread Android fallback platform objects.
 */
public final class AndroidFallbackPlatform {
    private AndroidFallbackPlatform() {
    }

    /**
     * Runs the task inline when already on the main thread and otherwise posts it. A failed post
     * becomes an IllegalStateException.
     */
    public static FallbackPresentationController.MainDispatcher mainDispatcher() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return task -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
                return;
            }
            if (!handler.post(task)) {
                throw new IllegalStateException("fallback main dispatcher is unavailable");
            }
        };
    }

    /**
     * Rejects negative delays. The returned handle removes the same task from the handler, so
     * cancelling after the task has run does nothing.
     */
    public static FallbackPresentationController.Scheduler mainScheduler() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return (task, delayMillis) -> {
            if (delayMillis < 0 || !handler.postDelayed(task, delayMillis)) {
                throw new IllegalStateException("fallback watchdog cannot be armed");
            }
            return () -> handler.removeCallbacks(task);
        };
    }

    /**
     * Returns wall-clock time, and elapsedRealtime, which keeps counting through deep sleep and
     * ignores wall-clock changes.
     */
    public static FallbackPresentationController.Clock systemClock() {
        return new FallbackPresentationController.Clock() {
            @Override
            public long currentTimeMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public long elapsedRealtimeMillis() {
                return SystemClock.elapsedRealtime();
            }
        };
    }
}
