/*
 * Installs a bundle payload by offering candidate, current, previous and the embedded asset to a
 * Loader in that order until one loads. Slot file work runs under the slot files' exclusive lock.
 * BundleRegistry keeps the staged, current and previous versions, the floor, failed versions and
 * the markers for in-progress activation or promotion. Before choosing, a legacy cache file is
 * moved into a slot and markers left by an interrupted activation are resolved. Versions that fail
 * header checks or loading are recorded as failed so later installs skip them. Each outcome is
 * reported as telemetry fact 15 on success or 16 on failure.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileHeader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlotFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Owns the bundle slot lifecycle: verifies the downloaded candidate, promotes it to
 * current, and keeps the previous slot as a fallback before the embedded baseline.
 */
final class BundleManager {

    /**
     * Receives the whole payload, the minimum version to enforce (0 for previous and embedded),
     * and a SOURCE_* code. Returning false marks external slot versions as failed.
     */
    public interface Loader {
        boolean load(byte[] payload, long previousFloor, int source);
    }

    private static final String TAG = "BundleManager";
    private static final String ASSET_DIR = "dirichlet/bundles";
    /**
     * Applies both to slot files and to the embedded asset stream: 16 MiB.
     */
    private static final int MAX_BUNDLE_BYTES = 16 * 1024 * 1024;
    /**
     * Offset of the 8-byte version code inside an in-memory payload.
     */
    private static final int BUNDLE_HEADER_SIZE = 80;

    static final int SOURCE_EMBEDDED = 1;
    static final int SOURCE_DOWNLOADED = 2;
    static final int SOURCE_CANDIDATE = 3;
    static final int SOURCE_CURRENT = 4;
    static final int SOURCE_PREVIOUS = 5;

    private final Context context;
    private final String bundleId;
    private final BundleRegistry registry;
    private final BundleSlotFiles slots;

    public BundleManager(Context context, String bundleId) {
        this.context = context.getApplicationContext();
        this.bundleId = bundleId;
        registry = BundleRegistry.get(this.context);
        slots = new BundleSlotFiles(this.context, bundleId);
    }

    /** Installs the candidate, current or previous slot, falling back to the embedded baseline. */
    public boolean install(Loader loader) {
        return install(loader, false, false);
    }

    public boolean install(Loader loader, boolean baselineOnly) {
        return install(loader, baselineOnly, false);
    }

    public boolean install(Loader loader, boolean baselineOnly, boolean recoveryBaseline) {
        String reason;
        // baselineOnly first empties the external slots and then loads the asset; recoveryBaseline
        // loads the asset and leaves the slots untouched.
        if (baselineOnly) {
            discardCacheAndStaged();
            reason = "forced_baseline";
        } else if (recoveryBaseline) {
            reason = "recovery_baseline";
        } else {
            reason = "slot_lock_failed_baseline";
            try {
                // If taking the lock throws IOException, control falls through to the embedded
                // asset with reason slot_lock_failed_baseline.
                return slots.withExclusiveLock(() -> installExternalOrBaseline(loader));
            } catch (IOException ignored) {
            }
        }
        return installEmbedded(loader, reason);
    }

    public File cacheFile() {
        return slots.candidate();
    }

    public File currentFile() {
        return slots.current();
    }

    public File previousFile() {
        return slots.previous();
    }

    public void discardCache() {
        try {
            slots.withExclusiveLock(() -> {
                slots.discardExternalSlots();
                registry.clearExternalSlots(bundleId);
                return null;
            });
        } catch (IOException ignored) {
        }
    }

    public void discardCacheAndStaged() {
        discardCache();
    }

    public boolean activateCandidate(Loader loader) {
        // Unlike install, this does not migrate the legacy cache or resolve interrupted
        // activations first.
        if (loader == null) return false;
        try {
            return slots.withExclusiveLock(() -> installCandidate(loader));
        } catch (IOException e) {
            return false;
        }
    }

    public boolean activateCurrent(Loader loader) {
        if (loader == null) return false;
        try {
            return slots.withExclusiveLock(() -> installRecordedSlot(loader,
                    slots.current(),
                    registry.getCurrentBundleVersionCode(bundleId),
                    registry.getFloor(bundleId),
                    SOURCE_CURRENT,
                    "current"));
        } catch (IOException e) {
            return false;
        }
    }

    private boolean installExternalOrBaseline(Loader loader) {
        migrateLegacyCache();
        recoverInterruptedActivation();
        // Order matters: a newer staged candidate wins over current. previous is loaded with floor
        // 0, so it can still load when its version is below the floor.
        if (installCandidate(loader)) return true;
        if (installRecordedSlot(loader,
                slots.current(),
                registry.getCurrentBundleVersionCode(bundleId),
                registry.getFloor(bundleId),
                SOURCE_CURRENT,
                "current")) return true;
        if (installRecordedSlot(loader,
                slots.previous(),
                registry.getPreviousBundleVersionCode(bundleId),
                0L,
                SOURCE_PREVIOUS,
                "previous")) return true;
        return installEmbedded(loader, "baseline");
    }

