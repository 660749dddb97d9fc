/*
 * Drives one bottom download bar inside a host view, and each WebView download start goes down one
 * of three paths. For an APK whose configured package is already installed, it launches that app.
 * Otherwise it reuses a completed cached file, or it starts a task on the shared
 * AndroidDownloadHost. Building the config and searching for reusable files run on an IO executor,
 * and the result is posted back to the main thread, where a check on the request's identity drops
 * stale results. Observer callbacks act only for the stored download id, and the State field
 * decides what the bar shows and what the state icon does when clicked. A finished APK is parsed
 * for its package name and handed to the runtime's install event; any other file is opened with
 * ACTION_VIEW.
 */
package com.tapsdk.tapad.internal.runtime.plugin.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.Constants;
import com.tapsdk.tapad.internal.InterErrCode;
import com.tapsdk.tapad.internal.TapADFileProvider;
import com.tapsdk.tapad.internal.observability.InterErrorUtils;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;
import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Owns WebView download state, progress UI, file opening, and APK handoff.
 */
public final class WebViewDownloadController {

    /**
     * Minimum height of the bar, converted to pixels by dp() in the constructor.
     */
    private static final int DOWNLOAD_BAR_HEIGHT_DP = 70;
    /**
     * How long the "complete" text stays on the bar before hideCompletedDownloadUi hides it.
     */
    private static final long COMPLETED_DISMISS_DELAY_MS = 300L;

    private final Context context;
    private final View downloadView;
    private final ProgressBar progressBar;
    private final ImageView closeIcon;
    private final ImageView stateIcon;
    private final TextView fileNameText;
    private final TextView fileSizeText;
    /**
     * Main-looper handler, used here only to post the delayed dismissal of the completed bar.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The constructor turns null into "" for this and the next two strings, so later emptiness
     * checks need no null test.
     */
    private final String packageName;
    private final String appName;
    private final String apkMd5;
    /**
     * For APK requests a positive value overrides the size reported by the WebView; zero or less
     * leaves the reported size in use.
     */
    private final long apkSize;
    /**
     * Passed to the request builder only when it is zero or greater.
     */
    private final int apkVerifyType;
    private final int instanceId;
    private final int surfaceId;
    /**
     * A value of zero or less turns off all monitor events; a positive instanceId and surfaceId
     * together select the scoped event overload.
     */
    private final int sessionId;

    /**
     * Replaced on every start; the posted preparation result compares identity with this field to
     * detect that a newer start has happened.
     */
    private WebViewDownloadRequest currentRequest;
    /**
     * Stays null until IO preparation finishes, and is cleared again on a new start or on close.
     */
    private AndroidDownloadRequest currentConfig;
    /**
     * Created lazily by getDownloadHost; pause, resume and cancel read the field directly and skip
     * their work while it is still null.
     */
    private AndroidDownloadHost downloadHost;
    /**
     * Holds -1 when no task is active; the host returns an id of zero or less on failure.
     */
    private int currentDownloadId = -1;
    private State state = State.IDLE;
    /**
     * Set only by destroy and never cleared; most entry points return early once it is set.
     */
    private boolean destroyed;

    /**
     * Finds a completed download that can be reused for the request.
     */
    public File findReusableCompletedFile(WebViewDownloadRequest request) {
        // Builds the config on the calling thread; the APK fallback may then list the cache
        // directories and parse every APK found in them.
        if (request == null) return null;
        return findReusableCompletedFile(request, buildConfig(request));
    }

    private File findReusableCompletedFile(WebViewDownloadRequest request, AndroidDownloadRequest config) {
        if (request == null) return null;
        // Asks the download host first for a finished file that matches this exact config.
        File reusable = getDownloadHost().findCompletedFile(config);
        if (reusable != null) {
            return reusable;
        }
        // Only APK requests fall back to matching a cached file by package name.
        return request.isApk() ? findCachedApkByPackage(config) : null;
    }

