package com.tapsdk.tapad.internal.runtime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tapsdk.tapad.BundleUri;
import com.tapsdk.tapad.Messages;
import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;
import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;
import com.tapsdk.tapad.internal.runtime.file.WasmPrivateFileApi;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.install.AndroidInstallHost;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.stub.WasmAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.shake.ShakeManager;
import com.tapsdk.tapad.internal.runtime.storage.WasmSharedPreferenceApi;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinCallback;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinHandle;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinIcon;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinManager;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinOptions;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinRequest;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinResult;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinSource;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.tapsdk.tapad.internal.utils.WXUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HostAPIImpl {
    private static final String TAG = "HostAPI";

    private static final long APK_RELATIVE_EXPIRY_CUTOFF_SECONDS = 946_656_000L;
    private static final int DOWNLOAD_EXECUTION_PLAN_VERSION = 1;
    private static final String DOWNLOAD_EXECUTION_PLAN_FIELD = "downloadExecutionPlan";
    static final int DOWNLOAD_POLICY_REJECTED = -2;
    private static final int NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS = 30_000;
    private static final int NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS = 60_000;

    private static final int NAV_OPEN_URL = 0;
    private static final int NAV_OPEN_APP_STORE = 1;
    private static final int NAV_OPEN_DEEP_LINK = 2;
    private static final int NAV_OPEN_APP = 4;
    private static final int NAV_IS_INSTALLED = 5;
    private static final int NAV_OPEN_AD_INTERACTION = 6;
    private static final int NAV_SHOW_TOAST = 7;
    private static final int NAV_GET_FEATURE_FLAG_I32 = 8;
    private static final int NAV_OPEN_MINI_PROGRAM = 9;
    private static final int NAV_PIN_SHORTCUT = 10;
    private static final String SHORTCUT_ERROR_PIN_NOT_COMPLETED = "Shortcut pinning was not completed.";
    private static final String SHORTCUT_ERROR_CANNOT_CREATE = "Shortcut cannot be created.";
    private static final long SHORTCUT_FOCUS_FALLBACK_DELAY_MS = 1500L;
    private static final int SHORTCUT_PIN_ATTEMPT = 1;

    private static final int HAPTIC_FEEDBACK = 0;
    private static final int HAPTIC_VIBRATE = 1;
    private static final int HAPTIC_VIBRATE_CANCEL = 2;

    private static final int SHAKE_CONFIG = 0;
    private static final int SHAKE_START = 1;
    private static final int SHAKE_STOP = 2;
    private static final int SHAKE_RESET = 3;
    private static final int SHAKE_IS_ACTIVE = 4;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Ad surface bindings registered through registerAdSurface.
    private final SparseArray<AdSurfaceBinding> mAdSurfaceBindings = new SparseArray<>();

    // Video owner records, keyed by host video handle.
    private final Object mVideoOwnerLock = new Object();
    private final SparseArray<VideoOwner> mVideoOwnersByHandle = new SparseArray<>();

    private final Object mShortcutIconTargetLock = new Object();
    private final List<MechanicalImageLoader.Request> mShortcutIconTargets = new ArrayList<>();
    private final Object mShortcutPinSessionLock = new Object();
    private final List<ShortcutPinSession> mShortcutPinSessions = new ArrayList<>();

    private int mNextOverlayId = 1;

    private final Context mContext;
    private final SurfaceSessionRegistry mSurfaceSessions;
    private final VideoPlayer mVideoPlayer;
    private final AndroidDownloadHost mDownloadHost;
    private final DownloadInteractionReporter mDownloadInteractionReporter;
    private final AndroidInstallHost mInstallHost;
    private final AndroidEnvironmentHost mEnvironmentHost;
    private final AssetTransferExecutor mAssetTransferExecutor;
    private final HttpClient mHttpClient = HttpClient.getInstance();
    private final CallbackRegistry mCallbackRegistry = CallbackRegistry.getInstance();
    private volatile Set<String> mPreviewHttpAllowedHosts = Collections.emptySet();

    private Vibrator mHapticVibrator;
    private Runnable mHapticCancelRunnable;
    private ShakeManager mShakeManager;
    private final Runnable mPrivacyChanged = () -> mMainHandler.post(() -> {
        if (!AndroidPrivacyPolicy.allowsSensor() && mShakeManager != null) {
            mShakeManager.stop();
        }
    });

    private static String videoCallbackPayload(int handle, Integer code) {
        org.json.JSONObject event = new org.json.JSONObject();
        try {
            event.put("handle", handle);
            if (code != null) {
                event.put("code", code.intValue());
            }
        } catch (org.json.JSONException e) {
            return "{}";
        }
        return event.toString();
    }

    private int mLastTouchXDp10 = -1;
    private int mLastTouchYDp10 = -1;
    public HostAPIImpl(Context context, SurfaceSessionRegistry surfaceSessions) {
        this(context, surfaceSessions, null);
    }

    public HostAPIImpl(Context context, SurfaceSessionRegistry surfaceSessions,
                       DownloadInteractionReporter downloadInteractionReporter) {
        mContext = context;
        mSurfaceSessions = surfaceSessions;
        mVideoPlayer = new VideoPlayer(context);
        mDownloadHost = AndroidDownloadHost.get(context);
        mDownloadInteractionReporter = downloadInteractionReporter;
        mInstallHost = new AndroidInstallHost(context, mMainHandler);
        mEnvironmentHost = new AndroidEnvironmentHost(context);
        AndroidPrivacyPolicy.addListener(mPrivacyChanged);
        mAssetTransferExecutor = new AssetTransferExecutor(context,
                bytes -> DirichletRuntime.getInstance().submitAssetFact(bytes));
        initVideoPlayer();
        initHttpClient();
    }

    public void registerAdSurface(int implId, WasmModule module, Object adImpl, AdCallbackListener callbackListener) {
        registerAdSurface(implId, module, adImpl, callbackListener, null);
    }

    public void registerAdSurface(int implId, WasmModule module, Object adImpl,
                                  AdCallbackListener callbackListener, Activity callerActivity) {
        if (implId >= 0 && module != null) {
            synchronized (mAdSurfaceBindings) {
                mAdSurfaceBindings.put(implId, new AdSurfaceBinding(module, adImpl, callbackListener, callerActivity));
            }
        }
    }

    // A snapshot is alive only while its renderer is still the one registered
    // for its surface.
    private boolean isRendererAlive(RendererSnapshot snapshot) {
        return snapshot != null && snapshot.renderer != null
                && mSurfaceSessions.rendererForSurface(snapshot.surfaceId) == snapshot.renderer;
    }

    private int allocateOverlayId() {
        if (mNextOverlayId == Integer.MAX_VALUE) mNextOverlayId = 1;
        return mNextOverlayId++;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachVideo(int handle, int viewId, RendererSnapshot owner) {
        if (!isRendererAlive(owner)) return;
        ViewRenderer renderer = owner.renderer;
        if (!isVideoOwnedBySnapshot(handle, owner)) return;

        View view = renderer.getView(viewId);
        View videoView = mVideoPlayer.acquireViewForMount(handle);
        if (!(view instanceof ViewGroup) || videoView == null) {
            destroyVideoForRenderer(handle, renderer);
            return;
        }

        // 创建 LayoutParams：宽高 MATCH_PARENT，位置居中
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.gravity = android.view.Gravity.CENTER;
        View.OnTouchListener touchListener = null;
        View.OnClickListener clickListener = null;
        boolean delegateClick = false;

        if (view.isClickable()) {
            delegateClick = true;
            final float dens = view.getResources().getDisplayMetrics().density;
            touchListener = (v, event) -> {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    mLastTouchXDp10 = (int) ((event.getX() + v.getLeft()) / dens * 10f);
                    mLastTouchYDp10 = (int) ((event.getY() + v.getTop()) / dens * 10f);
                }
                return false;
            };
            // 点击：让 video view 代理点击事件给父 view
            clickListener = v -> view.performClick();
        }

        if (!renderer.attachVideoView(viewId, handle, videoView, lp, touchListener, clickListener, delegateClick,
                () -> destroyVideoForRenderer(handle, renderer))) {
            destroyVideoForRenderer(handle, renderer);
        }
    }

    private void initVideoPlayer() {
        // 设置进度回调
        mVideoPlayer.setProgressCallback((handle, current, duration) -> {
            if (!isVideoOwnerAlive(handle)) return;
            Integer callbackId = mCallbackRegistry.get(handle, CallbackRegistry.CallbackType.VIDEO_PROGRESS);
            if (callbackId != null) {
                int curMs = (int)(current * 1000.0f);
                int durMs = (int)(duration * 1000.0f);
                DirichletRuntime.getInstance().triggerCallbackWithCoords(callbackId, curMs, durMs);
            }
        });

        // 设置播放完成回调
        mVideoPlayer.setCompleteCallback(handle -> {
            if (!isVideoOwnerAlive(handle)) return;
            triggerRegisteredCallback(
                    handle,
                    CallbackRegistry.CallbackType.VIDEO_COMPLETE,
                    videoCallbackPayload(handle, null));
        });

        // 设置错误回调
        mVideoPlayer.setErrorCallback((handle, what, extra) -> {
            if (!isVideoOwnerAlive(handle)) return;
            triggerRegisteredCallback(
                    handle,
                    CallbackRegistry.CallbackType.VIDEO_ERROR,
                    videoCallbackPayload(handle, what));
        });

        // 设置重试回调（发送进度回调，参数为 -1，-1 表示重试中）
        mVideoPlayer.setRetryCallback((handle, current, duration) -> {
            if (isVideoOwnerAlive(handle)) {
                Integer callbackId = mCallbackRegistry.get(handle, CallbackRegistry.CallbackType.VIDEO_PROGRESS);
                if (callbackId != null) {
                    // 使用 -1 作为进度值，表示正在重试
                    DirichletRuntime.getInstance().triggerCallbackWithCoords(callbackId, -1, -1);
                }
            }
        });

        // 设置准备完成回调
        mVideoPlayer.setPreparedCallback(handle -> {
            if (!isVideoOwnerAlive(handle)) return;
            triggerRegisteredCallback(
                    handle,
                    CallbackRegistry.CallbackType.VIDEO_READY,
                    videoCallbackPayload(handle, null));
        });

        // 设置尺寸变化回调
        mVideoPlayer.setSizeCallback((handle, width, height) -> {
            if (!isVideoOwnerAlive(handle)) return;
            Integer callbackId = mCallbackRegistry.get(handle, CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED);
            if (callbackId != null) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(callbackId, width, height);
            }
        });

        // 设置首帧回调
        mVideoPlayer.setFirstFrameCallback(handle -> {
            if (!isVideoOwnerAlive(handle)) return;
            triggerRegisteredCallback(
                    handle,
                    CallbackRegistry.CallbackType.VIDEO_FIRST_FRAME,
                    videoCallbackPayload(handle, null));
        });
    }

    public void assetRuntimeShutdown() {
        mAssetTransferExecutor.release();
    }

    public void assetExecute(byte[] req) {
        mAssetTransferExecutor.execute(req);
    }

    public void callbackNative(int instanceId, int implId, String callbackName, String payloadJson) {
        if (instanceId == -1 && implId < 0
                && "onCoreAdnPrivacyCollection".equals(callbackName)) {
            try {
                org.json.JSONObject wire = new org.json.JSONObject(payloadJson);
                AndroidPrivacyPolicy.applyAdnCollectionPolicy(wire);
            } catch (Throwable ignored) {
                AndroidPrivacyPolicy.applyAdnCollectionPolicy(null);
            }
            return;
        }

        if (instanceId == -1 && implId < 0
                && "onCoreMediationPlatformEffects".equals(callbackName)) {
            try {
                org.json.JSONObject event = new org.json.JSONObject(payloadJson);
                if (event.optInt("schema_version", 0) == 1
                        && "shared_rust".equals(event.optString("owner"))
                        && "mediation_platform_effects".equals(event.optString("kind"))
                        && event.has("privacy_collection")) {
                    AndroidPrivacyPolicy.applyMediationCollectionPolicy(
                            event.optJSONObject("privacy_collection"));
                }
            } catch (Throwable ignored) {
            }
        }

        if ("onAdnDidUpdated".equals(callbackName)) {
            persistAdnDid(payloadJson);
            return;
        }
        if (implId >= 0) {
            DirichletRuntime.getInstance().dispatchSurfaceCallback(implId, callbackName, payloadJson);
            return;
        }
        if ("onCoreAdnTelemetryEvents".equals(callbackName)) {
            // Telemetry is reported from the runtime queue, not from this thread.
            DirichletRuntime.getInstance().runOnRuntimeQueue(
                    () -> CoreAdnTelemetryBridge.reportEvents(payloadJson)
            );
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (instanceId == -1) {
            DirichletRuntime.NativeCallback controlCallback =
                    runtime.getControlCallback(callbackName);
            if (controlCallback != null) {
                runtime.runOnRuntimeQueue(() -> {
                    if (runtime.getControlCallback(callbackName) == controlCallback) {
                        controlCallback.onCallback(callbackName, payloadJson);
                    }
                });
                return;
            }
        }
        if (instanceId >= -1) {
            DirichletRuntime.NativeCallback callback = runtime.getCallbackForInstance(instanceId);
            if (callback != null) {
                runtime.runOnRuntimeQueue(() -> {
                    if (runtime.getCallbackForInstance(instanceId) != callback) {
                        return;
                    }
                    // Runtime-affine callbacks run directly on the runtime queue.
                    if (isRuntimeAffineInstanceCallback(callbackName)) {
                        callback.onCallback(callbackName, payloadJson);
                        return;
                    }
                    // Other instance callbacks are delivered on the main thread.
                    mMainHandler.post(() -> {
                        if (runtime.getCallbackForInstance(instanceId) == callback) {
                            callback.onCallback(callbackName, payloadJson);
                        }
                    });
                });
            }
        }
    }

    private static boolean isRuntimeAffineInstanceCallback(String callbackName) {
        return "onAdnPlatformEffects".equals(callbackName);
    }

    private boolean isVideoOwnerAlive(VideoOwner owner, int handle) {
        if (owner == null) return false;

        synchronized (mVideoOwnerLock) {
            if (mVideoOwnersByHandle.get(handle) != owner) return false;
        }
        return mSurfaceSessions.rendererForSurface(owner.surfaceId) == owner.renderer;
    }

    private boolean isVideoOwnerAlive(int handle) {
        VideoOwner owner;
        synchronized (mVideoOwnerLock) {
            owner = mVideoOwnersByHandle.get(handle);
        }
        return isVideoOwnerAlive(owner, handle);
    }

    private boolean isVideoOwnedBySnapshot(int handle, RendererSnapshot snapshot) {
        if (snapshot == null) return false;
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(handle);
            return owner != null
                    && owner.surfaceId == snapshot.surfaceId
                    && owner.renderer == snapshot.renderer;
        }
    }

    private boolean matchesSurface(VideoOwner owner, int surfaceId) {
        return owner != null && surfaceId >= 0 && owner.surfaceId == surfaceId;
    }

    private VideoOwner videoOwnerForSurface(int surfaceId, int handle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(handle);
            return matchesSurface(owner, surfaceId) ? owner : null;
        }
    }

    private VideoOwner removeVideoOwnerForSurface(int surfaceId, int handle) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(handle);
            if (!matchesSurface(owner, surfaceId)) return null;
            mVideoOwnersByHandle.remove(handle);
            return owner;
        }
    }

    private boolean removeVideoOwnerIfMatches(int handle, int surfaceId, ViewRenderer renderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(handle);
            if (owner == null || owner.surfaceId != surfaceId || owner.renderer != renderer) {
                return false;
            }
            mVideoOwnersByHandle.remove(handle);
            return true;
        }
    }

    private boolean removeVideoOwnerIfMatchesRenderer(int handle, ViewRenderer renderer) {
        synchronized (mVideoOwnerLock) {
            VideoOwner owner = mVideoOwnersByHandle.get(handle);
            if (owner == null || owner.renderer != renderer) return false;
            mVideoOwnersByHandle.remove(handle);
            return true;
        }
    }

    private boolean removeVideoOwnerIfMatches(int handle, RendererSnapshot snapshot) {
        if (snapshot == null) return false;
        return removeVideoOwnerIfMatches(handle, snapshot.surfaceId, snapshot.renderer);
    }

    private void setVideoOwner(int handle, RendererSnapshot snapshot) {
        if (handle < 0 || snapshot == null || snapshot.renderer == null) return;
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.put(handle, new VideoOwner(snapshot.surfaceId, snapshot.renderer));
        }
    }

    private void triggerRegisteredCallback(int handle, CallbackRegistry.CallbackType type, String payloadJson) {
        Integer callbackId = mCallbackRegistry.get(handle, type);
        if (callbackId != null) {
            DirichletRuntime.getInstance().triggerCallback(callbackId, payloadJson);
        }
    }

    private void destroyVideoHandleAndDetachView(int handle, ViewRenderer renderer) {
        destroyVideoHandleNow(handle);
        if (renderer != null) {
            renderer.detachVideoView(handle);
        }
    }

    private void destroyVideoHandleNow(int handle) {
        mVideoPlayer.destroy(handle);
        mCallbackRegistry.unregisterAll(handle);
    }

    private void destroyVideoForRenderer(int handle, ViewRenderer renderer) {
        Runnable teardown = () -> {
            if (removeVideoOwnerIfMatchesRenderer(handle, renderer)) {
                destroyVideoHandleNow(handle);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            teardown.run();
        } else {
            mMainHandler.post(teardown);
        }
    }

    public void pauseAllVideos() {
        mMainHandler.post(mVideoPlayer::pauseAll);
    }

    public void resumeAllVideos() {
        mMainHandler.post(mVideoPlayer::resumeAll);
    }

    public void destroySurfacesForInstance(int instanceId) {
        for (SurfaceSession session : mSurfaceSessions.sessionsForInstance(instanceId)) {
            if (session != null) {
                releaseOverlaysForSurface(session.surfaceId(), session.renderer());
                releaseVideosForSurface(session.surfaceId(), session.renderer());
            }
        }
        mSurfaceSessions.destroySurfacesForInstance(instanceId);
    }

    public void release() {
        AndroidPrivacyPolicy.removeListener(mPrivacyChanged);
        assetRuntimeShutdown();
        mVideoPlayer.releaseAll();
        synchronized (mVideoOwnerLock) {
            mVideoOwnersByHandle.clear();
        }
        clearViewQueryCache();
        mHttpClient.shutdown();
        mInstallHost.release();
        mEnvironmentHost.release();
        cancelHapticVibration();
        clearPendingShortcutIconLoads();
        cancelShortcutPinSessions();
        ShakeManager shakeManager = mShakeManager;
        if (shakeManager != null) {
            mShakeManager = null;
            runOnMainSync(() -> {
                shakeManager.release();
                return Boolean.TRUE;
            });
        }
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.clear();
        }
        mNextOverlayId = 1;
    }

    public int capability(int kind, String arg1) {
        switch (kind) {
            case 1:
                return hostFeatureBitset();
            case 2:
                return 0;
            case 10:
                return 1;
            case 11:
                return hasPermission("android.permission.VIBRATE") ? 1 : 0;
            case 12:
                if (Build.VERSION.SDK_INT < 33) {
                    return 1;
                }
                return hasPermission("android.permission.POST_NOTIFICATIONS") ? 1 : 0;
            case 13:
            case 14:
                return 1;
            case 15:
                return mContext.getPackageManager().hasSystemFeature("android.hardware.sensor.accelerometer")
                        ? 1 : 0;
            case 16:
                return 1;
            case 17:
                return mInstallHost.canRequestPackageInstalls() ? 1 : 0;
            case 18:
                return 1;
            case 19:
                return Build.VERSION.SDK_INT;
            case 20:
                return 1;
            default:
                return -1;
        }
    }

    public boolean configurePreviewHttpAllowedHosts(List<String> hosts) {
        // Preview HTTP host allow-lists are not supported.
        return false;
    }

    private boolean hasPermission(String permission) {
        try {
            return mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean hasVibratePermission() {
        try {
            return mContext.checkCallingOrSelfPermission(
                    Manifest.permission.VIBRATE
            ) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private int hostFeatureBitset() {
        return 57343;
    }

    private boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;
        try {
            return mContext.getPackageManager().getLaunchIntentForPackage(packageName) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public int download(int cmd, String argJson, int handle) {
        switch (cmd) {
            case 0:
                return mDownloadHost.start(argJson, handle, new AndroidDownloadHost.NotificationSpec("下载中"), runtimeDownloadObserver(0));
            case 1:
                return downloadStartAdvanced(argJson, handle);
            case 2:
                mDownloadHost.pause(handle);
                return 0;
            case 3:
                mDownloadHost.resume(handle);
                return 0;
            case 4:
                mDownloadHost.cancel(handle);
                return 0;
            default:
                return -1;
        }
    }

    public int install(int command, int task_id, String file_path, String argsJson) {
        return mInstallHost.execute(command, task_id, file_path, argsJson);
    }

    private int downloadStartAdvanced(String argJson, int handle) {
        if (argJson == null || argJson.length() > 524_288) return -1;
        try {
            org.json.JSONObject config = new org.json.JSONObject(argJson);
            AdvancedDownloadUrls urls = normalizeAdvancedDownloadUrls(config);
            if (!hasSafeAdvancedDownloadFileName(config)) return -1;
            int executionPlanToken = parseDownloadCompletionToken(config);
            AndroidDownloadRequest.Builder b = new AndroidDownloadRequest.Builder()
                    .targetDirectory(mDownloadHost.getDefaultDirectory().getAbsolutePath());
            for (int i = 0; i < urls.urls.size(); i++) {
                b.url(urls.urls.get(i), urls.deadlines.get(i));
            }
            if (urls.rawList) b.resumable(false);
            if (config.has("fileName")) b.fileName(config.getString("fileName"));
            if (config.has("md5")) b.md5(config.getString("md5"));
            if (config.has("expectedSize"))b.expectedSize(config.getLong("expectedSize"));
            if (config.has("apkVerifyType")) b.apkVerifyType(config.getInt("apkVerifyType"));
            if (config.has("resumable") && !urls.rawList) {
                b.resumable(config.getBoolean("resumable"));
            }
            if (config.has("connectTimeout")) {
                b.connectTimeout(config.getInt("connectTimeout"));
            }
            if (config.has("readTimeout")) {
                b.readTimeout(config.getInt("readTimeout"));
            }
            if (config.has("maxRetries")) b.maxRetries(config.getInt("maxRetries"));
            if (config.has("headers")) {
                org.json.JSONObject headers = config.getJSONObject("headers");
                java.util.Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    b.header(key, headers.getString(key));
                }
            }
            if (urls.rawExpiryProvided) {
                b.connectTimeout(boundedPositiveTimeout(
                        config.optInt("connectTimeout", NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_CONNECT_TIMEOUT_MS));
                b.readTimeout(boundedPositiveTimeout(
                        config.optInt("readTimeout", NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS),
                        NEGOTIATED_DOWNLOAD_READ_TIMEOUT_MS));
            }
            int res = mDownloadHost.start(b.build(), handle,
                    new AndroidDownloadHost.NotificationSpec(
                            config.optString("title", "下载中"),
                            config.optString("iconUrl", "")),
                    runtimeDownloadObserver(executionPlanToken));
            reportDownloadInteractionSafely(config, res);
            return res;
        } catch (UnsupportedDownloadPlanException e) {
            return DOWNLOAD_POLICY_REJECTED;
        } catch (Exception e) {
            return -1;
        }
    }

    public static final class AdvancedDownloadUrls {
        final List<String> urls = new ArrayList<>();
        final List<Long> deadlines = new ArrayList<>();
        final boolean rawList;
        final boolean rawExpiryProvided;

        public AdvancedDownloadUrls(boolean rawList, boolean rawExpiryProvided) {
            this.rawList = rawList;
            this.rawExpiryProvided = rawExpiryProvided;
        }
    }

    private AdvancedDownloadUrls normalizeAdvancedDownloadUrls(org.json.JSONObject config)
            throws org.json.JSONException {
        boolean hasUrls = config.has("urls");
        boolean hasUrlExpire = config.has("urlExpire");
        boolean rawExpiryProvided = hasUrls || hasUrlExpire;
        AdvancedDownloadUrls result = new AdvancedDownloadUrls(hasUrls, rawExpiryProvided);
        long startTime = System.currentTimeMillis() / 1000;
        if (!hasUrls) {
            Object url = config.get("url");
            if (!(url instanceof String) || ((String) url).isEmpty()) {
                throw new org.json.JSONException("url must be a non-empty string");
            }
            long expiry = Long.MAX_VALUE;
            if (hasUrlExpire) {
                Object rawExpiry = config.get("urlExpire");
                if (!(rawExpiry instanceof Integer) && !(rawExpiry instanceof Long)) {
                    throw new org.json.JSONException("urlExpire must be an integer");
                }
                expiry = normalizeApkExpiry(((Number) rawExpiry).longValue(), startTime);
            }
            if (expiry > startTime) {
                result.urls.add((String) url);
                result.deadlines.add(expiry);
            }
        } else {
            Object rawUrls = config.get("urls");
            Object rawExpires = config.get("urlExpires");
            if (!(rawUrls instanceof org.json.JSONArray)
                    || !(rawExpires instanceof org.json.JSONArray)) {
                throw new org.json.JSONException("urls and urlExpires must be arrays");
            }
            org.json.JSONArray urls = (org.json.JSONArray) rawUrls;
            org.json.JSONArray expires = (org.json.JSONArray) rawExpires;
            if (urls.length() == 0 || expires.length() != urls.length()) {
                throw new org.json.JSONException("urls must be non-empty with aligned expiries");
            }
            Object primary = config.get("url");
            if (!(primary instanceof String) || ((String) primary).isEmpty()) {
                throw new org.json.JSONException("url must be a non-empty string");
            }
            for (int i = 0; i < urls.length(); i++) {
                Object url = urls.get(i);
                Object rawExpiry = expires.get(i);
                if (!(url instanceof String) || ((String) url).isEmpty()) {
                    throw new org.json.JSONException("urls entries must be non-empty strings");
                }
                if (!(rawExpiry instanceof Integer) && !(rawExpiry instanceof Long)) {
                    throw new org.json.JSONException("urlExpires entries must be integers");
                }
                if (i == 0 && !primary.equals(url)) {
                    throw new org.json.JSONException("url must equal urls[0]");
                }
                long expiry = normalizeApkExpiry(((Number) rawExpiry).longValue(), startTime);
                if (expiry > startTime) {
                    result.urls.add((String) url);
                    result.deadlines.add(expiry);
                }
            }
        }
        if (result.urls.isEmpty()) {
            throw new org.json.JSONException("no valid download URL at Host start time");
        }
        return result;
    }

    private static long normalizeApkExpiry(long declared, long startTime) {
        if (declared >= APK_RELATIVE_EXPIRY_CUTOFF_SECONDS) return declared;
        if (declared > 0 && startTime > Long.MAX_VALUE - declared) return Long.MAX_VALUE;
        if (declared < 0 && startTime < Long.MIN_VALUE - declared) return Long.MIN_VALUE;
        return startTime + declared;
    }

    private boolean hasSafeAdvancedDownloadFileName(org.json.JSONObject config) {
        try {
            Object raw = config.has("fileName") ? config.get("fileName") : null;
            if (raw != null && !(raw instanceof String)) return false;
            String explicit = (String) raw;
            String name;
            if (!TextUtils.isEmpty(explicit)) {
                name = explicit;
            } else {
                String url = null;
                if (config.has("urls")) {
                    org.json.JSONArray urls = config.getJSONArray("urls");
                    if (urls.length() > 0) url = urls.getString(0);
                } else if (config.has("url")) {
                    url = config.getString("url");
                }
                if (TextUtils.isEmpty(url)) return true;
                name = DownloadUtils.extractFileName(url);
            }
            if (name.contains("/") || name.contains("\\") || name.contains("\u0000")
                    || ".".equals(name) || "..".equals(name)) return false;
            File root = mDownloadHost.getDefaultDirectory().getCanonicalFile();
            File candidate = new File(root, name).getCanonicalFile();
            return root.equals(candidate.getParentFile())
                    && name.equals(candidate.getName());
        } catch (Exception ignored) {
            return false;
        }
    }

    public static final class UnsupportedDownloadPlanException extends Exception {
        public UnsupportedDownloadPlanException(String message) {
            super(message);
        }
    }

    private static int parseDownloadCompletionToken(org.json.JSONObject config)
            throws UnsupportedDownloadPlanException, org.json.JSONException {
        if (!config.has(DOWNLOAD_EXECUTION_PLAN_FIELD)) return 0;
        Object rawPlan = config.get(DOWNLOAD_EXECUTION_PLAN_FIELD);
        if (!(rawPlan instanceof org.json.JSONObject)) {
            throw new org.json.JSONException("download execution plan must be an object");
        }
        org.json.JSONObject plan = (org.json.JSONObject) rawPlan;
        long version = requireJsonInteger(plan, "version");
        if (version != DOWNLOAD_EXECUTION_PLAN_VERSION) {
            throw new UnsupportedDownloadPlanException("unsupported version");
        }
        long token = requireJsonInteger(plan, "completionToken");
        if (token <= 0 || token > Integer.MAX_VALUE) {
            throw new org.json.JSONException("download completion token is out of range");
        }
        return (int) token;
    }

    private static long requireJsonInteger(org.json.JSONObject value, String name)
            throws org.json.JSONException {
        Object raw = value.get(name);
        if (!(raw instanceof Integer) && !(raw instanceof Long)) {
            throw new org.json.JSONException(Messages.concat(name, " must be an integer"));
        }
        return ((Number) raw).longValue();
    }

    private static int boundedPositiveTimeout(int declared, int bounded) {
        return declared > 0 ? Math.min(declared, bounded) : bounded;
    }

    private void reportDownloadInteractionSafely(org.json.JSONObject config, int result) {
        int sessionId = config.optInt("sessionId", -1);
        if (sessionId <= 0) return;
        try {
            DownloadInteractionReporter reporter = mDownloadInteractionReporter;
            if (reporter != null) {
                reporter.report(config, result);
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            int phase = result > 0 ? 0 : 1;
            int instanceId = config.optInt("instanceId", -1);
            int surfaceId = config.optInt("surfaceId", -1);
            if (instanceId > 0 && surfaceId > 0) {
                runtime.triggerInteractionEvent(instanceId, surfaceId, phase, sessionId, result);
                return;
            }
            runtime.triggerInteractionEvent(phase, sessionId, result);
        } catch (Throwable ignored) {
        }
    }

    private AndroidDownloadHost.Observer runtimeDownloadObserver(int executionPlanToken) {
        return new AndroidDownloadHost.Observer() {
            @Override
            public void onProgress(int id, int callbackToken, float progress, long downloadedBytes, long totalBytes) {
                DirichletRuntime.getInstance().triggerDownloadEvent(0, id, callbackToken, (int)(progress * 100), 0);
            }
            @Override
            public void onComplete(int id, int callbackToken, File filePath) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                String absolutePath = filePath.getAbsolutePath();
                if (executionPlanToken > 0) {
                    try {
                        runtime.triggerInstallEvent(5, executionPlanToken, 0, -1, -1, absolutePath);
                    } catch (Throwable ignored) {
                    }
                }
                runtime.setDownloadFilePath(callbackToken, absolutePath);
                runtime.triggerDownloadEvent(1, id, callbackToken, 100, 0);
            }
            @Override
            public void onError(int id, int callbackToken, int errorCode, String errorMessage) {
                DirichletRuntime.getInstance().triggerDownloadEvent(2, id, callbackToken, 0, errorCode);
            }
            @Override
            public void onPaused(int id, int callbackToken, float progress) {
                DirichletRuntime.getInstance().triggerDownloadEvent(3, id, callbackToken, (int)(progress * 100), 0);
            }
            @Override
            public void onResumed(int id, int callbackToken, float progress) {
                DirichletRuntime.getInstance().triggerDownloadEvent(4, id, callbackToken, (int)(progress * 100), 0);
            }
            @Override
            public void onCanceled(int id, int callbackToken) {
                DirichletRuntime.getInstance().triggerDownloadEvent(5, id, callbackToken, 0, 0);
            }
        };
    }

    public int navigate(int cmd, String payload, String reserved) {
        int res;
        switch (cmd) {
            case NAV_IS_INSTALLED:
                return isPackageInstalled(payload) ? 1 : 0;
            case NAV_OPEN_APP:
                res = openApp(payload) ? 1 : 0;
                break;
            case NAV_OPEN_APP_STORE:
                res = openAppStore(payload) ? 1 : 0;
                break;
            case NAV_OPEN_DEEP_LINK:
                res = openDeepLink(payload, reserved) ? 1 : 0;
                break;
            case NAV_OPEN_URL:
                res = openUrl(payload) ? 1 : 0;
                break;
            case NAV_OPEN_MINI_PROGRAM:
                res = openMiniProgram(payload) ? 1 : 0;
                break;
            case NAV_SHOW_TOAST:
                return showToast(payload) ? 1 : 0;
            case NAV_GET_FEATURE_FLAG_I32:
                try {
                    return Integer.parseInt(reserved);
                } catch (Throwable ignored) {
                    return 0;
                }
            case NAV_PIN_SHORTCUT:
                return pinShortcut(payload, reserved);
            default:
                res = -1;
                break;
        }
        dispatchInteractionOpenResult(reserved, res);
        return res;
    }

    private boolean openApp(String packageName) {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean openAppStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return openUrl(BundleUri.concat("https://play.google.com/store/apps/details?id=", packageName));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean openDeepLink(String deepLink, String optionsJson) {
        if (TextUtils.isEmpty(deepLink)) return false;
        // A pre-conversion hook that handles the link replaces the platform intent.
        try {
            if (DirichletRuntime.getInstance().invokeMediaPreConversionHook("dp", deepLink)) {
                return true;
            }
        } catch (Throwable ignored) {
            // On hook failure, fall back to the scheme intent.
        }
        return startSchemeIntent(deepLink, extractDeepLinkTargetPackage(optionsJson));
    }

    private boolean openUrl(String url) {
        return startSchemeIntent(url);
    }

    private boolean openMiniProgram(String argsJson) {
        try {
            org.json.JSONObject args = new org.json.JSONObject(argsJson == null ? "{}" : argsJson);
            String appId = args.optString("wxAppId", "");
            String miniprogramId = args.optString("wxMiniProgramId", "");
            String miniprogramPath = args.optString("wxMiniProgramPath", "");
            String guestPackage = args.optString("packageName", "");
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(miniprogramId)
                    && TextUtils.equals(mContext.getApplicationContext().getPackageName(), guestPackage)
                    && WXUtil.launchMiniProgram(mContext, appId, miniprogramId, miniprogramPath, 0)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private boolean startSchemeIntent(String url) {
        return startSchemeIntent(url, null);
    }

    private boolean startSchemeIntent(String url, String targetPackage) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Intent intent;
            if (url.startsWith("intent:") || url.startsWith("intent://")) {
                 intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                 intent.addCategory(Intent.CATEGORY_BROWSABLE);
                 intent.setComponent(null);
                 intent.setSelector(null);
                 intent.setFlags(intent.getFlags()
                         & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                         | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                         | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                         | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            if (!TextUtils.isEmpty(targetPackage)) {
                intent.setPackage(targetPackage);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String extractDeepLinkTargetPackage(String optionsJson) {
        if (TextUtils.isEmpty(optionsJson)) return null;
        try {
            org.json.JSONObject json = new org.json.JSONObject(optionsJson);
            String targetPackage = json.optString("targetPackageName", "");
            return TextUtils.isEmpty(targetPackage) ? null : targetPackage;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private int pinShortcut(String payloadJson, String interactionContextJson) {
        InteractionOwner owner = extractInteractionOwner(interactionContextJson);
        org.json.JSONObject payload = null;
        try {
            payload = new org.json.JSONObject(payloadJson);
            String id = payload.optString("id", "");
            String shortLabel = payload.optString("shortLabel", "");
            String targetUrl = payload.optString("targetUrl", "");
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(shortLabel) || TextUtils.isEmpty(targetUrl)) {
                trackShortcutPinFallbackResult(payload, "invalid_payload", SHORTCUT_ERROR_CANNOT_CREATE, null);
                dispatchInteraction(owner, 1, -2);
                return SHORTCUT_PIN_ATTEMPT;
            }

            String source = payload.optString("source", "reward_floating_layer");
            if (TextUtils.isEmpty(source)) source = "reward_floating_layer";
            String trackId = payload.optString("trackId", "");
            Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.putExtra("tapad_shortcut_source", source);
            targetIntent.putExtra("tapad_shortcut_request_id", payload.optString("requestId", ""));
            targetIntent.putExtra("tapad_shortcut_track_id", trackId);
            targetIntent.putExtra("tapad_track_id", trackId);
            targetIntent.putExtra("tapad_shortcut_interaction_type", payload.optInt("interactionType", 0));

            if (targetIntent.resolveActivity(mContext.getPackageManager()) == null) {
                trackShortcutPinFallbackResult(payload, "target_unresolvable", SHORTCUT_ERROR_CANNOT_CREATE, null);
                dispatchInteraction(owner, 1, -3);
                return SHORTCUT_PIN_ATTEMPT;
            }

            ShortcutPinIcon fallbackIcon = resolveShortcutFallbackIcon();
            String iconUrl = payload.optString("iconUrl", "");
            if (TextUtils.isEmpty(iconUrl)) {
                startShortcutPinRequest(payload, owner, targetIntent, fallbackIcon);
            } else {
                loadShortcutIconAndRequest(payload, owner, targetIntent, fallbackIcon, iconUrl);
            }
            return SHORTCUT_PIN_ATTEMPT;
        } catch (Throwable t) {
            if (payload != null) {
                trackShortcutPinFallbackResult(payload, "exception", shortcutErrorMessage(t), null);
            }
            dispatchInteraction(owner, 1, -1);
            return SHORTCUT_PIN_ATTEMPT;
        }
    }

    private ShortcutPinRequest buildShortcutPinRequest(
            org.json.JSONObject payload,
            Intent targetIntent,
            ShortcutPinIcon icon
    ) {
        ShortcutPinRequest.Builder builder = new ShortcutPinRequest.Builder(
                payload.optString("id", ""),
                payload.optString("shortLabel", ""),
                targetIntent,
                icon
        );
        String longLabel = payload.optString("longLabel", "");
        if (!TextUtils.isEmpty(longLabel)) builder.setLongLabel(longLabel);
        String disabledMessage = payload.optString("disabledMessage", "");
        if (!TextUtils.isEmpty(disabledMessage)) builder.setDisabledMessage(disabledMessage);
        return builder.build();
    }

    private ShortcutPinIcon resolveShortcutFallbackIcon() {
        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        int appIcon = applicationInfo.icon;
        if (appIcon == 0) appIcon = applicationInfo.logo;
        if (appIcon != 0) {
            return ShortcutPinIcon.resource(appIcon);
        }
        return ShortcutPinIcon.resource(
                "android",
                android.R.drawable.sym_def_app_icon
        );
    }

    private void loadShortcutIconAndRequest(
            org.json.JSONObject payload,
            InteractionOwner owner,
            Intent targetIntent,
            ShortcutPinIcon fallbackIcon,
            String iconUrl
    ) {
        try {
            MechanicalImageLoader.Options options = MechanicalImageLoader.Options.builder()
                    .targetSize(256, 256)
                    .build();
            retainShortcutIconTarget(MechanicalImageLoader.loadBitmap(mContext, iconUrl, options,
                    (request, bitmap, resultFailure) -> {
                releaseShortcutIconTarget(request);
                ShortcutPinIcon icon = bitmap != null
                        ? ShortcutPinIcon.bitmap(bitmap)
                        : fallbackIcon;
                startShortcutPinRequest(payload, owner, targetIntent, icon);
            }));
        } catch (Throwable t) {
            startShortcutPinRequest(payload, owner, targetIntent, fallbackIcon);
        }
    }

    private void startShortcutPinRequest(
            org.json.JSONObject payload,
            InteractionOwner owner,
            Intent targetIntent,
            ShortcutPinIcon icon
    ) {
        ShortcutPinSession session = null;
        try {
            ShortcutPinRequest request = buildShortcutPinRequest(payload, targetIntent, icon);
            session = new ShortcutPinSession(
                    payload,
                    owner,
                    request.getId(),
                    System.currentTimeMillis()
            );
            retainShortcutPinSession(session);
            trackShortcutPinRequest(payload, request);
            long timeoutMs = payload.optLong("timeoutMs", 45_000L);
            ShortcutPinOptions options = new ShortcutPinOptions.Builder()
                    .setTimeoutMillis(Math.max(0L, timeoutMs))
                    .build();
            final ShortcutPinSession finalSession = session;
            ShortcutPinHandle handle = ShortcutPinManager.requestPinShortcut(
                    mContext,
                    request,
                    new ShortcutPinCallback() {
                        @Override
                        public void onResult(ShortcutPinResult result) {
                            completeShortcutPinSession(finalSession, result);
                        }
                    },
                    options
            );
            boolean completed;
            synchronized (session) {
                completed = session.dispatched;
                if (!completed) session.handle = handle;
            }
            if (!completed) {
                scheduleShortcutFocusFallback(session);
            } else {
                handle.cancel();
            }
        } catch (Throwable t) {
            if (session != null) {
                completeShortcutPinFailure(session, "exception", shortcutErrorMessage(t),
                        ShortcutPinStatus.ERROR.ordinal());
            } else {
                trackShortcutPinFallbackResult(payload, "exception", shortcutErrorMessage(t), null);
                dispatchInteraction(owner, 1, -1);
            }
        }
    }

    private void completeShortcutPinSession(ShortcutPinSession session, ShortcutPinResult result) {
        ShortcutPinHandle handle;
        Runnable fallback;
        synchronized (session) {
            if (session.dispatched) return;
            session.dispatched = true;
            handle = session.handle;
            session.handle = null;
            fallback = session.focusFallbackRunnable;
            session.focusFallbackRunnable = null;
        }
        if (fallback != null) mMainHandler.removeCallbacks(fallback);
        if (handle != null) handle.cancel();
        releaseShortcutPinSession(session);
        long elapsedMs = System.currentTimeMillis() - session.startedAtMs;
        trackShortcutPinResult(session.payload, result, elapsedMs);
        dispatchInteraction(
                session.owner,
                result.isSuccess() ? 4 : 1,
                result.getStatus().ordinal()
        );
    }

    private void completeShortcutPinFailure(
            ShortcutPinSession session,
            String status,
            String errorMessage,
            int nativeStatus
    ) {
        ShortcutPinHandle handle;
        Runnable fallback;
        synchronized (session) {
            if (session.dispatched) return;
            session.dispatched = true;
            handle = session.handle;
            session.handle = null;
            fallback = session.focusFallbackRunnable;
            session.focusFallbackRunnable = null;
        }
        if (fallback != null) mMainHandler.removeCallbacks(fallback);
        if (handle != null) handle.cancel();
        releaseShortcutPinSession(session);
        long elapsedMs = System.currentTimeMillis() - session.startedAtMs;
        trackShortcutPinFallbackResult(session.payload, status, errorMessage, elapsedMs);
        dispatchInteraction(session.owner, 1, nativeStatus);
    }

    private void scheduleShortcutFocusFallback(ShortcutPinSession session) {
        Runnable fallback = new Runnable() {
            @Override
            public void run() {
                runShortcutFocusFallback(session);
            }
        };
        synchronized (session) {
            if (session.dispatched) return;
            session.focusFallbackRunnable = fallback;
        }
        mMainHandler.postDelayed(fallback, SHORTCUT_FOCUS_FALLBACK_DELAY_MS);
    }

    private void runShortcutFocusFallback(ShortcutPinSession session) {
        synchronized (session) {
            if (session.dispatched) return;
            session.focusFallbackRunnable = null;
        }
        if (!hasShortcutSurfaceWindowFocus(session.owner)) {
            // The surface has no window focus yet; check again later.
            scheduleShortcutFocusFallback(session);
            return;
        }
        if (ShortcutPinManager.isPinnedShortcut(mContext, session.shortcutId)) {
            completeShortcutPinSession(session, new ShortcutPinResult(
                    session.shortcutId,
                    ShortcutPinStatus.SUCCESS,
                    ShortcutPinSource.PINNED_SHORTCUTS_QUERY,
                    true,
                    "Shortcut was found in pinned shortcuts after focus fallback."
            ));
        } else {
            completeShortcutPinFailure(
                    session,
                    "unconfirmed_after_focus",
                    SHORTCUT_ERROR_PIN_NOT_COMPLETED,
                    ShortcutPinStatus.CANCELLED_OR_TIMEOUT.ordinal()
            );
        }
    }

    private boolean hasShortcutSurfaceWindowFocus(InteractionOwner owner) {
        if (owner == null || owner.surfaceId <= 0) return true;
        try {
            SurfaceSession session = mSurfaceSessions.getLive(owner.surfaceId);
            if (session == null) return true;
            ViewRenderer renderer = session.renderer();
            if (renderer == null) return false;
            if (renderer instanceof DefaultViewRenderer) {
                return ((DefaultViewRenderer) renderer).hasActiveWindowFocus();
            }
            int rootViewId = renderer.getViewByID("root");
            View root = rootViewId >= 0 ? renderer.getView(rootViewId) : null;
            if (root == null) return false;
            if (root.hasWindowFocus()) return true;
            View rootView = root.getRootView();
            return rootView != null && rootView != root && rootView.hasWindowFocus();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void retainShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.add(session);
        }
    }

    private void releaseShortcutPinSession(ShortcutPinSession session) {
        synchronized (mShortcutPinSessionLock) {
            mShortcutPinSessions.remove(session);
        }
    }

    private void cancelShortcutPinSessions() {
        ArrayList<ShortcutPinSession> sessions;
        synchronized (mShortcutPinSessionLock) {
            if (mShortcutPinSessions.isEmpty()) return;
            sessions = new ArrayList<>(mShortcutPinSessions);
            mShortcutPinSessions.clear();
        }
        for (ShortcutPinSession session : sessions) {
            ShortcutPinHandle handle;
            Runnable fallback;
            synchronized (session) {
                session.dispatched = true;
                handle = session.handle;
                session.handle = null;
                fallback = session.focusFallbackRunnable;
                session.focusFallbackRunnable = null;
            }
            if (fallback != null) mMainHandler.removeCallbacks(fallback);
            if (handle != null) handle.cancel();
        }
    }

    private void retainShortcutIconTarget(MechanicalImageLoader.Request request) {
        synchronized (mShortcutIconTargetLock) {
            if (!request.isComplete()) mShortcutIconTargets.add(request);
        }
    }

    private void releaseShortcutIconTarget(MechanicalImageLoader.Request request) {
        synchronized (mShortcutIconTargetLock) {
            mShortcutIconTargets.remove(request);
        }
    }

    private void clearPendingShortcutIconLoads() {
        ArrayList<MechanicalImageLoader.Request> targets;
        synchronized (mShortcutIconTargetLock) {
            if (mShortcutIconTargets.isEmpty()) return;
            targets = new ArrayList<>(mShortcutIconTargets);
            mShortcutIconTargets.clear();
        }
        for (MechanicalImageLoader.Request target : targets) {
            target.cancel();
        }
    }

    private void trackShortcutPinFallbackResult(
            org.json.JSONObject payload,
            String shortcutStatus,
            String errorMessage,
            Long elapsedMs
    ) {
        java.util.Map<String, Object> params = shortcutTrackingBaseParams(payload);
        params.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        params.put("shortcut_result", "failed");
        if (!TextUtils.isEmpty(shortcutStatus)) params.put("shortcut_status", shortcutStatus);
        if (!TextUtils.isEmpty(errorMessage)) params.put("error_message", errorMessage);
        if (elapsedMs != null) params.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        AdnTelemetryHost.reportFact(8, params);
    }

    private void trackShortcutPinRequest(org.json.JSONObject payload, ShortcutPinRequest request) {
        java.util.Map<String, Object> params = shortcutTrackingBaseParams(payload);
        params.put("shortcut_id", request.getId());
        params.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        params.put("shortcut_is_retry", Boolean.FALSE);
        params.put("supports_pin_shortcut", ShortcutPinManager.isRequestPinShortcutSupported(mContext));
        AdnTelemetryHost.reportFact(7, params);
    }

    private void trackShortcutPinResult(org.json.JSONObject payload, ShortcutPinResult result, long elapsedMs) {
        java.util.Map<String, Object> params = shortcutTrackingBaseParams(payload);
        params.put("shortcut_id", result.getId());
        params.put("shortcut_attempt", SHORTCUT_PIN_ATTEMPT);
        params.put("shortcut_elapsed_ms", Math.max(0L, elapsedMs));
        params.put("shortcut_result", result.isSuccess() ? "success" : "failed");
        params.put("shortcut_status", result.getStatus().name().toLowerCase(Locale.ROOT));
        params.put("shortcut_source", result.getSource().name().toLowerCase(Locale.ROOT));
        params.put("shortcut_verified_pinned", result.isVerifiedPinned());
        if (!TextUtils.isEmpty(result.getMessage())) {
            params.put("error_message", result.getMessage());
        }
        AdnTelemetryHost.reportFact(8, params);
    }

    private java.util.Map<String, Object> shortcutTrackingBaseParams(org.json.JSONObject payload) {
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("template_id", payload.optInt("templateId", 0));
        putIfPresent(params, "request_id", payload.optString("requestId", ""));
        putIfPresent(params, "track_id", payload.optString("trackId", ""));
        putIfPresent(params, "shortcut_id", payload.optString("id", ""));
        putIfPresent(params, "shortcut_target_url", payload.optString("targetUrl", ""));
        putIfPresent(params, "shortcut_label", payload.optString("shortLabel", ""));
        putIfPresent(params, "shortcut_icon_url", payload.optString("iconUrl", ""));
        params.put("timeout_ms", Math.max(0L, payload.optLong("timeoutMs", 45_000L)));
        return params;
    }

    private void putIfPresent(java.util.Map<String, Object> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) params.put(key, value);
    }

    private String shortcutErrorMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return TextUtils.isEmpty(message)
                ? throwable.getClass().getSimpleName()
                : message;
    }

    private boolean showToast(String message) {
        if (TextUtils.isEmpty(message)) return false;
        mMainHandler.post(() -> {
            try {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
        });
        return true;
    }

    private InteractionOwner extractInteractionOwner(String contextJson) {
        if (TextUtils.isEmpty(contextJson)) {
            return new InteractionOwner(-1, -1, -1);
        }
        try {
            org.json.JSONObject context = new org.json.JSONObject(contextJson);
            return new InteractionOwner(
                    context.optInt("sessionId", -1),
                    context.optInt("instanceId", -1),
                    context.optInt("surfaceId", -1)
            );
        } catch (Throwable t) {
            return new InteractionOwner(-1, -1, -1);
        }
    }

    private void dispatchInteraction(
            InteractionOwner owner,
            int phaseRawValue,
            int resultRawValue
    ) {
        if (owner == null || owner.sessionId <= 0) return;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    owner.instanceId,
                    owner.surfaceId,
                    phaseRawValue,
                    owner.sessionId,
                    resultRawValue
            );
        } else {
            runtime.triggerInteractionEvent(
                    phaseRawValue,
                    owner.sessionId,
                    resultRawValue
            );
        }
    }

    private void dispatchInteractionOpenResult(String contextJson, int result) {
        InteractionOwner owner = extractInteractionOwner(contextJson);
        if (owner.sessionId <= 0) return;

        int phase = result > 0 ? 0 : 1; // 0=open, 1=error
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (owner.instanceId > 0 && owner.surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    owner.instanceId,
                    owner.surfaceId,
                    phase,
                    owner.sessionId,
                    result > 0 ? 1 : result
            );
        } else {
            runtime.triggerInteractionEvent(
                    phase,
                    owner.sessionId,
                    result > 0 ? 1 : result
            );
        }
    }

    public static final class InteractionOwner {
        final int sessionId;
        final int instanceId;
        final int surfaceId;

        public InteractionOwner(int sessionId, int instanceId, int surfaceId) {
            this.sessionId = sessionId;
            this.instanceId = instanceId;
            this.surfaceId = surfaceId;
        }
    }

    public static final class ShortcutPinSession {
        final org.json.JSONObject payload;
        final InteractionOwner owner;
        final String shortcutId;
        final long startedAtMs;
        ShortcutPinHandle handle;
        Runnable focusFallbackRunnable;
        boolean dispatched;

        public ShortcutPinSession(org.json.JSONObject payload,
                                  InteractionOwner owner,
                                  String shortcutId,
                                  long startedAtMs) {
            this.payload = payload;
            this.owner = owner;
            this.shortcutId = shortcutId;
            this.startedAtMs = startedAtMs;
        }
    }

    private int parseOverlayDismissReason(String json) {
        if (TextUtils.isEmpty(json)) return 0;
        try {
            return Integer.parseInt(json);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private boolean prefetchHostEnv(org.json.JSONObject args) {
        return mEnvironmentHost.prefetch(args);
    }

    private org.json.JSONObject buildHostEnvSnapshot(org.json.JSONObject args)
            throws org.json.JSONException {
        return mEnvironmentHost.snapshot(args);
    }

    private int copyEnvResult(org.json.JSONObject result, byte[] out) {
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        if (out == null || out.length == 0) return bytes.length;
        if (out.length < bytes.length) return bytes.length;
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        return bytes.length;
    }

    public int env(int cmd, String argsJson, byte[] out, int outLength) {
        try {
            org.json.JSONObject args = new org.json.JSONObject(argsJson == null ? "{}" : argsJson);
            switch (cmd) {
                case 0:
                    if (prefetchHostEnv(args)) return 1;
                    break;
                case 1:
                    return copyEnvResult(buildHostEnvSnapshot(args), out);
                default:
                    return -1;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private void persistAdnDid(String json) {
        try {
            org.json.JSONObject payload = new org.json.JSONObject(json == null ? "{}" : json);
            String value = payload.optString("adn_did", "");
            if (!TextUtils.isEmpty(value)) {
                AdnDeviceManager.getInstance(mContext).saveAdnDid(value);
            }
        } catch (Throwable ignored) {
        }
    }

    public int haptic(int cmd, String argsJson, int reserved) {
        switch (cmd) {
            case HAPTIC_FEEDBACK:
                return performHapticFeedback(argsJson) ? 1 : 0;
            case HAPTIC_VIBRATE:
                return startOptionalVibration(argsJson) ? 1 : 0;
            case HAPTIC_VIBRATE_CANCEL:
                cancelHapticVibration();
                return 0;
            default:
                return -1;
        }
    }

    @SuppressLint("MissingPermission")
    private boolean startOptionalVibration(String patternJson) {
        if (!hasVibratePermission()) return false;
        try {
            org.json.JSONObject config = new org.json.JSONObject(patternJson == null ? "{}" : patternJson);
            int duration = config.optInt("duration_ms", 0);
            int delay = Math.max(0, config.optInt("delay_ms", 0));
            if (duration <= 0) return false;
            mMainHandler.postDelayed(() -> {
                if (!hasVibratePermission()) return;
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null) return;
                cancelHapticVibrationNow();
                mHapticVibrator = vibrator;
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 10_000}, 0));
                    } else {
                        //noinspection deprecation
                        vibrator.vibrate(new long[]{0, 10_000}, 0);
                    }
                    mHapticCancelRunnable = this::cancelHapticVibrationNow;
                    mMainHandler.postDelayed(mHapticCancelRunnable, duration);
                } catch (Throwable ignored) {
                    cancelHapticVibrationNow();
                }
            }, delay);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean performHapticFeedback(String argsJson) {
        try {
            org.json.JSONObject args = new org.json.JSONObject(argsJson == null ? "{}" : argsJson);
            int surfaceId = args.optInt("surface_id", -1);
            int viewId = args.optInt("handle", -1);
            int delay = Math.max(0, args.optInt("delay_ms", 0));
            int feedback = args.optInt("feedback", 3);
            RendererSnapshot owner = rendererSnapshot(surfaceId);
            if (owner == null || viewId < 0) return false;
            mMainHandler.postDelayed(() -> {
                if (!isRendererAlive(owner)) return;
                View view = owner.renderer.getView(viewId);
                if (view == null) return;
                try {
                    view.performHapticFeedback(feedback);
                } catch (Throwable ignored) {
                }
            }, delay);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void cancelHapticVibration() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelHapticVibrationNow();
        } else {
            mMainHandler.post(this::cancelHapticVibrationNow);
        }
    }

    @SuppressLint("MissingPermission")
    private void cancelHapticVibrationNow() {
        if (mHapticCancelRunnable != null) {
            mMainHandler.removeCallbacks(mHapticCancelRunnable);
            mHapticCancelRunnable = null;
        }
        Vibrator vibrator = mHapticVibrator;
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Throwable ignored) {
            }
            mHapticVibrator = null;
        }
    }

    public int shake(int cmd, String configJson, int flags) {
        switch (cmd) {
            case SHAKE_CONFIG:
                shakeConfigImpl(configJson, flags);
                return 0;
            case SHAKE_START:
                return shakeStartSync() ? 1 : 0;
            case SHAKE_STOP: {
                ShakeManager shakeManager = mShakeManager;
                if (shakeManager != null) {
                    mMainHandler.post(() -> shakeManager.stop());
                }
                return 0;
            }
            case SHAKE_RESET: {
                ShakeManager shakeManager = mShakeManager;
                if (shakeManager != null) {
                    mMainHandler.post(() -> shakeManager.reset());
                }
                return 0;
            }
            case SHAKE_IS_ACTIVE: {
                ShakeManager shakeManager = mShakeManager;
                return shakeManager != null && shakeManager.isStarted() ? 1 : 0;
            }
            default:
                return -1;
        }
    }

    private void shakeConfigImpl(String configJson, int flags) {
        mMainHandler.post(() -> {
            if (!AndroidPrivacyPolicy.allowsSensor()) {
                if (mShakeManager != null) mShakeManager.stop();
                return;
            }
            if (mShakeManager == null) mShakeManager = new ShakeManager(mContext);
            mShakeManager.configureFromJson(configJson, flags);
        });
    }

    private boolean shakeStartSync() {
        Boolean result = runOnMainSync(() -> AndroidPrivacyPolicy.allowsSensor()
                && mShakeManager != null && mShakeManager.start());
        return result != null && result;
    }

    private <T> T runOnMainSync(java.util.concurrent.Callable<T> task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return task.call();
            } catch (Exception ignored) {
                return null;
            }
        }
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        mMainHandler.post(() -> {
            try {
                result[0] = task.call();
            } catch (Exception ignored) {
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // noinspection unchecked
        return (T) result[0];
    }

    private static java.util.Map<String, Object> parseTrackPayload(String json) {
        if (json == null || json.isEmpty()) return new java.util.HashMap<>();
        try {
            org.json.JSONObject payload = new org.json.JSONObject(json);
            java.util.Map<String, Object> map = new java.util.HashMap<>(payload.length());
            java.util.Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = payload.opt(key);
                if (value == null || value == org.json.JSONObject.NULL) continue;
                if (value instanceof Float) value = ((Float) value).doubleValue();
                else if (value instanceof org.json.JSONArray || value instanceof org.json.JSONObject) {
                    value = value.toString();
                }
                map.put(key, value);
            }
            return map;
        } catch (Throwable t) {
            return new java.util.HashMap<>();
        }
    }

    public interface DownloadInteractionReporter {
        void report(org.json.JSONObject args, int result);
    }

    public int overlay(int surfaceId, int cmd, int overlay_id, int x, int y, String json,
                       int capabilities) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return -2;

        switch (cmd) {
            case 0: {
                int newOverlayId = allocateOverlayId();
                postToRenderer(owner, renderer -> renderer.overlayCreate(newOverlayId, json, capabilities));
                return newOverlayId;
            }
            case 1:
                postToRenderer(owner, renderer -> renderer.overlayShow(overlay_id, x, y));
                return 0;
            case 2:
                postToRenderer(owner, renderer -> renderer.overlayUpdate(overlay_id, json));
                return 0;
            case 3: {
                int reason = parseOverlayDismissReason(json);
                postToRenderer(owner, renderer -> renderer.overlayDismiss(overlay_id, reason));
                return 0;
            }
            case 4:
                postToRenderer(owner, renderer -> renderer.overlayDestroy(overlay_id));
                return 0;
            default:
                return -1;
        }
    }

    public void releaseOverlaysForSurface(int surfaceId, ViewRenderer renderer) {
        ViewRenderer target = renderer != null
                ? renderer : mSurfaceSessions.rendererForSurface(surfaceId);
        if (target == null) return;
        Runnable releaseOverlays = () -> target.overlayDestroyAll();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseOverlays.run();
        } else {
            mMainHandler.post(releaseOverlays);
        }
    }

    public void releaseVideosForSurface(int surfaceId, ViewRenderer renderer) {
        clearViewQueryCacheForSurface(surfaceId, renderer);
        ArrayList<Integer> handles = new ArrayList<>();
        synchronized (mVideoOwnerLock) {
            for (int i = mVideoOwnersByHandle.size() - 1; i >= 0; i--) {
                VideoOwner owner = mVideoOwnersByHandle.valueAt(i);
                if (owner != null && owner.surfaceId == surfaceId
                        && (renderer == null || owner.renderer == renderer)) {
                    handles.add(mVideoOwnersByHandle.keyAt(i));
                    mVideoOwnersByHandle.removeAt(i);
                }
            }
        }
        for (Integer handle : handles) {
            if (handle == null) continue;
            ViewRenderer target = renderer != null
                    ? renderer : mSurfaceSessions.rendererForSurface(surfaceId);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                destroyVideoHandleAndDetachView(handle, target);
            } else {
                mMainHandler.post(() -> destroyVideoHandleAndDetachView(handle, target));
            }
        }
    }

    public int videoCreate(int surfaceId, String json, int autoPlay) {
        if (mVideoPlayer == null) return -1;
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return -1;

        int videoHandle = mVideoPlayer.allocateHandle();
        boolean loop = (autoPlay == 1);
        // Publish ownership before the player is created on the main thread.
        setVideoOwner(videoHandle, owner);
        mMainHandler.post(() -> {
            if (!isRendererAlive(owner)) {
                removeVideoOwnerIfMatches(videoHandle, owner);
                mCallbackRegistry.unregisterAll(videoHandle);
                return;
            }
            // {"url", "view_id"} mounts the player's view into that video node; a bare URL plays unmounted.
            org.json.JSONObject config = parseVideoConfig(json);
            mVideoPlayer.createForHandle(videoHandle, config == null ? json : config.optString("url"), loop);
            if (config != null && config.has("view_id")) attachVideo(videoHandle, config.optInt("view_id"), owner);
        });
        return videoHandle;
    }

    private static org.json.JSONObject parseVideoConfig(String json) {
        try {
            return json != null && json.startsWith("{") ? new org.json.JSONObject(json) : null;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public float videoQuery(int surfaceId, int handle, int queryType) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, handle);
        if (owner == null) {
            return 0f;
        }

        Float result = runOnMainSync(() -> {
            if (!isVideoOwnerAlive(owner, handle)) {
                return 0f;
            }
            switch (queryType) {
                case 0:
                    return mVideoPlayer.getDuration(handle);
                case 1:
                    return mVideoPlayer.getPosition(handle);
                case 2:
                    return mVideoPlayer.getVideoWidth(handle);
                case 3:
                    return mVideoPlayer.getVideoHeight(handle);
                default:
                    return 0f;
            }
        });
        if (result != null) {
            return result;
        }
        return 0f;
    }

    public void videoControl(int surfaceId, int handle, int controlType, float controlValue) {
        VideoOwner owner = videoOwnerForSurface(surfaceId, handle);
        if (owner == null) return;

        mMainHandler.post(() -> {
            if (!isVideoOwnerAlive(owner, handle)) return;
            switch (controlType) {
                case 0:
                    mVideoPlayer.play(handle);
                    break;
                case 1:
                    mVideoPlayer.pause(handle);
                    break;
                case 2:
                    mVideoPlayer.stop(handle);
                    break;
                case 3:
                    mVideoPlayer.seek(handle, controlValue);
                    break;
                case 4:
                    mVideoPlayer.setVolume(handle, controlValue);
                    break;
                case 5:
                    mVideoPlayer.setVolume(handle, controlValue > 0.5f ? 0f : 1f);
                    break;
                case 6:
                    mVideoPlayer.setLooping(handle, controlValue > 0.5f);
                    break;
            }
        });
    }

    public void videoDestroy(int surfaceId, int handle) {
        VideoOwner owner = removeVideoOwnerForSurface(surfaceId, handle);
        mMainHandler.post(() -> {
            if (owner != null) {
                destroyVideoHandleAndDetachView(handle, owner.renderer);
            }
        });
    }

    public void videoOnEvent(int surfaceId, int handle, int eventType, int callbackId) {
        if (videoOwnerForSurface(surfaceId, handle) == null) return;

        CallbackRegistry.CallbackType callbackType = null;
        switch (eventType) {
            case 0:
                callbackType = CallbackRegistry.CallbackType.VIDEO_PROGRESS;
                break;
            case 1:
                callbackType = CallbackRegistry.CallbackType.VIDEO_COMPLETE;
                break;
            case 2:
                callbackType = CallbackRegistry.CallbackType.VIDEO_ERROR;
                break;
            case 3:
                callbackType = CallbackRegistry.CallbackType.VIDEO_READY;
                break;
            case 4:
                callbackType = CallbackRegistry.CallbackType.VIDEO_FIRST_FRAME;
                break;
            case 5:
                callbackType = CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED;
                break;
            default:
                return;
        }

        mCallbackRegistry.register(handle, callbackType, callbackId);

        if (callbackType == CallbackRegistry.CallbackType.VIDEO_SIZE_CHANGED) {
            int width = (int)mVideoPlayer.getVideoWidth(handle);
            int height = (int)mVideoPlayer.getVideoHeight(handle);
            if (width > 0 && height > 0) {
                DirichletRuntime.getInstance().triggerCallbackWithCoords(callbackId, width, height);
            }
        }
    }

    public void viewAddChild(int surfaceId, int parentViewId, int childViewId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> renderer.addChild(parentViewId, childViewId));
    }

    public int viewCreate(int surfaceId, int viewType, String json) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return -1;

        int viewId = owner.renderer.allocateHandle();
        postToRenderer(owner, renderer -> renderer.createViewForHandle(viewId, viewType, json));
        return viewId;
    }

    public void viewDestroy(int surfaceId, int viewId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postAcceptedTeardownToRenderer(owner, renderer -> renderer.destroyView(viewId));
    }

    public void viewHide(int surfaceId, int viewId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> renderer.hideView(viewId));
    }

    @SuppressLint("ClickableViewAccessibility")
    public void viewOnClick(int surfaceId, int viewId, int callbackId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> {
            if (callbackId < 0) {
                renderer.setOnClick(viewId, null);
                return;
            }
            View view = renderer.getView(viewId);
            if (view == null) return;
            final float dens = view.getResources().getDisplayMetrics().density;
            view.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mLastTouchXDp10 = (int) (event.getX() / dens * 10f);
                    mLastTouchYDp10 = (int) (event.getY() / dens * 10f);
                }
                return false;
            });
            renderer.setOnClick(viewId, () -> {
                int x = mLastTouchXDp10;
                int y = mLastTouchYDp10;
                mLastTouchXDp10 = -1;
                mLastTouchYDp10 = -1;
                DirichletRuntime.getInstance().triggerCallbackWithCoords(callbackId, x, y);
            });
        });
    }

    public void viewOnTouch(int surfaceId, int viewId, int callbackId, int pointerMask) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> {
            if (callbackId < 0) {
                renderer.setOnTouch(viewId, null, pointerMask);
                return;
            }
            View view = renderer.getView(viewId);
            if (view == null) return;
            final float dens = view.getResources().getDisplayMetrics().density;
            renderer.setOnTouch(viewId, (action, x, y, w, h, tilt, rx, ry, ts) -> {
                mLastTouchXDp10 = (int) (x / dens * 10f);
                mLastTouchYDp10 = (int) (y / dens * 10f);
                DirichletRuntime.getInstance().triggerTouch(
                        callbackId,
                        action,
                        (int)(x / dens * 10f), (int)(y / dens * 10f),
                        (int)(w / dens * 10f), (int)(h / dens * 10f),
                        tilt, rx, ry, ts);
            }, pointerMask);
        });
    }

    // One-entry cache of the last view query, valid for about one frame.
    private static final long VIEW_QUERY_CACHE_TTL_MS = 16L;
    private int mViewQueryCacheSurfaceId = -1;
    private int mViewQueryCacheHandle = -1;
    private ViewRenderer mViewQueryCacheRenderer;
    private long mViewQueryCacheTimeMs = 0L;
    private final float[] mViewQueryCachePayload = new float[7];

    public float viewQuery(int surfaceId, int viewId, int property) {
        if (property < 0 || property >= 7) return 0;
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return 0;

        long now = SystemClock.uptimeMillis();
        if (mViewQueryCacheSurfaceId == surfaceId
                && mViewQueryCacheHandle == viewId
                && mViewQueryCacheRenderer == owner.renderer
                && (now - mViewQueryCacheTimeMs) < VIEW_QUERY_CACHE_TTL_MS) {
            return mViewQueryCachePayload[property];
        }

        float[] payload = new float[7];
        Boolean completed = runOnMainSync(() -> {
            if (!isRendererAlive(owner)) return Boolean.FALSE;
            owner.renderer.queryViewAll(viewId, payload);
            return Boolean.TRUE;
        });
        if (completed == null || !completed) return 0;
        mViewQueryCacheSurfaceId = surfaceId;
        mViewQueryCacheHandle = viewId;
        mViewQueryCacheRenderer = owner.renderer;
        mViewQueryCacheTimeMs = now;
        System.arraycopy(payload, 0, mViewQueryCachePayload, 0, 7);
        return payload[property];
    }

    private void clearViewQueryCache() {
        mViewQueryCacheSurfaceId = -1;
        mViewQueryCacheHandle = -1;
        mViewQueryCacheRenderer = null;
        mViewQueryCacheTimeMs = 0L;
    }

    private void clearViewQueryCacheForSurface(int surfaceId, ViewRenderer renderer) {
        if (mViewQueryCacheSurfaceId != surfaceId) return;
        if (renderer != null && mViewQueryCacheRenderer != renderer) return;
        clearViewQueryCache();
    }

    public void viewSetImage(int surfaceId, int viewId, String url) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> renderer.setImage(viewId, url));
    }

    public void viewSetLayout(int surfaceId, int viewId, float x, float y, float w, float h) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> renderer.setLayout(viewId, x, y, w, h));
    }

    public void viewSetStyle(int surfaceId, int viewId, String key, String value) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> renderer.setStyle(viewId, key, value));
    }

    public void viewSetText(int surfaceId, int viewId, String text) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> renderer.setText(viewId, text));
    }

    public void viewShow(int surfaceId, int viewId) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> renderer.showView(viewId));
    }

    public float[] measureText(int surfaceId, String text, float fontSize, float maxWidth, boolean bold) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner != null) {
            return owner.renderer.measureText(text, fontSize, maxWidth, bold);
        }
        return new float[]{0, 0};
    }

    public int surfaceCreate(int implId, String params) {
        if (implId < 0) return -2;
        AdSurfaceBinding binding;
        synchronized (mAdSurfaceBindings) {
            binding = mAdSurfaceBindings.get(implId);
        }
        if (binding == null || binding.module == null) {
            return -3;
        }
        try {
            return WasmAdSurfaceHost.create(
                    mContext, implId, binding.module, binding.adImpl, binding.callbackListener, params);
        } catch (Throwable t) {
            return -4;
        }
    }

    public int surfaceAttach(int implId, int slotType, String params) {
        if (implId < 0) return -2;
        Integer result = runOnMainSync(() -> {
            try {
                SurfaceSession session = mSurfaceSessions.getLive(implId);
                if (session == null) {
                    return -3;
                }
                AdSurfaceBinding binding;
                synchronized (mAdSurfaceBindings) {
                    binding = mAdSurfaceBindings.get(session.instanceId());
                }
                if (binding == null) return -3;
                Context hostContext = mContext;
                if (binding.callerActivityRequired) {
                    Activity activity = binding.callerActivity.get();
                    hostContext = activity;
                    if (!WasmAdSurfaceHost.isActivityUsable(activity)) {
                        return -3;
                    }
                }
                return WasmAdSurfaceHost.attach(hostContext, implId, slotType, params)
                        ? 0
                        : -3;
            } catch (Throwable ignored) {
                return -4;
            }
        });
        int returnCode = result != null
                ? result.intValue() : -4;
        if (returnCode == 0) {
            SurfaceSession attached = mSurfaceSessions.getLive(implId);
            if (attached != null) {
                retainFallbackDisplaySpecAsync(attached);
            }
        }
        return returnCode;
    }

    private void retainFallbackDisplaySpecAsync(SurfaceSession session) {
        boolean accepted = DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            if (session.isAlive()) {
                session.refreshFallbackDisplaySpecFromCore();
            }
        });
        if (!accepted) session.surfaceId();
    }

    public void unregisterAdSurface(int implId) {
        synchronized (mAdSurfaceBindings) {
            mAdSurfaceBindings.remove(implId);
        }
    }

    public int surfaceUpdate(int implId, String params) {
        return mSurfaceSessions.isLive(implId)
                ? 0 : -2;
    }

    public int surfaceDestroy(int implId) {
        if (implId < 0) return -2;
        SurfaceSession session = mSurfaceSessions.get(implId);
        ViewRenderer renderer = session != null ? session.renderer() : null;
        if (mSurfaceSessions.destroySurface(implId, true) == null) {
            return -3;
        }
        releaseOverlaysForSurface(implId, renderer);
        releaseVideosForSurface(implId, renderer);
        return 0;
    }

    public int file(int cmd, String path, int prot) {
        return WasmPrivateFileApi.call(mContext, cmd, path, prot);
    }

    public int storage(int cmd, String key, byte[] value) {
        int delivery = RuntimeDeliveryStore.handleAssignmentStorage(
                mContext, cmd, key, value
        );
        if (delivery != Integer.MIN_VALUE) {
            return delivery;
        }
        return WasmSharedPreferenceApi.call(mContext, cmd, key, value);
    }

    public void popup(int surfaceId, int cmd, int popup_id, int x, int y, int w, int h) {
        RendererSnapshot owner = rendererSnapshot(surfaceId);
        if (owner == null) return;
        postToRenderer(owner, renderer -> {
            if (cmd == 0) {
                renderer.popupShow(popup_id, x, y, w, h);
            } else if (cmd == 1) {
                renderer.popupDismiss(popup_id);
            }
        });
    }

    public void track(int level, String category, String json) {
        if (category == null || category.isEmpty()) return;
        if (level != 0) {
            return;
        }
        try {
            AdnTelemetryHost.report(category, parseTrackPayload(json));
        } catch (Throwable ignored) {
        }
    }

    public static final class AdSurfaceBinding {
        final WasmModule module;
        final Object adImpl;
        final AdCallbackListener callbackListener;
        final boolean callerActivityRequired;
        final WeakReference<Activity> callerActivity;

        public AdSurfaceBinding(WasmModule module, Object adImpl,
                                AdCallbackListener callbackListener, Activity callerActivity) {
            this.module = module;
            this.adImpl = adImpl;
            this.callbackListener = callbackListener;
            callerActivityRequired = callerActivity != null;
            this.callerActivity = new WeakReference<>(callerActivity);
        }
    }

    public static final class VideoOwner {
        final int surfaceId;
        final ViewRenderer renderer;

        public VideoOwner(int surfaceId, ViewRenderer renderer) {
            this.surfaceId = surfaceId;
            this.renderer = renderer;
        }
    }

    // Snapshot of a surface's renderer; queued UI work only applies while this
    // renderer is still the one registered for the surface.
    public static final class RendererSnapshot {
        final int surfaceId;
        final ViewRenderer renderer;
        final int instanceId;

        public RendererSnapshot(int surfaceId, ViewRenderer renderer, int instanceId) {
            this.surfaceId = surfaceId;
            this.renderer = renderer;
            this.instanceId = instanceId;
        }
    }

    private RendererSnapshot rendererSnapshot(int surfaceId) {
        if (surfaceId < 0) return null;
        SurfaceSession session = mSurfaceSessions.getLive(surfaceId);
        if (session == null) return null;
        ViewRenderer renderer = session.renderer();
        if (renderer == null) return null;
        return new RendererSnapshot(surfaceId, renderer, session.instanceId());
    }

    private void postToRenderer(RendererSnapshot owner, RendererOperation operation) {
        mMainHandler.post(() -> {
            if (!isRendererAlive(owner)) return;
            operation.run(owner.renderer);
        });
    }

    private void postAcceptedTeardownToRenderer(
            RendererSnapshot owner, RendererOperation operation) {
        mMainHandler.post(() -> operation.run(owner.renderer));
    }

    public interface RendererOperation {
        void run(ViewRenderer renderer);
    }

    private void initHttpClient() {
        mHttpClient.setCallback(new HttpClient.ResponseCallback() {
            @Override
            public void onComplete(int requestId, int status, int statusCode, String headersJson, byte[] body) {
                dispatchHttpResponse(requestId, status, statusCode, headersJson, body);
            }
        });
    }

    private void dispatchHttpResponse(int requestId, int status, int statusCode, String headersJson, byte[] body) {
        if (requestId <= 0) return;
        DirichletRuntime.getInstance().dispatchHttpResponse(
                requestId, status, statusCode,
                headersJson != null ? headersJson : "",
                body != null ? body : new byte[0]);
    }

    public int httpRequest(int method, String urlStr, String headersJson, byte[] body, int requestId) {
        Set<String> allowedHosts = mPreviewHttpAllowedHosts;
        if (!allowedHosts.isEmpty()) {
            okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(urlStr);
            String host = parsedUrl == null ? "" : parsedUrl.host().toLowerCase(java.util.Locale.US);
            if (parsedUrl == null || !"https".equals(parsedUrl.scheme()) || !allowedHosts.contains(host)) {
                dispatchHttpResponse(requestId, 6, 0, "", new byte[0]);
                return requestId;
            }
        }
        mHttpClient.request(requestId, method, urlStr, headersJson, body);
        return requestId;
    }

    public int httpCancel(int requestId) {
        return mHttpClient.cancel(requestId);
    }

}
