package com.tapsdk.tapad.internal;

/** Tells a load failure before the ad load was dispatched to the core from one after it. */
public final class WasmAdnLoadAttempt {
    public enum FailureTiming {
        BEFORE_AD_LOAD,
        AFTER_AD_LOAD,
        ALREADY_FAILED
    }

    private boolean dispatched;
    private boolean failed;

    /** False once the attempt failed or was already dispatched. */
    public synchronized boolean tryMarkAdLoadDispatched() {
        if (failed || dispatched) {
            return false;
        }
        dispatched = true;
        return true;
    }

    public synchronized FailureTiming markFailed() {
        if (failed) {
            return FailureTiming.ALREADY_FAILED;
        }
        failed = true;
        return dispatched ? FailureTiming.AFTER_AD_LOAD : FailureTiming.BEFORE_AD_LOAD;
    }
}