    /**
     * Inflates the bottom download bar into the given host and wires its controls.
     */
    public WebViewDownloadController(
            Context context,
            ViewGroup host,
            String packageName,
            String appName,
            String apkMd5,
            long apkSize,
            int apkVerifyType,
            int instanceId,
            int surfaceId,
            int sessionId
    ) {
        // Inflation below still uses the passed context, not this application context; the
        // application context is what NEW_TASK launches and string lookups use.
        this.context = context.getApplicationContext();
        this.packageName = packageName == null ? "" : packageName;
        this.appName = appName == null ? "" : appName;
        this.apkMd5 = apkMd5 == null ? "" : apkMd5;
        this.apkSize = apkSize;
        this.apkVerifyType = apkVerifyType;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.sessionId = sessionId;

        downloadView = LayoutInflater.from(context)
                .inflate(R.layout.tapad_webview_bottom_downloading, host, false);
        // The bar is added with bottom gravity; applyDownloadBarInsets only works while its params
        // stay FrameLayout.LayoutParams.
        host.addView(downloadView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        ));
        // The bar stays hidden until a download starts or fails.
        downloadView.setVisibility(View.GONE);
        downloadView.setBackgroundColor(Color.WHITE);
        downloadView.setMinimumHeight(dp(DOWNLOAD_BAR_HEIGHT_DP));
        // This replaces any insets listener already set on the host view.
        installInsetListener(host);

        // Any of these ids may be missing from the layout, so every use of these views below
        // checks for null.
        progressBar = downloadView.findViewById(R.id.download_progress);
        closeIcon = downloadView.findViewById(R.id.download_close_icon);
        stateIcon = downloadView.findViewById(R.id.download_state_icon);
        fileNameText = downloadView.findViewById(R.id.download_file_name_text);
        fileSizeText = downloadView.findViewById(R.id.download_file_size_text);