    private void recoverInterruptedActivation() {
        // A positive promotion version means a promotion may have been cut short. If current
        // already holds the new version, or the candidate holds it and can now be promoted, the
        // bookkeeping is finished. If current is empty and previous still holds the old version,
        // that version is restored and the promotion aborted. Otherwise the new version is marked
        // failed.
        long promotionVersion = registry.getPromotionVersion(bundleId);
        if (promotionVersion > 0L) {
            long currentVersion = versionOf(slots.current());
            if (currentVersion == promotionVersion) {
                registry.completePromotion(bundleId,
                        promotionVersion,
                        versionOf(slots.previous()));
                return;
            }
            if (versionOf(slots.candidate()) == promotionVersion && slots.promoteCandidate()) {
                registry.completePromotion(bundleId,
                        promotionVersion,
                        versionOf(slots.previous()));
                return;
            }
            long oldVersion = registry.getPromotionOldCurrentVersion(bundleId);
            if (currentVersion <= 0L
                    && oldVersion > 0L
                    && versionOf(slots.previous()) == oldVersion
                    && slots.restorePreviousToCurrent()) {
                registry.abortPromotionToCurrent(bundleId, promotionVersion, oldVersion);
                slots.discardCandidate();
                return;
            }
            registry.recordFailed(bundleId, promotionVersion);
            slots.discardCandidate();
            return;
        }
        // An activation marker with no promotion marker is treated as a failed activation of that
        // version. The candidate is discarded only if it still carries that version.
        long attemptVersion = registry.getActivationAttemptVersion(bundleId);
        if (attemptVersion <= 0L) return;
        registry.recordFailed(bundleId, attemptVersion);
        if (versionOf(slots.candidate()) == attemptVersion) slots.discardCandidate();
    }

    private boolean installCandidate(Loader loader) {
        File candidate = slots.candidate();
        if (!candidate.isFile()) return false;
        long metadataVersion = registry.getStagedBundleVersionCode(bundleId);
        long fileVersion = BundleFileHeader.readBundleVersionCode(candidate);
        // The candidate must match the staged version, reach the floor, and be strictly newer than
        // current. Example: current 7, floor 5, staged 7 and header 7 is rejected, because 7 <= 7.
        if (metadataVersion <= 0L
                || fileVersion != metadataVersion
                || fileVersion < registry.getFloor(bundleId)
                || fileVersion <= registry.getCurrentBundleVersionCode(bundleId)) {
            // When the header is unreadable (0), the staged version is the one recorded as failed.
            rejectCandidate(fileVersion > 0L ? fileVersion : metadataVersion,
                    candidate,
                    "unowned_or_mismatched");
            return false;
        }
        // A version that already failed is dropped quietly, with no new failure record and no
        // telemetry.
        if (registry.isFailed(bundleId, fileVersion)) {
            slots.discardCandidate();
            registry.clearStaged(bundleId);
            return false;
        }

        byte[] payload = readFile(candidate);
        if (payload == null
                || !registry.beginActivationAttempt(bundleId, fileVersion)) {
            rejectCandidate(fileVersion, candidate, "activation_marker_failed");
            return false;
        }

        if (!loader.load(payload, registry.getFloor(bundleId), SOURCE_CANDIDATE)) {
            rejectCandidate(fileVersion, candidate, "native_preflight_failed");
            return false;
        }

        String source = "candidate";
        long oldVersion = versionOf(slots.current());
        // If the promotion marker cannot be written, the loaded candidate stays in use for this
        // run but is not promoted or recorded as selected. It is reported as candidate_uncommitted
        // and the call still returns true.
        if (!registry.beginPromotion(bundleId, fileVersion, oldVersion)) {
            source = "candidate_uncommitted";
        } else {
            // If promoteCandidate fails, the promotion marker stays for recovery on the next
            // install, and the version is still recorded as selected.
            if (slots.promoteCandidate()) {
                registry.completePromotion(bundleId,
                        fileVersion,
                        versionOf(slots.previous()));
            }
            registry.recordSelected(bundleId, fileVersion);
        }
        emitInstall(true, source, payload.length, fileVersion, null);
        return true;
    }

    private void rejectCandidate(long version, File candidate, String reason) {
        // The length is read before the file is discarded, so telemetry can still report it.
        int evidenceBytes = safeLength(candidate);
        if (version > 0L) registry.recordFailed(bundleId, version);
        slots.discardCandidate();
        registry.clearStaged(bundleId);
        registry.clearActivationAttempt(bundleId);
        emitInstall(false, "candidate", evidenceBytes, version, reason);
    }

