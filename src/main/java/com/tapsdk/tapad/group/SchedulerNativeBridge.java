package com.tapsdk.tapad.group;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Java side of the native load scheduler. The core owns the plan and answers every start and
 * load fact with a trace of commands, which the request's SchedulerMechanicalAdapterExecutor runs.
 * Traces run on the runtime queue, one at a time. Wakes are kept on the uptime clock. A scheduler
 * id of 0 means none; native failures read as 0, null or false.
 */
final class SchedulerNativeBridge {
    private static final Handler WAKES = new Handler(Looper.getMainLooper());
    private static final Map<Long, SchedulerMechanicalAdapterExecutor> EXECUTORS = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLE_EPOCH = new AtomicInteger();

    private SchedulerNativeBridge() {
    }

    private static native long nativeBegin(byte[] schedulerPlan);

    private static native byte[] nativeStart(long schedulerId);

    private static native byte[] nativeAcceptLoadFact(long schedulerId, long attemptId, int routeKey,
                                                      int outcome, byte[] candidateIngress);

    private static native int nativeClaimExecution(long schedulerId, byte[] trace);

    private static native boolean nativeSettleExecution(long schedulerId, byte[] trace, int completedCount,
                                                        boolean success);

    private static native void nativeClose(long schedulerId);

    static long begin(byte[] schedulerPlan) {
        if (schedulerPlan == null || schedulerPlan.length == 0) {
            return 0L;
        }
        try {
            return nativeBegin(schedulerPlan);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** Runs the first trace; the executor reports any failure to the terminal actions itself. */
    static boolean start(long schedulerId, List<? extends SchedulerMechanicalAdapterExecutor.Route> routes,
                         SchedulerMechanicalAdapterExecutor.TerminalActions actions) {
        SchedulerMechanicalAdapterExecutor executor =
                new SchedulerMechanicalAdapterExecutor(schedulerId, routes, actions);
        if (!executor.isValid()) {
            return false;
        }
        EXECUTORS.put(schedulerId, executor);
        byte[] trace;
        try {
            trace = nativeStart(schedulerId);
        } catch (Throwable ignored) {
            trace = null;
        }
        return trace != null && executor.execute(trace);
    }

    /**
     * Hands an attempt's outcome (1 fill, 2 no fill, 3 failed, 4 timed out) and its candidates to
     * the scheduler. Always queued, so a fact raised while a trace runs waits for that trace.
     * Candidates nobody takes are destroyed.
     */
    static void acceptOwnedLoadFact(long schedulerId, long attemptId, int routeKey, int outcome,
                                    List<DirichletAd> candidates, byte[] pricingIngress) {
        Runnable task = () -> {
            SchedulerMechanicalAdapterExecutor executor = EXECUTORS.get(schedulerId);
            if (executor == null || !executor.isValid()) {
                destroy(candidates);
                return;
            }
            byte[] ingress = new byte[0];
            if (candidates != null && !candidates.isEmpty()) {
                ingress = executor.registerCandidates(HANDLE_EPOCH.incrementAndGet(), candidates, pricingIngress);
                if (ingress == null) {
                    destroy(candidates);
                    executor.fail("candidate_register_failed");
                    return;
                }
            }
            byte[] trace;
            try {
                trace = nativeAcceptLoadFact(schedulerId, attemptId, routeKey, outcome, ingress);
            } catch (Throwable ignored) {
                trace = null;
            }
            if (trace == null) {
                executor.fail("load_fact_rejected");
            } else {
                executor.execute(trace);
            }
        };
        if (!DirichletRuntime.getInstance().runOnRuntimeQueue(task)) {
            destroy(candidates);
        }
    }

    static int claimExecution(long schedulerId, byte[] trace) {
        return nativeClaimExecution(schedulerId, trace);
    }

    static boolean settleExecution(long schedulerId, byte[] trace, int completedCount, boolean success) {
        return nativeSettleExecution(schedulerId, trace, completedCount, success);
    }

    /** Ends the request's scheduler; candidates still held by its executor are destroyed. */
    static void close(long schedulerId) {
        SchedulerMechanicalAdapterExecutor executor = EXECUTORS.remove(schedulerId);
        if (executor != null) {
            executor.closeCandidates();
        }
        try {
            nativeClose(schedulerId);
        } catch (Throwable ignored) {
        }
    }

    /** Runs task at the uptime deadline; the returned token withdraws it. Null when nothing is set. */
    static Runnable scheduleWakeAt(long uptimeMillis, Runnable task) {
        if (task == null || uptimeMillis <= 0L) {
            return null;
        }
        Runnable token = task::run;
        return WAKES.postAtTime(token, uptimeMillis) ? token : null;
    }

    static void cancelWake(Runnable token) {
        if (token != null) {
            WAKES.removeCallbacks(token);
        }
    }

    private static void destroy(List<DirichletAd> candidates) {
        if (candidates == null) {
            return;
        }
        for (DirichletAd candidate : candidates) {
            try {
                if (candidate != null) {
                    candidate.destroy();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