        if (closeIcon != null) {
            // Close cancels the task and also drops the request, so state-icon clicks do nothing
            // until the next start.
            closeIcon.setOnClickListener(v -> cancelCurrentDownload());
        }
        if (stateIcon != null) {
            // Depending on the state, a click pauses, resumes or retries.
            stateIcon.setOnClickListener(v -> handleStateAction());
        }
    }

    /**
     * Applies the system window insets as margins of the download bar.
     */
    public void applyDownloadBarInsets(int left, int right, int bottom) {
        // Negative insets are clamped to zero, and margins that have not changed skip
        // setLayoutParams, which avoids a relayout on repeated inset passes. For example, (-4, 24,
        // 48) becomes left 0, right 24, bottom 48.
        ViewGroup.LayoutParams rawParams = downloadView.getLayoutParams();
        if (!(rawParams instanceof FrameLayout.LayoutParams)) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rawParams;
        int safeLeft = Math.max(0, left);
        int safeRight = Math.max(0, right);
        int safeBottom = Math.max(0, bottom);
        if (params.leftMargin == safeLeft
                && params.rightMargin == safeRight
                && params.bottomMargin == safeBottom) {
            return;
        }

        params.leftMargin = safeLeft;
        params.rightMargin = safeRight;
        params.bottomMargin = safeBottom;
        downloadView.setLayoutParams(params);
    }

    /**
     * Cancels only a task that is DOWNLOADING or PAUSED; the bar stays attached, and a dismiss
     * already posted finds destroyed set and does nothing.
     */
    public void destroy() {
        cancelActiveTaskOnly();
        destroyed = true;
    }

    /**
     * Starts or reuses a WebView download request.
     */
    public void handleDownloadStart(String url, String fileName, String mimeType, String userAgent, long size) {
        if (destroyed || TextUtils.isEmpty(url)) {
            return;
        }

        // Cancels the old task before its id is overwritten; otherwise it would keep running and
        // every callback from it would be ignored.
        cancelActiveTaskOnly();
        currentRequest = new WebViewDownloadRequest(url, fileName, mimeType, userAgent, size);
        currentConfig = null;
        currentDownloadId = -1;
        state = State.IDLE;
        if (downloadView != null) {
            downloadView.setVisibility(View.GONE);
        }

        WebViewDownloadRequest request = currentRequest;
        // Checks the configured packageName, not anything from the URL. When that package is
        // installed, no download happens, even if no launch intent exists.
        if (request.isApk() && openInstalledAppIfInstalled(request.url)) {
            return;
        }

        // Building the config and searching the cache can touch the disk and parse APKs, so both
        // run off the main thread.
        boolean submitted = AsyncExecutor.tryExecuteIO(() -> {
            AndroidDownloadRequest config = buildConfig(request);
            File reusable = findReusableCompletedFile(request, config);
            AsyncExecutor.runOnMain(() -> {
                // Drops the result if destroy ran or another start replaced the request while the
                // IO work was running.
                if (destroyed || currentRequest != request) return;
                currentConfig = config;
                // Checks existence again because the file was found earlier on another thread.
                if (reusable != null && reusable.exists()) {
                    // Records the start event with type 0, the same event startCurrentDownload
                    // records; handleCachedComplete then records the completion event.
                    trackMonitorEvent(request.url, null);
                    handleCachedComplete(reusable);
                } else {
                    startCurrentDownload();
                }
            });
        });
        if (!submitted) {
            // Leaves currentConfig null, so a retry from FAILED builds it on the main thread.
            handleError("download preparation executor is saturated");
        }
    }

    /**
     * Clears only the completed UI for the task that produced the dismiss request.
     */
    public void hideCompletedDownloadUi(int downloadId) {
        // Both state and id must match. If a new start happened during the delay, state is no
        // longer COMPLETED and currentDownloadId has been reset, so the newer UI is left alone.
        // For example, a dismiss posted for id 5 does nothing once a new task holds id 6.
        if (!destroyed && state == State.COMPLETED && currentDownloadId == downloadId) {
            state = State.IDLE;
            currentDownloadId = -1;
            if (downloadView != null) {
                downloadView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Produces a resumable request for the default download directory; the file name comes from
     * resolveDownloadFileName.
     */
    private AndroidDownloadRequest buildConfig(WebViewDownloadRequest request) {
        AndroidDownloadRequest.Builder builder = new AndroidDownloadRequest.Builder()
                .url(request.url)
                .fileName(resolveDownloadFileName(request))
                .targetDirectory(DownloadUtils.getDefaultDownloadDir(context).getAbsolutePath())
                .resumable(true);

        // Example: an APK with apkSize 0 and a reported size of 1048576 expects 1048576 bytes.
        // When both values are zero or less, no expected size is set.
        long expectedSize = request.isApk() && apkSize > 0 ? apkSize : request.size;
        if (expectedSize > 0) {
            builder.expectedSize(expectedSize);
        }

        // MD5 and verify type are attached only to APK requests.
        if (request.isApk()) {
            if (!TextUtils.isEmpty(apkMd5)) {
                builder.md5(apkMd5);
            }
            if (apkVerifyType >= 0) {
                builder.apkVerifyType(apkVerifyType);
            }
        }

        // Forwards the WebView's user agent to the download request when one was given.
        if (!TextUtils.isEmpty(request.userAgent)) {
            builder.header("User-Agent", request.userAgent);
        }
        return builder.build();
    }

    private void startCurrentDownload() {
        if (destroyed || currentRequest == null || currentConfig == null) {
            return;
        }
        // The state becomes DOWNLOADING before start, so that updateProgress accepts progress. A
        // callback that arrives before start returns carries an id not yet stored, and it is
        // dropped.
        showDownloadingUi();
        trackMonitorEvent(currentRequest.url, null);
        currentDownloadId = getDownloadHost().start(currentConfig, 0, null, webViewDownloadObserver());
        // An id of zero or less means the host refused the task.
        if (currentDownloadId <= 0) {
            handleError("download start failed");
        }
    }

    /**
     * A new observer is made for each start. Each callback acts only for the id stored at that
     * moment, so callbacks from cancelled or replaced tasks are ignored.
     */
    private AndroidDownloadHost.Observer webViewDownloadObserver() {
        return new AndroidDownloadHost.Observer() {
            @Override
            public void onProgress(int downloadId, int status, float percent, long downloadedBytes, long totalBytes) {
                if (downloadId == currentDownloadId) {
                    updateProgress(percent, downloadedBytes, totalBytes);
                }
            }

            @Override
            public void onComplete(int downloadId, int status, File file) {
                if (downloadId == currentDownloadId) {
                    handleComplete(file.getAbsolutePath());
                }
            }

            @Override
            public void onError(int downloadId, int status, int errorCode, String message) {
                if (downloadId == currentDownloadId) {
                    handleError(message);
                }
            }
        };
    }

    /**
     * In DOWNLOADING it pauses, in PAUSED it resumes, and in FAILED it starts a fresh task. In
     * IDLE or COMPLETED a click does nothing.
     */
    private void handleStateAction() {
        if (destroyed || currentRequest == null) {
            return;
        }
        if (state == State.DOWNLOADING && currentDownloadId > 0) {
            AndroidDownloadHost host = downloadHost;
            if (host == null) return;
            host.pause(currentDownloadId);
            // PAUSED makes updateProgress ignore any progress that still arrives after the pause.
            state = State.PAUSED;
            if (fileSizeText != null) {
                fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_paused));
            }
            setStateIconPaused();
            return;
        }
        if (state == State.PAUSED && currentDownloadId > 0) {
            AndroidDownloadHost host = downloadHost;
            if (host == null) return;
            host.resume(currentDownloadId);
            state = State.DOWNLOADING;
            setStateIconDownloading();
            return;
        }
        // A retry asks the host for a new task with a new id; it reuses currentConfig when the IO
        // preparation has finished.
        if (state == State.FAILED) {
            if (currentConfig == null) {
                currentConfig = buildConfig(currentRequest);
            }
            showDownloadingUi();
            currentDownloadId = getDownloadHost().start(currentConfig, 0, null, webViewDownloadObserver());
            if (currentDownloadId <= 0) {
                handleError("download start failed");
            }
        }
    }

    private void updateProgress(float percent, long downloadedBytes, long totalBytes) {
        if (destroyed || state != State.DOWNLOADING) {
            return;
        }
        // percent is treated as a fraction. For example, 0.456 becomes 45, 1.2 clamps to 100, and
        // a negative value becomes 0.
        int progress = Math.max(0, Math.min(100, (int) (percent * 100)));
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
        // The size text only changes when the total is known; otherwise the previous text stays.
        if (fileSizeText != null && totalBytes > 0) {
            fileSizeText.setText(formatBytes(downloadedBytes) + "/" + formatBytes(totalBytes));
        }
    }

    private void handleComplete(String filePath) {
        if (destroyed) {
            return;
        }

        // Captured first so that the delayed dismiss targets this task even if the id changes
        // later.
        int completedDownloadId = currentDownloadId;
        // COMPLETED is set and the completion event is tracked before the file is checked. A
        // missing file then turns the state into FAILED.
        state = State.COMPLETED;
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
        if (fileSizeText != null) {
            fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_complete));
        }
        trackMonitorEvent(currentRequest != null ? currentRequest.url : "", Constants.WebViewEventType.DOWNLOAD_COMPLETE);

        File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
        if (file == null || !file.exists()) {
            handleError("downloaded file missing");
            return;
        }

        // The dismiss is scheduled only when the file exists; the "complete" text then shows for
        // 300 ms.
        scheduleCompletedUiDismiss(completedDownloadId);
        if (currentRequest != null && currentRequest.isApk()) {
            handleApkComplete(file);
        } else {
            openDownloadedFile(file);
        }
    }

    /**
     * When the controller is destroyed, startCurrentDownload returns at once. A missing file
     * instead starts a real download.
     */
    private void handleCachedComplete(File file) {
        if (destroyed || file == null || !file.exists()) {
            startCurrentDownload();
            return;
        }
        // Set to IDLE rather than COMPLETED because the bar is never shown for a cached file.
        state = State.IDLE;
        if (downloadView != null) {
            downloadView.setVisibility(View.GONE);
        }
        trackMonitorEvent(currentRequest != null ? currentRequest.url : "", Constants.WebViewEventType.DOWNLOAD_COMPLETE);
        if (currentRequest != null && currentRequest.isApk()) {
            handleApkComplete(file);
        } else {
            openDownloadedFile(file);
        }
    }

    private void scheduleCompletedUiDismiss(int completedDownloadId) {
        mainHandler.postDelayed(() -> hideCompletedDownloadUi(completedDownloadId), COMPLETED_DISMISS_DELAY_MS);
    }

    /**
     * Parses the APK on the IO executor and falls back to the configured packageName when parsing
     * fails. Any exception from building the JSON or firing the event is swallowed. If the
     * executor rejects the task, the state becomes FAILED, so the posted dismiss no longer hides
     * the bar.
     */
    private void handleApkComplete(File file) {
        boolean submitted = AsyncExecutor.tryExecuteIO(() -> {
            String realPackageName = readPackageNameFromApk(file);
            AsyncExecutor.runOnMain(() -> {
                if (destroyed) return;
                String effectivePackageName = TextUtils.isEmpty(realPackageName) ? packageName : realPackageName;
                try {
                    JSONObject extras = new JSONObject()
                            .put("filePath", file.getAbsolutePath())
                            .put("packageName", effectivePackageName)
                            .put("actionUrl", currentRequest != null ? currentRequest.url : "");
                    DirichletRuntime.getInstance().triggerInstallEvent(
                            4,
                            0,
                            0,
                            instanceId,
                            surfaceId,
                            extras.toString()
                    );
                } catch (Throwable ignored) {
                }
            });
        });
        if (!submitted) {
            handleError("package inspection executor is saturated");
        }
    }

    /**
     * Returns true whenever the package is installed, even when there is no launch intent or the
     * launch throws. Failures are reported with the package name attached.
     */
    private boolean openInstalledAppIfInstalled(String realUrl) {
        if (!isPackageInstalled(packageName)) {
            return false;
        }

        trackMonitorEvent(realUrl, null);
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK is required because the launch goes through the application context.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } catch (Throwable e) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("source", "WebViewDownloadController");
            map.put("package_name", packageName);
            InterErrorUtils.trackInternalError(InterErrCode.FAIL_TO_START_ACTION_VIEW, e, map);
        }
        return true;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; that case
     * and any other throwable return false.
     */
    private boolean isPackageInstalled(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            return info != null;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * The content URI uses an authority built from the host app's package name, and the read-grant
     * flag gives the viewing app access to it. Failures are reported and the method returns
     * without retrying.
     */
    private void openDownloadedFile(File file) {
        try {
            Uri uri = TapADFileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".com.tds.ad.fileprovider",
                    file
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Falls back to "*/*" when the WebView gave no MIME type.
            String mimeType = currentRequest != null && !TextUtils.isEmpty(currentRequest.mimeType)
                    ? currentRequest.mimeType
                    : "*/*";
            intent.setDataAndType(uri, mimeType);
            context.startActivity(intent);
        } catch (Throwable th) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("source", "WebViewDownloadController");
            InterErrorUtils.trackInternalError(InterErrCode.FAIL_TO_START_ACTION_VIEW, th, map);
        }
    }

    /**
     * Reads only the package name from the archive. A null file, a path that is not a file, or any
     * parse failure returns null.
     */
    private String readPackageNameFromApk(File apkFile) {
        try {
            if (apkFile == null || !apkFile.isFile()) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            return info == null ? null : info.packageName;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * APK downloads are named from package name, md5 and app name when all are known.
     */
    private String resolveDownloadFileName(WebViewDownloadRequest request) {
        if (request == null) {
            return "";
        }
        // All three values must be non-empty; otherwise the name supplied by the WebView is used
        // unchanged.
        if (request.isApk()
                && !TextUtils.isEmpty(packageName)
                && !TextUtils.isEmpty(apkMd5)
                && !TextUtils.isEmpty(appName)) {
            return DownloadUtils.generateFileName(packageName, apkMd5, appName);
        }
        return request.fileName;
    }

    /**
     * Scans the default directory first, then the legacy ones, and returns the first APK whose
     * parsed package matches packageName and which the host accepts for this config. Every
     * candidate APK is parsed.
     */
    private File findCachedApkByPackage(AndroidDownloadRequest config) {
        if (TextUtils.isEmpty(packageName) || config == null) {
            return null;
        }
        for (File dir : downloadCacheRoots()) {
            // The extension test ignores case, so "Game.APK" matches as well; a directory that is
            // missing or cannot be listed yields null and is skipped.
            File[] apks = dir.listFiles((d, name) -> name != null && name.toLowerCase(Locale.US).endsWith(".apk"));
            if (apks == null) continue;
            for (File apk : apks) {
                String cachedPackage = readPackageNameFromApk(apk);
                if (packageName.equals(cachedPackage) && getDownloadHost().isCompletedFileValid(config, apk)) {
                    return apk;
                }
            }
        }
        return null;
    }

    /**
     * Removes duplicate directories by canonical path, so a legacy path that resolves to the
     * default directory is scanned only once.
     */
    private List<File> downloadCacheRoots() {
        List<File> roots = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        addDownloadCacheRoot(roots, seen, DownloadUtils.getDefaultDownloadDir(context));
        for (File dir : DownloadUtils.getLegacyDownloadDirs(context)) {
            addDownloadCacheRoot(roots, seen, dir);
        }
        return roots;
    }

    /**
     * A null dir is skipped. If getCanonicalPath throws, the absolute path serves as the dedup key
     * instead.
     */
    private void addDownloadCacheRoot(List<File> roots, Set<String> seen, File dir) {
        try {
            if (dir != null && seen.add(dir.getCanonicalPath())) {
                roots.add(dir);
            }
        } catch (Throwable ignored) {
            if (seen.add(dir.getAbsolutePath())) {
                roots.add(dir);
            }
        }
    }

    /**
     * A null type is sent as 0 and is used for starts and launches; completions pass
     * DOWNLOAD_COMPLETE. A null URL is sent as "".
     */
    private void trackMonitorEvent(String realUrl, Integer webViewEventType) {
        if (sessionId <= 0) {
            return;
        }
        int eventType = webViewEventType == null ? 0 : webViewEventType;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (instanceId > 0 && surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    instanceId,
                    surfaceId,
                    7,
                    sessionId,
                    eventType,
                    realUrl == null ? "" : realUrl
            );
        } else {
            runtime.triggerInteractionEvent(
                    7,
                    sessionId,
                    eventType,
                    realUrl == null ? "" : realUrl
            );
        }
    }

    /**
     * After this, observer callbacks for the old task are ignored because the id is -1.
     */
    private void cancelCurrentDownload() {
        cancelActiveTaskOnly();
        currentRequest = null;
        currentConfig = null;
        currentDownloadId = -1;
        state = State.IDLE;
        if (downloadView != null) {
            downloadView.setVisibility(View.GONE);
        }
    }

    /**
     * Does not reset any field or the UI; tasks in FAILED or COMPLETED are not cancelled, and the
     * host is never created just to cancel.
     */
    private void cancelActiveTaskOnly() {
        if (currentDownloadId > 0 && (state == State.DOWNLOADING || state == State.PAUSED)) {
            AndroidDownloadHost host = downloadHost;
            if (host != null) {
                host.cancel(currentDownloadId);
            }
        }
    }

    /**
     * Shows the bar with the error text and the pause icon. The id and progress stay as they were,
     * and a click on the state icon then retries.
     */
    private void handleError(String message) {
        if (destroyed) {
            return;
        }
        state = State.FAILED;
        if (downloadView != null) {
            downloadView.setVisibility(View.VISIBLE);
        }
        if (fileSizeText != null) {
            fileSizeText.setText(context.getString(R.string.tapad_dirichlet_download_error));
        }
        setStateIconPaused();
    }

    /**
     * Brings the bar above the WebView content and resets progress to 0.
     */
    private void showDownloadingUi() {
        state = State.DOWNLOADING;
        if (downloadView != null) {
            downloadView.setVisibility(View.VISIBLE);
            downloadView.bringToFront();
        }
        if (fileNameText != null && currentRequest != null) {
            fileNameText.setText(currentRequest.fileName);
        }
        if (fileSizeText != null && currentRequest != null) {
            // Shows the size reported by the WebView, not the APK's expected size; when that size
            // is unknown the text is blank.
            fileSizeText.setText(currentRequest.size > 0 ? formatBytes(currentRequest.size) : "");
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setStateIconDownloading();
    }

    private void setStateIconDownloading() {
        if (stateIcon != null) {
            stateIcon.setImageResource(R.drawable.tapad_webview_downloading_icon);
        }
    }

    private void setStateIconPaused() {
        if (stateIcon != null) {
            stateIcon.setImageResource(R.drawable.tapad_webview_downloading_pause_icon);
        }
    }

    /**
     * Insets are applied again on every dispatch. If the host is not attached yet, a one-shot
     * attach listener requests insets once and then removes itself.
     */
    private void installInsetListener(ViewGroup host) {
        host.setOnApplyWindowInsetsListener((v, insets) -> {
            applyDownloadBarInsets(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return insets;
        });
        if (host.isAttachedToWindow()) {
            host.requestApplyInsets();
        } else {
            host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    v.requestApplyInsets();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 70 dp at density 2.75 gives 192.5 + 0.5, which is
     * 193.
     */
    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Synchronized because it is reached from the IO executor through findReusableCompletedFile as
     * well as from the main thread.
     */
    private synchronized AndroidDownloadHost getDownloadHost() {
        if (downloadHost == null) {
            downloadHost = AndroidDownloadHost.get(context);
        }
        return downloadHost;
    }

    /**
     * Returns "" for zero or less, for example "512B" for 512, "1.5KB" for 1536 and "5.00MB" for
     * 5242880. The fixed locale keeps the output the same whatever the device's locale.
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1fKB", bytes / 1024.0);
        }
        return String.format(Locale.CHINA, "%.2fMB", bytes / 1024.0 / 1024.0);
    }

    /**
     * Download UI state machine.
     */
    public enum State {
        /**
         * Bar hidden and no task tracked; also the state after a cached file is reused.
         */
        IDLE,
        DOWNLOADING,
        PAUSED,
        /**
         * Bar visible with the error text; a click on the state icon retries.
         */
        FAILED,
        /**
         * Held only until the delayed dismiss or a new start.
         */
        COMPLETED
    }
}
