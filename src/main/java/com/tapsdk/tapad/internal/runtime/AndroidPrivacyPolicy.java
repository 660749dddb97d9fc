/*
 * Gates each kind of device-signal collection behind two checks: a server-supplied collection
 * policy held in one atomic state, and the answers of the embedder's TapAdCustomController. Policy
 * JSON goes through updatePolicy, which swaps in a new PolicyState by compare-and-set and then
 * runs the registered listeners. Once a mediation policy is applied, later ADN policies no longer
 * replace it. configure swaps the controller, bumps the OAID generation counter when the instance
 * changes, and also runs the listeners. allowsOaidResult then rejects OAID values that were
 * captured under an older generation.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.TapAdCustomController;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class AndroidPrivacyPolicy {
    public static final class CollectionPolicy {
        /**
         * Built from a null policy, so every flag is true and the interval is 60000 ms.
         */
        static final CollectionPolicy DEFAULT = new CollectionPolicy(null);
        final boolean bssid;
        final boolean ssid;
        final boolean installedApps;
        final boolean sensor;
        final boolean location;
        final boolean androidId;
        final boolean oaid;
        final long intervalMs;

        public CollectionPolicy(JSONObject policy) {
            bssid = enabled(policy, "collect_bssid");
            ssid = enabled(policy, "collect_ssid");
            installedApps = enabled(policy, "collect_installed_apps");
            sensor = enabled(policy, "collect_sensor");
            location = enabled(policy, "collect_location");
            androidId = enabled(policy, "collect_android_id");
            oaid = enabled(policy, "collect_oaid");
            Object raw = policy == null ? null : policy.opt("collection_interval_ms");
            // Only Integer or Long values count. A Double such as 1500.0, a string or a missing
            // key gives 0, and any non-positive value falls back to 60000 ms.
            long value = raw instanceof Integer || raw instanceof Long ? ((Number) raw).longValue() : 0L;
            intervalMs = value > 0L ? value : 60_000L;
        }

        private static boolean enabled(JSONObject policy, String field) {
            // A field enables collection when the policy is null, the key is absent, or its value
            // is exactly Boolean.TRUE. A present key holding false, the string "true" or JSON null
            // disables it.
            return policy == null || !policy.has(field) || Boolean.TRUE.equals(policy.opt(field));
        }

        /**
         * other must be non-null. updatePolicy uses this to skip swaps and listener runs that
         * would change nothing.
         */
        public boolean sameAs(CollectionPolicy other) {
            return bssid == other.bssid
                && ssid == other.ssid
                && installedApps == other.installedApps
                && sensor == other.sensor
                && location == other.location
                && androidId == other.androidId
                && oaid == other.oaid
                && intervalMs == other.intervalMs;
        }
    }

    public static final class PolicyState {
        final boolean mediation;
        final CollectionPolicy collection;

        public PolicyState(boolean mediation, CollectionPolicy collection) {
            this.mediation = mediation;
            this.collection = collection;
        }
    }

    /**
     * Each gate reads this once into a local, so the null check and the controller calls use the
     * same instance even if configure runs concurrently.
     */
    private static volatile TapAdCustomController controller;
    private static final AtomicReference<PolicyState> state =
        new AtomicReference<>(new PolicyState(false, CollectionPolicy.DEFAULT));
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Incremented when the controller instance changes or the policy's oaid flag flips; callers
     * capture it and later check it with allowsOaidResult.
     */
    private static final AtomicLong oaidGeneration = new AtomicLong();

    private AndroidPrivacyPolicy() {
    }

    public static void addListener(Runnable listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public static boolean allowsAndroidId() {
        TapAdCustomController current = controller;
        try {
            // Any throwable from the controller, including the consent call itself, makes the
            // answer false.
            return allowsAndroidId(current != null && current.isCanUseAndroidId());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Lets a caller that already has the embedder's answer combine it with the policy flag.
     */
    public static boolean allowsAndroidId(boolean embedderAllows) {
        return embedderAllows && state.get().collection.androidId;
    }

    public static boolean allowsBssid() {
        TapAdCustomController current = controller;
        try {
            // The policy flag is checked first, so the controller is not consulted when policy
            // forbids BSSID; both the Wi-Fi state and the BSSID consent must be true.
            return state.get().collection.bssid && current != null && current.isCanUseWifiState() && current.isCanUseBssid();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean allowsInstalledApps() {
        TapAdCustomController current = controller;
        try {
            return state.get().collection.installedApps && current != null && current.alist();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean allowsLocation() {
        TapAdCustomController current = controller;
        try {
            return state.get().collection.location && current != null && current.isCanUseLocation();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean allowsOaid() {
        // Unlike the other gates, this one only requires that a controller is set; it never asks
        // the controller.
        return controller != null && state.get().collection.oaid;
    }

    public static boolean allowsOaidResult(long generation) {
        // Example: a caller captures generation 3, then configure installs a different controller
        // and the counter becomes 4; that caller's result is refused even though OAID is still
        // allowed.
        return generation == oaidGeneration.get() && allowsOaid();
    }

    public static boolean allowsSensor() {
        TapAdCustomController current = controller;
        try {
            return state.get().collection.sensor && current != null && current.isCanUseSensor();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean allowsSsid() {
        TapAdCustomController current = controller;
        try {
            return state.get().collection.ssid && current != null && current.isCanUseWifiState() && current.isCanUseSsid();
        } catch (Throwable t) {
            return false;
        }
    }

    public static void applyAdnCollectionPolicy(JSONObject policy) {
        updatePolicy(policy, false);
    }

    public static void applyCollectionPolicy(JSONObject policy) {
        applyAdnCollectionPolicy(policy);
    }

    public static void applyMediationCollectionPolicy(JSONObject policy) {
        updatePolicy(policy, true);
    }

    public static long collectionIntervalMs() {
        return state.get().collection.intervalMs;
    }

    public static void configure(TapAdCustomController customController) {
        // Compared by reference, so configuring the same instance again keeps the generation, but
        // listeners still run.
        if (controller != customController) oaidGeneration.incrementAndGet();
        controller = customController;
        notifyListeners();
    }

    private static void notifyListeners() {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
        // while running; a throwing listener does not stop the rest.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (Throwable ignored) {
            }
        }
    }

    public static long oaidGeneration() {
        return oaidGeneration.get();
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void updatePolicy(JSONObject raw, boolean mediation) {
        CollectionPolicy next = new CollectionPolicy(raw);
        while (true) {
            PolicyState current = state.get();
            // Skips the update when a mediation policy is active and an ADN policy arrives, or
            // when the source kind matches and every field is equal. Example: ADN state with
            // identical fields plus a mediation update is still applied, because the source kind
            // differs.
            if (current.mediation && !mediation || current.mediation == mediation && current.collection.sameAs(next)) return;
            PolicyState updated = new PolicyState(mediation, next);
            // On a lost race the loop rereads the state and checks the precedence rule again
            // against the winner.
            if (state.compareAndSet(current, updated)) {
                // Only a flip of the oaid flag bumps the generation, so OAID results captured
                // before the flip are refused.
                if (current.collection.oaid != next.oaid) oaidGeneration.incrementAndGet();
                notifyListeners();
                return;
            }
        }
    }
}
