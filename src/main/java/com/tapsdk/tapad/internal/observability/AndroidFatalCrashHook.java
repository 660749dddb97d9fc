/*
 * Puts a recorder in front of the default uncaught-exception handler. install wraps whatever
 * default handler exists when it first runs and sets the wrapper as the new default, once per
 * class load, under a lock. Later install calls do nothing, even with a different recorder. The
 * wrapper records the throwable unless it is an OutOfMemoryError, swallows any recorder failure,
 * and then delegates to the previous handler. A thread-local marker makes a re-entrant call on the
 * same thread return immediately.
 */
package com.tapsdk.tapad.internal.observability;

final class AndroidFatalCrashHook {

    private static final String TAG = "AndroidFatalCrashHook";
    private static final Object INSTALL_LOCK = new Object();
    /**
     * Per-thread marker that is set while the wrapper handles an exception; it detects re-entry on
     * that thread.
     */
    private static final ThreadLocal<Boolean> HANDLING_EXCEPTION = new ThreadLocal<>();

    private static volatile boolean installed = false;

    public interface ThrowableRecorder {
        void record(Throwable throwable);
    }

    private AndroidFatalCrashHook() {
    }

    public static void install(ThrowableRecorder recorder) {
        if (recorder == null) return;
        synchronized (INSTALL_LOCK) {
            if (installed) return;
            // Captures the handler current at install time; any handler set later by other code
            // replaces this wrapper.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.UncaughtExceptionHandler captureHandler = createUncaughtHandler(previous, recorder);
            Thread.setDefaultUncaughtExceptionHandler(captureHandler);
            installed = true;
        }
    }

    public static Thread.UncaughtExceptionHandler createUncaughtHandler(
        Thread.UncaughtExceptionHandler previousHandler,
        ThrowableRecorder recorder
    ) {
        return (thread, throwable) -> {
            // On re-entry the wrapper returns without recording or delegating, so a handler chain
            // that calls back in cannot loop.
            if (Boolean.TRUE.equals(HANDLING_EXCEPTION.get())) {
                return;
            }
            HANDLING_EXCEPTION.set(Boolean.TRUE);
            try {
                // An OutOfMemoryError is passed to the previous handler without being recorded.
                if (!(throwable instanceof OutOfMemoryError) && recorder != null) {
                    recorder.record(throwable);
                }
            } catch (Throwable ignored) {
                // A failing recorder must not stop the previous handler.
            } finally {
                try {
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                } finally {
                    // Sits in a nested finally, so the marker is cleared even when the previous
                    // handler throws.
                    HANDLING_EXCEPTION.remove();
                }
            }
        };
    }
}
