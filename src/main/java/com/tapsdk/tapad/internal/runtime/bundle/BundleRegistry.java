/*
 * Keeps per-bundle version state in a persistent key-value store, under keys built from the bundle
 * id plus a suffix, and uses it to gate downloads, activation and delivery recovery. Each mutation
 * runs as a lambda inside store.update with a fallback result beside it; each read goes through
 * store.read and defaults to 0. Callers drive a sequence: getDownloadSkipReason, recordStaged,
 * beginActivationAttempt, beginPromotion (which needs the matching attempt), then
 * completePromotion, or abortPromotionToCurrent or recordFailed on failure. A session counter
 * shared by all bundles, together with timestamps from the injected Clock, decides when delivery
 * recovery is due.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.BundleKeys;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-bundle version bookkeeping. Downloads are skipped unless the version is strictly newer
 * than the current, staged and floor versions recorded for the same bundle id.
 */
public final class BundleRegistry {

    private static final String TAG = "BundleRegistry";
    private static final String SUFFIX_FLOOR = ".floor";
    private static final String SUFFIX_CURRENT = ".current_version";
    private static final String SUFFIX_ACTIVE = ".active_version";
    private static final String SUFFIX_PREVIOUS = ".previous_version";
    private static final String SUFFIX_ACTIVATION_ATTEMPT = ".activation_attempt";
    private static final String SUFFIX_FAILED = ".failed_versions";
    private static final String SUFFIX_FAILED_AT = ".failed_at.";
    private static final String SUFFIX_STAGED = ".staged_version";
    private static final String SUFFIX_PROMOTION = ".promotion_version";
    private static final String SUFFIX_PROMOTION_OLD_CURRENT = ".promotion_old_current";
    private static final String SUFFIX_EXTERNAL_ACTIVATED_GENERATION = ".external_activated_generation";
    private static final String SUFFIX_EXTERNAL_ACTIVATED_AT = ".external_activated_at";
    private static final String SUFFIX_DELIVERY_SUCCESS_GENERATION = ".delivery_success_generation";
    private static final String SUFFIX_DELIVERY_SUCCESS_AT = ".delivery_success_at";
    private static final String KEY_SESSION_GENERATION = "host.session_generation";
    /**
     * 24 hours, i.e. 86,400,000 ms; a failed version stays blocked for this long after it is
     * recorded.
     */
    static final long FAILED_RETRY_TTL_MS = 24L * 60L * 60L * 1000L;
    static final long DELIVERY_RECOVERY_AFTER_GENERATIONS = 3L;
    /**
     * 7 days, i.e. 604,800,000 ms; recovery needs both this much time and the generation count
     * above.
     */
    static final long DELIVERY_RECOVERY_AFTER_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Source of every timestamp written or compared here; the private constructor supplies
     * System.currentTimeMillis.
     */
    public interface Clock {
        long nowMillis();
    }

    private final BundleRegistryStore store;
    private final Clock clock;

    private BundleRegistry(Context context) {
        this(context, System::currentTimeMillis);
    }

    public BundleRegistry(Context context, Clock clock) {
        this.store = new BundleRegistryStore(context);
        this.clock = clock;
    }

    public static BundleRegistry get(Context context) {
        // Prefers the application context and falls back to the given one only if that is null;
        // each call builds a fresh instance.
        Context app = context.getApplicationContext();
        return new BundleRegistry(app != null ? app : context);
    }

    /** @return the recorded version floor for {@code bundleId}, or 0. */
    public long getFloor(String bundleId) {
        return store.read(state -> floor(state, bundleId), 0L);
    }

    /**
     * Records a verified version as current and active. Never lowers the floor.
     */
    public void recordVerified(String bundleId, long versionCode) {
        recordLegacyCurrent(bundleId, versionCode);
    }

