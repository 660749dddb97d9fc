package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stable, bounded executors for TapAd background work.
 * <p>
 * Keep these pools deliberately small and named.
 */
public final class AsyncExecutor {
    private AsyncExecutor() {
    }

    /**
     * Sizes are computed once at class load. Example: 8 CPUs give 4 core threads, 8 max and a
     * queue of 32; 2 CPUs give 2, 4 and 16.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final int IO_CORE_THREADS = clamp(CPU_COUNT / 2, 2, 4);

    private static final int IO_MAX_THREADS = clamp(CPU_COUNT, 4, 8);

    private static final int IO_QUEUE_CAPACITY = clamp(CPU_COUNT * 4, 16, 32);

    private static final ThreadPoolExecutor IO_EXECUTOR =
            newBoundedExecutor(IO_CORE_THREADS, IO_MAX_THREADS, IO_QUEUE_CAPACITY, "TapAd-IO");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Run a callable on the TapAd bounded IO executor and optionally deliver its
     * result or error on the main thread. Rejections are translated to an error callback.
     */
    public static <T> void executeIO(final Callable<T> task, final ResultCallback<T> callback) {
        // When called on the main thread, onError runs before this method returns.
        if (task == null) {
            if (callback != null) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new IllegalArgumentException("IO task is null"));
                    }
                });
            }
            return;
        }
        // Only an Exception from the task reaches onError. An Error escapes to the worker's
        // uncaught handler.
        boolean accepted = tryExecuteIO(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.call();
                    if (callback != null) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        });
        // tryExecute has already reported the rejection; here the caller also gets onError.
        if (!accepted && callback != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new RejectedExecutionException("TapAd IO executor is saturated"));
                }
            });
        }
    }

    /** Callback contract for {@link #executeIO(Callable, ResultCallback)}. */
    public interface ResultCallback<T> {
        /** Invoked on the main thread after a successful task execution. */
        void onSuccess(T result);

        /** Invoked on the main thread when task execution throws or is rejected. */
        void onError(Exception e);
    }

    /**
     * Creates a stable worker pool whose idle threads expire and whose queue cannot
     * grow without a bound.
     */
    public static ThreadPoolExecutor newBoundedExecutor(int coreThreads,
                                                        int maxThreads,
                                                        int queueCapacity,
                                                        String threadNamePrefix) {
        // Threads above the core count are created only when the queue already holds queueCapacity
        // tasks. When threads and queue are both full, AbortPolicy throws. Only threads above the
        // core count expire after 60 s idle, because core timeout is not enabled.
        return new ThreadPoolExecutor(
                coreThreads,
                maxThreads,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueCapacity),
                threadFactory(threadNamePrefix),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private static ThreadFactory threadFactory(final String prefix) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Every thread in a pool gets the same name, the prefix itself.
                Thread thread = new Thread(r, prefix);
                thread.setDaemon(false);
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        reportThreadPoolException(e, t.getName());
                    }
                });
                return thread;
            }
        };
    }

    private static void reportThreadPoolException(Throwable throwable, String threadName) {
        HashMap<String, Object> event = new HashMap<>();
        // getMessage may return null; String.valueOf turns that into "null".
        event.put("error_msg", String.valueOf(throwable.getMessage()));
        event.put("error_stack_trace", Arrays.toString(throwable.getStackTrace()));
        event.put("thread_name", threadName == null ? "" : threadName);

        CoreMediationTelemetryBridge.reportFact(62, event);
    }

    /** Run immediately on the main thread or post the task to the main handler. */
    public static void runOnMain(Runnable task) {
        // On the main thread the task runs synchronously, before the caller returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /** Try to queue a runnable without throwing if the bounded pool is saturated. */
    public static boolean tryExecute(ThreadPoolExecutor executor, Runnable task) {
        if (task == null) {
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            reportThreadPoolException(e, Thread.currentThread().getName());
            return false;
        }
    }

    /** Try to queue a task on the TapAd bounded IO executor. */
    public static boolean tryExecuteIO(Runnable task) {
        return tryExecute(IO_EXECUTOR, task);
    }

}