    private boolean installRecordedSlot(Loader loader,
            File file,
            long version,
            long floor,
            int source,
            String reason) {
        if (version <= 0L || !file.isFile()) return false;
        // A header that disagrees with the registry marks the recorded version as failed. This
        // check runs before the failed-version check, so the mismatch is reported on each attempt.
        if (versionOf(file) != version) {
            registry.recordFailed(bundleId, version);
            emitInstall(false, reason, safeLength(file), version, "slot_header_mismatch");
            return false;
        }
        if (registry.isFailed(bundleId, version)) return false;
        byte[] payload = readFile(file);
        if (payload == null) return false;
        int evidenceBytes = payload.length;
        if (loader.load(payload, floor, source)) {
            registry.recordSelected(bundleId, version);
            emitInstall(true, reason, evidenceBytes, version, null);
            return true;
        }
        registry.recordFailed(bundleId, version);
        emitInstall(false, reason, evidenceBytes, version, "native_preflight_failed");
        return false;
    }

    private boolean installEmbedded(Loader loader, String reason) {
        byte[] payload = readEmbedded();
        if (payload == null) return false;
        int evidenceBytes = payload.length;
        if (!loader.load(payload, 0L, SOURCE_EMBEDDED)) {
            emitInstall(false, reason, evidenceBytes, 0L, "native_preflight_failed");
            return false;
        }
        // The version comes from the payload bytes and is 0 when the payload is too short or the
        // value is non-positive; it is recorded as selected either way.
        long version = versionOf(payload);
        registry.recordSelected(bundleId, version);
        emitInstall(true, reason, evidenceBytes, version, null);
        return true;
    }

    private void migrateLegacyCache() {
        File legacy = slots.legacy();
        // Migration runs only when neither the current nor the candidate slot exists.
        if (!legacy.isFile() || slots.current().exists() || slots.candidate().exists()) return;
        long legacyVersion = versionOf(legacy);
        if (legacyVersion <= 0L) {
            legacy.delete();
            return;
        }
        // A legacy file matching the staged version becomes the candidate. One matching the
        // installed version (current, else active) or the floor becomes current. Any other version
        // is staged as a new candidate.
        if (registry.getStagedBundleVersionCode(bundleId) == legacyVersion) {
            slots.moveLegacyTo(slots.candidate());
            return;
        }
        long installed = registry.getCurrentBundleVersionCode(bundleId);
        if (installed <= 0L) installed = registry.getActiveBundleVersionCode(bundleId);
        if (installed == legacyVersion || registry.getFloor(bundleId) == legacyVersion) {
            if (slots.moveLegacyTo(slots.current())) {
                registry.recordLegacyCurrent(bundleId, legacyVersion);
            }
        } else if (slots.moveLegacyTo(slots.candidate())) {
            registry.recordStaged(bundleId, legacyVersion);
        }
    }

    private byte[] readEmbedded() {
        String path = ASSET_DIR + "/" + bundleId + ".drch";
        try (InputStream input = context.getAssets().open(path)) {
            return readAll(input);
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] readFile(File file) {
        // Empty files and files over the limit are refused before they are opened.
        if (file == null || !file.isFile() || file.length() <= 0
                || file.length() > MAX_BUNDLE_BYTES) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            return readAll(input);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int n;
        while ((n = input.read(buffer)) != -1) {
            // The size is checked before each write, so the result never exceeds MAX_BUNDLE_BYTES;
            // a longer stream throws and callers turn that into null.
            if (output.size() + n > MAX_BUNDLE_BYTES) {
                throw new IOException("bundle exceeds host limit");
            }
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    private static long versionOf(File file) {
        return BundleFileHeader.readBundleVersionCode(file);
    }

    // Little-endian 64-bit version code stored right after the header.
    private static long versionOf(byte[] payload) {
        // Needs at least 88 bytes. Example: bytes 80..87 of 2A 00 00 00 00 00 00 00 give 42. A top
        // byte of 0x80 or more makes the value negative, so it becomes 0.
        if (payload == null || payload.length < BUNDLE_HEADER_SIZE + 8) return 0L;
        long version = 0L;
        for (int i = 0; i < 8; ++i) {
            version |= ((long) payload[BUNDLE_HEADER_SIZE + i] & 0xFFL) << (i * 8);
        }
        return version > 0L ? version : 0L;
    }

    private static int safeLength(File file) {
        if (file == null) return 0;
        // Clamps to int range: negative lengths become 0, and lengths past 2^31-1 become
        // Integer.MAX_VALUE.
        return (int) Math.min((long) Integer.MAX_VALUE, Math.max(0L, file.length()));
    }

    private void emitInstall(boolean success,
            String source,
            int bytes,
            long version,
            String reason) {
        try {
            HashMap<String, Object> fields = new HashMap<>();
            fields.put("bundle_id", bundleId);
            // The version is put in as a double rather than a long.
            fields.put("bundle_version_code", (double) version);
            fields.put("source", source);
            fields.put("bytes", bytes);
            if (reason != null) fields.put("reason", reason);
            AdnTelemetryHost.reportFact(success ? 15 : 16, fields);
        } catch (Throwable ignored) {
            // Telemetry is best-effort.
        }
    }
}
