/*
 * Decides which downloadable plugin bundles to fetch, downloads them into a private staging
 * directory, verifies each finished file and promotes it to the bundle's candidate slot.
 * maybeUpdate filters each manifest through a forced-embedded set, a compatibility check and the
 * registry's own skip rules, then starts a download whose BundleDownloadObserver checks hash, size
 * and embedded version code before staging. The set of in-flight task tags is shared between
 * scheduling and the observers and is guarded by the BundleUpdater monitor. For the "style"
 * bundle, an optional activator is run after staging, or against the existing install when nothing
 * newer is offered, and its outcome goes to an ActivationCallback. Each step reports telemetry
 * facts.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BundleUpdater {

    /**
     * Created under the app's files directory; downloads land here as ".drch.part" files before
     * being moved into a slot.
     */
    private static final String STAGING_DIR = "plugin-bundles-staging";
    private static final String TAG = "BundleUpdater";
    /**
     * Volatile so the double-checked locking in get() never hands out a partly constructed
     * instance.
     */
    private static volatile BundleUpdater sInstance;

    private final Context appContext;
    private final DownloadStarter downloadStarter;
    private final BundleRegistry registry;
    /**
     * Tags of downloads that were started and have not yet finished; read and written only while
     * holding the BundleUpdater monitor, so one id/version pair never downloads twice at once.
     */
    private final Set<String> inFlight = new HashSet<>();

    /**
     * Invoked only for the bundle whose id is "style"; any throwable it raises is treated as
     * FAILED.
     */
    public interface BundleActivator {
        ActivationResult activate(BundleManifest manifest);
    }

    /**
     * The returned id is checked by scheduleDownload: a value of zero or less counts as a rejected
     * transfer.
     */
    public interface DownloadStarter {
        int start(
                AndroidDownloadRequest request,
                AndroidDownloadHost.Observer observer
        );
    }

    public enum ActivationResult {
        ACTIVATED,
        DEFERRED,
        FAILED
    }

    public interface ActivationCallback {
        void onActivated(BundleManifest manifest, File activeBundle);

        default void onDeferred(BundleManifest manifest) {
        }

        default void onFailed(BundleManifest manifest, String reason) {
        }
    }

    /**
     * One observer per started download; it owns the task tag and must release it from inFlight on
     * every exit path.
     */
    public final class BundleDownloadObserver extends AndroidDownloadHost.Observer {

        private final BundleManifest manifest;
        private final String tag;
        private final BundleActivator activator;
        private final ActivationCallback callback;

        public BundleDownloadObserver(BundleManifest manifest, String tag, BundleActivator activator, ActivationCallback callback) {
            this.manifest = manifest;
            this.tag = tag;
            this.activator = activator;
            this.callback = callback;
        }

        @Override
        public boolean deliverOnMainThread() {
            return false;
        }

        @Override
        public void onComplete(int downloadId, int status, File path) {
            // The finally block releases the tag even if verification or activation throws, so a
            // later maybeUpdate can retry.
            try {
                handleComplete(path);
            } finally {
                cleanup();
            }
        }

        @Override
        public void onError(int downloadId, int status, int errorCode, String errorMessage) {
            // Download errors are reported as fact 13, the same fact used for size and version
            // mismatches and for a rejected start.
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("error_code", errorCode);
            if (errorMessage != null) {
                props.put("error_message", errorMessage);
            }
            track(13, manifest, props);
            cleanup();
        }

        private void handleComplete(File path) {
            // A missing file returns quietly with no registry record or telemetry; only the tag is
            // freed by onComplete.
            if (path == null || !path.exists()) {
                return;
            }

            // sha256Hex returns null on a read error, and hashMatches then fails, so an unreadable
            // file is handled like a wrong hash.
            String sha256 = sha256Hex(path);
            // An empty expected hash is rejected too, so a manifest without a hash can never be
            // staged.
            if (TextUtils.isEmpty(manifest.sha256) || !hashMatches(sha256, manifest.sha256)) {
                path.delete();
                registry.recordFailed(manifest.id, manifest.bundleVersionCode);
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("expected_sha256", manifest.sha256 != null ? manifest.sha256 : "");
                if (sha256 != null) {
                    props.put("actual_sha256", sha256);
                }
                track(14, manifest, props);
                return;
            }

            // The size check runs only when the manifest declares a positive size; zero or
            // negative skips it.
            if (manifest.sizeBytes > 0 && path.length() != manifest.sizeBytes) {
                discardInvalid(path, "size_mismatch", manifest.sizeBytes, path.length());
                return;
            }

            long declared = manifest.bundleVersionCode;
            // The version code read from the file's own header must equal the declared one, e.g. a
            // manifest saying 7 with a file header of 6 is discarded as "version_mismatch".
            long inside = BundleFileHeader.readBundleVersionCode(path);
            if (inside != declared) {
                discardInvalid(path, "version_mismatch", declared, inside);
                return;
            }

            BundleSlotFiles files = new BundleSlotFiles(appContext, manifest.id);
            boolean activateLatest;
            try {
                // Lock order is the BundleUpdater monitor first, then the slot's exclusive lock,
                // so staging cannot interleave with maybeUpdate or with another observer staging
                // the same id.
                synchronized (BundleUpdater.this) {
                    activateLatest = files.withExclusiveLock(new BundleSlotFiles.ExclusiveLockedAction<Boolean>() {
                        @Override
                        public Boolean run() throws IOException {
                            return stageDownloadedCandidate(path, files);
                        }
                    });
                }
            } catch (IOException exception) {
                path.delete();
                return;
            }
            // Activation runs after both locks are released, so a slow activator does not block
            // scheduling.
            if (activateLatest) {
                activateStagedCandidate(files);
            }
        }

        private boolean stageDownloadedCandidate(File path, BundleSlotFiles files) {
            // The registry is checked again because another version may have been staged or
            // activated while this one was downloading.
            String reason = registry.getDownloadSkipReason(manifest);
            if (reason != null) {
                path.delete();
                trackSkipped(manifest, reason, "completion_recheck");
                return false;
            }
            File to = files.candidate();
            File parent = to.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                path.delete();
                return false;
            }
            // On a failed move nothing is recorded in the registry and no fact is sent.
            if (!replaceCandidate(path, to)) {
                return false;
            }
            // The registry is updated before fact 12 is reported, so telemetry follows a committed
            // stage.
            registry.recordStaged(manifest.id, manifest.bundleVersionCode);
            track(12, manifest, null);
            return true;
        }

        /**
         * Shared by the size and version checks: deletes the file, marks this version failed and
         * reports expected and actual values as doubles.
         */
        private void discardInvalid(File path, String reason, long expected, long actual) {
            path.delete();
            registry.recordFailed(manifest.id, manifest.bundleVersionCode);
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("reason", reason);
            props.put("expected", (double) expected);
            props.put("actual", (double) actual);
            track(13, manifest, props);
        }

        private void activateStagedCandidate(BundleSlotFiles files) {
            // Only "style" is activated here; other bundles remain staged as candidates.
            if ("style".equals(manifest.id) && activator != null) {
                ActivationResult result;
                try {
                    result = activator.activate(manifest);
                } catch (Throwable t) {
                    result = ActivationResult.FAILED;
                }
                if (result == ActivationResult.ACTIVATED) {
                    File current = files.current();
                    // Success counts only if the current file exists and its header version equals
                    // the manifest exactly; a current file still at an older version reports
                    // "activation_did_not_publish_current".
                    if (current.isFile()
                            && BundleFileHeader.readBundleVersionCode(current) == manifest.bundleVersionCode) {
                        if (callback != null) {
                            callback.onActivated(manifest, current);
                        }
                    } else {
                        notifyActivationFailure("activation_did_not_publish_current");
                    }
                } else if (result == ActivationResult.DEFERRED) {
                    if (callback != null) {
                        callback.onDeferred(manifest);
                    }
                } else {
                    notifyActivationFailure("activation_failed");
                }
            }
        }

        private void notifyActivationFailure(ActivationCallback callback, String reason) {
            if (callback != null) {
                callback.onFailed(manifest, reason);
            }
        }

        private void notifyActivationFailure(String reason) {
            notifyActivationFailure(callback, reason);
        }

        /**
         * Synchronized on the outer instance because inFlight is shared with maybeUpdate.
         */
        private void cleanup() {
            synchronized (BundleUpdater.this) {
                inFlight.remove(tag);
            }
        }
    }

    private BundleUpdater(Context context) {
        // The default starter passes 0 and null as the host's extra start arguments along with the
        // observer.
        this(
                context,
                new DownloadStarter() {
                    @Override
                    public int start(AndroidDownloadRequest request, AndroidDownloadHost.Observer observer) {
                        return AndroidDownloadHost.get(context).start(request, 0, null, observer);
                    }
                }
        );
    }

    public BundleUpdater(Context context, DownloadStarter downloadStarter) {
        this.appContext = context;
        this.registry = BundleRegistry.get(context);
        // The registry is looked up before the null check, so a null starter still touches
        // BundleRegistry.get first.
        if (downloadStarter == null) {
            throw new IllegalArgumentException("downloadStarter == null");
        }
        this.downloadStarter = downloadStarter;
    }

    /**
     * Caches one instance built from the application context, so the Context passed on later calls
     * is ignored.
     */
    public static BundleUpdater get(Context context) {
        if (sInstance == null) {
            synchronized (BundleUpdater.class) {
                if (sInstance == null) {
                    sInstance = new BundleUpdater(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public static String compatibilitySkipReason(
            BundleManifest manifest,
            String expectedSignatureDigest,
            int minHostVersionCode
    ) {
        return BundleManifest.compatibilitySkipReason(manifest, expectedSignatureDigest, minHostVersionCode);
    }

    public synchronized void maybeUpdate(List<BundleManifest> manifests) {
        maybeUpdate(manifests, Collections.<String>emptySet(), null, null);
    }

    public synchronized void maybeUpdate(List<BundleManifest> manifests, Set<String> forceEmbeddedBundleIds) {
        maybeUpdate(manifests, forceEmbeddedBundleIds, null, null);
    }

    public synchronized void maybeUpdate(
            List<BundleManifest> manifests,
            Set<String> forceEmbeddedBundleIds,
            BundleActivator activator,
            ActivationCallback callback
    ) {
        // A null or empty list does nothing and reports no skips.
        if (manifests == null || manifests.isEmpty()) {
            return;
        }
        Set<String> forced = forceEmbeddedBundleIds != null
                ? forceEmbeddedBundleIds
                : Collections.<String>emptySet();
        for (BundleManifest manifest : manifests) {
            if (manifest == null) {
                continue;
            }
            String reason;
            // The forced-embedded set wins over all other checks; such bundles are skipped as
            // "force_embedded" without consulting the registry.
            if (forced.contains(manifest.id)) {
                reason = "force_embedded";
                trackSkipped(manifest, reason, null);
            } else if ((reason = compatibilitySkipReason(
                    manifest,
                    "06ca5c8ddfc9cd479e4989df7f82ac680a16ba3601867cfe6b7f74f6271bd46b",
                    50300000
            )) != null) {
                trackSkipped(manifest, reason, null);
            } else if ((reason = registry.getDownloadSkipReason(manifest)) != null) {
                // When "style" is not newer than what is installed, the activator is still run
                // against the existing install, and the skip is reported as well.
                if ("style".equals(manifest.id)
                        && "not_newer".equals(reason)
                        && activator != null) {
                    activateExistingStyle(manifest, activator, callback);
                }
                trackSkipped(manifest, reason, null);
            } else {
                String tag = taskTagFor(manifest);
                // A failed add means the same id and version code is already downloading, e.g. tag
                // "plugin_bundle:style:7"; a different version of the same id gets its own tag.
                if (!inFlight.add(tag)) {
                    trackSkipped(manifest, "in_flight", null);
                } else {
                    scheduleDownload(manifest, activator, callback);
                }
            }
        }
    }

    /**
     * Unlike staged activation, this accepts a current file whose version is at least the
     * manifest's, e.g. manifest 5 with current 7 reports onActivated.
     */
    private void activateExistingStyle(BundleManifest manifest, BundleActivator activator, ActivationCallback callback) {
        BundleSlotFiles files = new BundleSlotFiles(appContext, manifest.id);
        ActivationResult result;
        try {
            result = activator.activate(manifest);
        } catch (Throwable t) {
            result = ActivationResult.FAILED;
        }
        if (result == ActivationResult.ACTIVATED) {
            File current = files.current();
            long currentVersionCode = BundleFileHeader.readBundleVersionCode(current);
            if (current.isFile()
                    && currentVersionCode >= manifest.bundleVersionCode) {
                if (callback != null) {
                    callback.onActivated(manifest, current);
                }
            } else if (callback != null) {
                callback.onFailed(manifest, "current_activation_did_not_publish");
            }
        } else if (result == ActivationResult.DEFERRED) {
            if (callback != null) {
                callback.onDeferred(manifest);
            }
        } else if (callback != null) {
            callback.onFailed(manifest, "current_activation_failed");
        }
    }

    private void scheduleDownload(BundleManifest manifest, BundleActivator activator, ActivationCallback callback) {
        // Runs inside maybeUpdate's monitor, so removing the tag on failure here needs no further
        // locking.
        File staging = stagingDir();
        if (!staging.exists() && !staging.mkdirs()) {
            inFlight.remove(taskTagFor(manifest));
            return;
        }
        // For id "style" and version 7 the partial file is "style-7.drch.part"; resumable
        // downloads rely on the name staying the same across attempts.
        String fileName = manifest.id + "-" + manifest.bundleVersionCode + ".drch.part";
        AndroidDownloadRequest request = new AndroidDownloadRequest.Builder()
                .url(manifest.url)
                .fileName(fileName)
                .targetDirectory(staging.getAbsolutePath())
                .expectedSize(manifest.sizeBytes)
                .resumable(true)
                .build();
        String tag = taskTagFor(manifest);
        int id = downloadStarter.start(request, new BundleDownloadObserver(manifest, tag, activator, callback));
        // A rejected start frees the tag at once and reports fact 13 with error code -1; no
        // observer callback is expected.
        if (id <= 0) {
            inFlight.remove(tag);
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("error_code", -1);
            props.put("error_message", "Android rejected bundle transfer");
            track(13, manifest, props);
            return;
        }
        // Fact 11 is reported only once the host has accepted the transfer.
        track(11, manifest, null);
    }

    private File stagingDir() {
        return new File(appContext.getFilesDir(), STAGING_DIR);
    }

    /**
     * Tags combine id and version code, which is the key inFlight uses to deduplicate.
     */
    private static String taskTagFor(BundleManifest manifest) {
        return "plugin_bundle:" + manifest.id + ":" + manifest.bundleVersionCode;
    }

    /**
     * Comparison ignores case, so an upper-case hash in a manifest matches the lower-case output
     * of sha256Hex; either side null gives false.
     */
    public static boolean hashMatches(String expectedSha256, String actualSha256) {
        return expectedSha256 != null && actualSha256 != null
                && expectedSha256.equalsIgnoreCase(actualSha256);
    }

    /**
     * Moves source into candidate, first trying a plain rename and, if that fails, a copy through
     * a ".installing" file followed by a rename, so a partly copied file never sits at the
     * candidate path.
     */
    private static boolean replaceCandidate(File source, File candidate) {
        File parent = candidate.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return false;
        File temp = new File(parent, candidate.getName() + ".installing");
        if (temp.exists() && !temp.delete()) return false;
        // The old candidate is removed first because File.renameTo with an existing target behaves
        // differently across platforms.
        if (candidate.exists() && !candidate.delete()) return false;
        if (source.renameTo(candidate)) return true;
        // Rename failed: copy through a temporary file, then move it into place.
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(temp)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Syncing flushes the copy to storage before the rename publishes it.
            output.getFD().sync();
        } catch (IOException exception) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(candidate)) {
            temp.delete();
            return false;
        }
        //noinspection ResultOfMethodCallIgnored
        source.delete();
        return true;
    }

    /**
     * Returns a lower-case hex string, or null if the file cannot be read or SHA-256 is
     * unavailable.
     */
    public static String sha256Hex(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException exception) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF undoes sign extension, e.g. byte -85 (0xAB) gives high nibble 10
            // and low nibble 11, written "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * The extras are copied so the caller's map is not changed; any throwable from telemetry is
     * swallowed so reporting never breaks a download path.
     */
    private static void track(int fact, BundleManifest manifest, Map<String, Object> extraProps) {
        try {
            Map<String, Object> props = extraProps != null
                    ? new HashMap<String, Object>(extraProps)
                    : new HashMap<String, Object>();
            props.put("bundle_id", manifest.id);
            props.put("bundle_version_code", (double) manifest.bundleVersionCode);
            AdnTelemetryHost.reportFact(fact, props);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Includes a snapshot of the registry's active, staged and floor versions; unlike track,
     * exceptions here are not caught.
     */
    private void trackSkipped(BundleManifest manifest, String reason, String detail) {
        if (manifest == null) return;
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("bundle_id", manifest.id);
        props.put("target_version", (double) manifest.bundleVersionCode);
        props.put("skip_code", reason != null ? reason : "");
        if (detail != null) {
            props.put("skip_detail", detail);
        }
        props.put("active_version", (double) registry.getActiveBundleVersionCode(manifest.id));
        props.put("staged_version", (double) registry.getStagedBundleVersionCode(manifest.id));
        props.put("floor_version", (double) registry.getFloor(manifest.id));
        AdnTelemetryHost.reportFact(10, props);
    }
}
