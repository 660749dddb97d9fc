/*
 * Caches one privacy-gated value, refreshing it at most once per interval and only while
 * permission holds. read checks permission, claims a ticket from begin, runs the probe and stores
 * the outcome through complete. invalidate drops the value and any in-flight ticket whenever
 * permission is missing.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.SystemClock;

public final class PrivacyFactCache<T> {

    public interface Clock {
        long now();
    }

    public interface Permission {
        boolean allowed();
    }

    public interface Probe<T> {
        T read();
    }

    private final Clock clock;
    private long lastAttempt = Long.MIN_VALUE;
    private long running;
    private long sequence;
    private T value;

    public PrivacyFactCache() {
        this(SystemClock::elapsedRealtime);
    }

    public PrivacyFactCache(Clock clock) {
        this.clock = clock;
    }

    /**
     * Returns a new ticket, or 0 when a refresh is already running or the last attempt was too
     * recent. With a last attempt at 1000 and an interval of 500, now 1300 gives 0 and now 1600
     * proceeds. A clock that moved backwards allows a new attempt.
     */
    public synchronized long begin(long minimumIntervalMs) {
        long now = clock.now();
        if (running != 0L) return 0L;
        if (lastAttempt != Long.MIN_VALUE) {
            if (now >= lastAttempt && now - lastAttempt < minimumIntervalMs) return 0L;
        }
        lastAttempt = now;
        running = ++sequence;
        return running;
    }

    public synchronized void complete(long ticket, T snapshot) {
        if (ticket == 0L || ticket != running) return;
        value = snapshot;
        running = 0L;
    }

    /**
     * Bumping sequence makes the next ticket differ from any ticket a running probe still holds,
     * and that probe's complete call is ignored.
     */
    public synchronized void invalidate() {
        value = null;
        running = 0L;
        sequence += 1L;
    }

    public T read(
            Permission permission,
            long minimumIntervalMs,
            Probe<T> probe) {
        if (!permission.allowed()) {
            invalidate();
            return null;
        }
        long ticket = begin(minimumIntervalMs);
        if (ticket != 0L) {
            T snapshot = null;
            try {
                if (permission.allowed()) snapshot = probe.read();
            } catch (Exception ignored) {
                // A failed probe clears the cached value.
            } finally {
                complete(ticket, permission.allowed() ? snapshot : null);
            }
        }
        if (!permission.allowed()) {
            invalidate();
            return null;
        }
        return value();
    }

    public synchronized T value() {
        return value;
    }
}