    public void recordLegacyCurrent(String bundleId, long versionCode) {
        // Non-positive versions are ignored. Current and active are overwritten, but the floor
        // only rises, e.g. floor 7 and record 5 give current 5, active 5, floor 7.
        if (versionCode <= 0) return;
        store.update(state -> {
            state.putLong(BundleKeys.key(bundleId, SUFFIX_CURRENT), versionCode);
            state.putLong(BundleKeys.key(bundleId, SUFFIX_ACTIVE), versionCode);
            if (versionCode > floor(state, bundleId)) {
                state.putLong(BundleKeys.key(bundleId, SUFFIX_FLOOR), versionCode);
            }
            return null;
        }, null);
    }

    public void recordStaged(String bundleId, long versionCode) {
        store.update(state -> {
            // Staged is written only when strictly above the largest of current, staged and floor,
            // e.g. current 4, staged 6, floor 5 rejects 6 and accepts 7.
            if (versionCode > Math.max(Math.max(current(state, bundleId), staged(state, bundleId)),
                    floor(state, bundleId))) {
                state.putLong(BundleKeys.key(bundleId, SUFFIX_STAGED), versionCode);
            }
            return null;
        }, null);
    }

    public boolean beginActivationAttempt(String bundleId, long versionCode) {
        if (versionCode <= 0) return false;
        return store.update(state -> {
            // Overwrites any earlier attempt and clears leftover promotion marks, so a later
            // beginPromotion is tied to this attempt only.
            state.putLong(BundleKeys.key(bundleId, SUFFIX_ACTIVATION_ATTEMPT), versionCode);
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT));
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    public boolean beginPromotion(String bundleId, long versionCode, long oldCurrentVersion) {
        if (versionCode <= 0) return false;
        return store.update(state -> {
            long attempt = activationAttempt(state, bundleId);
            // Promotion fails when no attempt is recorded (0) or the attempt is for another
            // version; a negative old current is stored as 0.
            if (attempt != versionCode) return Boolean.FALSE;
            state.putLong(BundleKeys.key(bundleId, SUFFIX_PROMOTION), versionCode);
            state.putLong(
                    BundleKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT),
                    Math.max(0L, oldCurrentVersion));
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    public boolean completePromotion(String bundleId, long versionCode, long previousCurrentVersion) {
        if (versionCode <= 0) return false;
        return store.update(state -> {
            // Commits the version as current and active and drops all in-flight attempt and
            // promotion marks.
            state.putLong(BundleKeys.key(bundleId, SUFFIX_CURRENT), versionCode);
            state.putLong(BundleKeys.key(bundleId, SUFFIX_ACTIVE), versionCode);
            state.remove(BundleKeys.key(bundleId, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT));
            // A positive previousCurrentVersion replaces previous; otherwise an existing positive
            // previous is kept and only a non-positive one is removed.
            if (previousCurrentVersion > 0) {
                state.putLong(BundleKeys.key(bundleId, SUFFIX_PREVIOUS), previousCurrentVersion);
            } else if (previous(state, bundleId) <= 0) {
                state.remove(BundleKeys.key(bundleId, SUFFIX_PREVIOUS));
            }
            // A staged version at or below the promoted one is now obsolete; a higher staged
            // version survives.
            if (staged(state, bundleId) <= versionCode) {
                state.remove(BundleKeys.key(bundleId, SUFFIX_STAGED));
            }
            if (versionCode > floor(state, bundleId)) {
                state.putLong(BundleKeys.key(bundleId, SUFFIX_FLOOR), versionCode);
            }
            // Stamps the activation with the current session generation and time and clears
            // delivery-success marks, so the recovery countdown in
            // beginSessionAndShouldRecoverDelivery restarts from this activation.
            long generation = sessionGeneration(state);
            state.putLong(
                    BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_GENERATION), generation);
            state.putLong(
                    BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_AT), clock.nowMillis());
            state.remove(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT));
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    public boolean abortPromotionToCurrent(String bundleId, long rejectedVersion, long currentVersion) {
        if (rejectedVersion <= 0 || currentVersion <= 0) return false;
        return store.update(state -> {
            // Records the rejected version as failed with a timestamp, so getDownloadSkipReason
            // blocks it for FAILED_RETRY_TTL_MS. It then restores current and active to
            // currentVersion and clears previous, staged and every promotion mark.
            Set<String> failed = loadFailed(state, bundleId);
            failed.add(Long.toString(rejectedVersion));
            state.putStringSet(bundleId + SUFFIX_FAILED, failed);
            state.putLong(failedAtKey(bundleId, rejectedVersion), clock.nowMillis());
            state.putLong(BundleKeys.key(bundleId, SUFFIX_CURRENT), currentVersion);
            state.putLong(BundleKeys.key(bundleId, SUFFIX_ACTIVE), currentVersion);
            state.remove(BundleKeys.key(bundleId, SUFFIX_PREVIOUS));
            state.remove(BundleKeys.key(bundleId, SUFFIX_STAGED));
            state.remove(BundleKeys.key(bundleId, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT));
            return Boolean.TRUE;
        }, Boolean.FALSE);
    }

    public void clearActivationAttempt(String bundleId) {
        store.update(state -> {
            state.remove(BundleKeys.key(bundleId, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT));
            return null;
        }, null);
    }

    /**
     * Removes all external slot, promotion and delivery-tracking keys for the bundle.
     */
    public void clearExternalSlots(String bundleId) {
        store.update(state -> {
            state.remove(BundleKeys.key(bundleId, SUFFIX_ACTIVE));
            state.remove(BundleKeys.key(bundleId, SUFFIX_CURRENT));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PREVIOUS));
            state.remove(BundleKeys.key(bundleId, SUFFIX_STAGED));
            state.remove(BundleKeys.key(bundleId, SUFFIX_ACTIVATION_ATTEMPT));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT));
            state.remove(BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_GENERATION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_AT));
            state.remove(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION));
            state.remove(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT));
            return null;
        }, null);
    }

    public boolean beginSessionAndShouldRecoverDelivery(String bundleId, boolean trustedDeliveryPresent) {
        return store.update(state -> {
            // The shared generation is bumped before any other check, so every call counts as a
            // session even when no trusted delivery is present.
            long generation = sessionGeneration(state) + 1L;
            state.putLong(KEY_SESSION_GENERATION, generation);
            if (!trustedDeliveryPresent) return Boolean.FALSE;

            long activatedGeneration = state.getLong(
                    BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_GENERATION), 0L);
            long activatedAt = state.getLong(BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_AT), 0L);
            long now = clock.nowMillis();
            // A missing activation record, or a clock now earlier than the stored time, resets the
            // baseline to this session and now, and returns false rather than triggering recovery.
            if (activatedGeneration <= 0 || activatedAt <= 0 || now < activatedAt) {
                state.putLong(BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_GENERATION), generation);
                state.putLong(BundleKeys.key(bundleId, SUFFIX_EXTERNAL_ACTIVATED_AT), now);
                state.remove(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION));
                state.remove(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT));
                return Boolean.FALSE;
            }

            long successGeneration = state.getLong(
                    BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION), 0L);
            long successAt = state.getLong(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT), 0L);
            // The later of activation and last delivery success is the baseline. The success time
            // is used only when the success generation is at least the activation generation and
            // the time is positive.
            long lastTrustedGeneration = Math.max(activatedGeneration, successGeneration);
            long lastTrustedAt = successGeneration >= activatedGeneration && successAt > 0
                    ? successAt : activatedAt;
            // Example: activated at generation 2, time T, with no success since; at generation 5
            // the gap is 3, so the result is true once now - T is at least 7 days.
            return generation - lastTrustedGeneration >= DELIVERY_RECOVERY_AFTER_GENERATIONS
                    && now >= lastTrustedAt
                    && now - lastTrustedAt >= DELIVERY_RECOVERY_AFTER_MS;
        }, Boolean.FALSE);
    }

    public void recordDeliveryCheckSuccessful(String bundleId) {
        store.update(state -> {
            // Uses the current generation without bumping it, moving the recovery baseline to this
            // session and time.
            state.putLong(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_GENERATION), sessionGeneration(state));
            state.putLong(BundleKeys.key(bundleId, SUFFIX_DELIVERY_SUCCESS_AT), clock.nowMillis());
            return null;
        }, null);
    }

    public static void clearForTests(Context context) {
        new BundleRegistryStore(context).clearForTests();
    }

    public void clearStaged(String bundleId) {
        store.update(state -> {
            state.remove(BundleKeys.key(bundleId, SUFFIX_STAGED));
            return null;
        }, null);
    }

    public void recordFailed(String bundleId, long versionCode) {
        if (versionCode <= 0) return;
        store.update(state -> {
            // The failed set is copied, extended and written back, and the failure time is stored
            // under a per-version key that isFailed reads.
            Set<String> failed = loadFailed(state, bundleId);
            failed.add(Long.toString(versionCode));
            state.putStringSet(bundleId + SUFFIX_FAILED, failed);
            state.putLong(failedAtKey(bundleId, versionCode), clock.nowMillis());
            // Staged is cleared only when it is exactly this version, so a failure of an older
            // build does not discard a newer staged one.
            if (versionCode == staged(state, bundleId)) {
                state.remove(BundleKeys.key(bundleId, SUFFIX_STAGED));
            }
            // A failure that matches either the attempt or the promotion clears all three
            // promotion keys together, keeping them consistent.
            if (versionCode == activationAttempt(state, bundleId)
                    || versionCode == promotion(state, bundleId)) {
                state.remove(BundleKeys.key(bundleId, SUFFIX_ACTIVATION_ATTEMPT));
                state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION));
                state.remove(BundleKeys.key(bundleId, SUFFIX_PROMOTION_OLD_CURRENT));
            }
            return null;
        }, null);
    }

    public long getActiveBundleVersionCode(String bundleId) {
        return store.read(state -> active(state, bundleId), 0L);
    }

    public long getCurrentBundleVersionCode(String bundleId) {
        return store.read(state -> current(state, bundleId), 0L);
    }

    public long getPreviousBundleVersionCode(String bundleId) {
        return store.read(state -> previous(state, bundleId), 0L);
    }

    public long getActivationAttemptVersion(String bundleId) {
        return store.read(state -> activationAttempt(state, bundleId), 0L);
    }

    public long getPromotionVersion(String bundleId) {
        return store.read(state -> promotion(state, bundleId), 0L);
    }

    public long getPromotionOldCurrentVersion(String bundleId) {
        return store.read(state -> promotionOldCurrent(state, bundleId), 0L);
    }

    public long getStagedBundleVersionCode(String bundleId) {
        return store.read(state -> staged(state, bundleId), 0L);
    }

    public long sessionGeneration() {
        return store.read(state -> sessionGeneration(state), 0L);
    }

    public void recordSelected(String bundleId, long versionCode) {
        if (versionCode <= 0) return;
        store.update(state -> {
            // Changes only active; current, floor and the other slots are left untouched.
            state.putLong(BundleKeys.key(bundleId, SUFFIX_ACTIVE), versionCode);
            return null;
        }, null);
    }

    public boolean isFailed(String bundleId, long versionCode) {
        if (versionCode <= 0) return false;
        // Goes through update rather than read because the check may prune expired or malformed
        // failure entries.
        return store.update(state -> isFailed(state, bundleId, versionCode, clock.nowMillis()), false);
    }

    public boolean shouldDownload(BundleManifest m) {
        return getDownloadSkipReason(m) == null;
    }

    public String getDownloadSkipReason(BundleManifest m) {
        // Reasons come in order: null manifest, empty url, not newer than known versions, then
        // recently failed; null means download.
        if (m == null) return "invalid_manifest";
        if (TextUtils.isEmpty(m.url)) return "missing_url";
        return store.update(state -> {
            // Known is the largest of current, staged and floor, e.g. 3, 0 and 5 give 5, so
            // manifest v5 is "not_newer" and v6 goes on to the failure check.
            long known = Math.max(
                    Math.max(current(state, m.id), staged(state, m.id)),
                    floor(state, m.id));
            if (m.bundleVersionCode <= known) return "not_newer";
            if (isFailed(state, m.id, m.bundleVersionCode, clock.nowMillis())) {
                safeWarn("skip " + m.id + " v" + m.bundleVersionCode + ": previously failed");
                return "recent_failed";
            }
            return null;
        }, "registry_unavailable");
    }

    private static long floor(BundleRegistryStore.State state, String id) {
        return state.getLong(BundleKeys.key(id, SUFFIX_FLOOR), 0L);
    }

    private static long current(BundleRegistryStore.State state, String id) {
        return state.getLong(BundleKeys.key(id, SUFFIX_CURRENT), 0L);
    }

    private static long active(BundleRegistryStore.State state, String id) {
        // Falls back from active to current and then to floor, so a bundle with only a floor still
        // reports a version.
        long active = state.getLong(BundleKeys.key(id, SUFFIX_ACTIVE), 0L);
        if (active > 0) return active;
        long c = current(state, id);
        return c > 0 ? c : floor(state, id);
    }

    private static long previous(BundleRegistryStore.State state, String id) {
        return state.getLong(BundleKeys.key(id, SUFFIX_PREVIOUS), 0L);
    }

    private static long activationAttempt(BundleRegistryStore.State state, String id) {
        return state.getLong(BundleKeys.key(id, SUFFIX_ACTIVATION_ATTEMPT), 0L);
    }

    private static long promotion(BundleRegistryStore.State state, String id) {
        return state.getLong(BundleKeys.key(id, SUFFIX_PROMOTION), 0L);
    }

    private static long promotionOldCurrent(BundleRegistryStore.State state, String id) {
        return state.getLong(BundleKeys.key(id, SUFFIX_PROMOTION_OLD_CURRENT), 0L);
    }

    private static String failedAtKey(String id, long versionCode) {
        return id + SUFFIX_FAILED_AT + versionCode;
    }

    /**
     * Returns whether the version is still within its failure retry window. Entries whose
     * timestamp is missing, in the future or expired are cleared and treated as not failed.
     */
    private static boolean isFailed(
            BundleRegistryStore.State state, String bundleId, long versionCode, long now) {
        // A listed version counts as failed only while failedAt <= now < failedAt + 24h. For
        // example, a failure at T is still blocking at T+23h; at T+25h, or with no timestamp, it
        // is removed and false is returned.
        String version = Long.toString(versionCode);
        Set<String> failed = loadFailed(state, bundleId);
        if (!failed.contains(version)) return false;

        String timestampKey = failedAtKey(bundleId, versionCode);
        long failedAt = state.getLong(timestampKey, 0L);
        if (failedAt > 0 && now >= failedAt && now - failedAt < FAILED_RETRY_TTL_MS) {
            return true;
        }

        failed.remove(version);
        state.remove(timestampKey);
        // An emptied set is removed rather than stored empty.
        if (failed.isEmpty()) {
            state.remove(BundleKeys.key(bundleId, SUFFIX_FAILED));
        } else {
            state.putStringSet(BundleKeys.key(bundleId, SUFFIX_FAILED), failed);
        }
        return false;
    }

    private static long sessionGeneration(BundleRegistryStore.State state) {
        return state.getLong(KEY_SESSION_GENERATION, 0L);
    }

    private static long staged(BundleRegistryStore.State state, String id) {
        return state.getLong(BundleKeys.key(id, SUFFIX_STAGED), 0L);
    }

    private static Set<String> loadFailed(BundleRegistryStore.State state, String bundleId) {
        // Copies into a new HashSet so callers can add or remove entries before writing the set
        // back.
        return new HashSet<>(state.getStringSet(BundleKeys.key(bundleId, SUFFIX_FAILED)));
    }

    private static void safeWarn(String msg) {
    }
}
