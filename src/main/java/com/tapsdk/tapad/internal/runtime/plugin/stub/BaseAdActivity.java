/*
 * Shows one runtime-rendered ad surface in a full-screen Activity and ties it to its
 * SurfaceSession. onCreate uses the surface id from the Intent to find the live session, copies
 * the session's module, ad impl, render entry and config, registers this Activity as the session's
 * callback handler and attaches a DefaultViewRenderer to a root FrameLayout. For the two built-in
 * render entries, the wasm call waits until the container size, orientation and safe area have
 * held for two polls, and debounced resizes trigger later re-renders. Activity events go to the
 * runtime only while the instance is live, the core has not failed and the module exports
 * wasm_dispatch_envelope. If the core fails, or the viewport never settles, a fallback controller
 * takes the container and at most one terminal payload is reported.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.fallback.AndroidFallbackPlatform;
import com.tapsdk.tapad.internal.runtime.fallback.AndroidFallbackViewRenderer;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderActionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.WebViewDialogFragment;
import com.tapsdk.tapad.internal.runtime.plugin.utils.SystemBarUtils;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告展示 Activity 基类
 * <p>
 * 职责:
 * <ul>
 *   <li>生命周期转发 — 把 onCreate / onResume / onPause / onDestroy 等事件转发给运行时；
 *       通过 {@link SurfaceSession.CallbackHandler} 接收核心回流的 surface 回调</li>
 *   <li>surface 渲染 — 在视口稳定后调用 wasm 渲染入口，由 {@link DefaultViewRenderer} 渲染</li>
 *   <li>回落展示 — 核心失败时接管回落展示并上报终态</li>
 *   <li>provider 接入 — 让 {@link FullscreenProviderHost} 把自己的 view 绑定到渲染出的媒体槽位</li>
 * </ul>
 * 子类只承载方向/透明度等配置.
 */
public abstract class BaseAdActivity extends Activity implements SurfaceSession.CallbackHandler {

    private static final String TAG = "BaseAdActivity";

    // ========== Intent extras key ==========
    public static final String EXTRA_SURFACE_ID = "surface_id";
    /**
     * Read in onCreate but replaced by the session's own instance id whenever a live session
     * exists for the surface id.
     */
    public static final String EXTRA_INSTANCE_ID = "instance_id";

    // ========== 页面状态 ==========
    protected int mSurfaceId = -1;
    protected int mInstanceId = -1;
    /**
     * Stays null when no live session matches the surface id, and onCreate then finishes the
     * Activity. It is cleared again in onDestroy, so late callbacks see it as absent.
     */
    private WasmModule mModule;
    protected FrameLayout mContainer;
    private boolean mSurfaceStarted;
    /**
     * Set only by beginFallbackTakeover. Once true, no lifecycle or system event is forwarded to
     * the core, and onDestroy skips triggerDestroy.
     */
    private boolean mCoreRuntimeFailed;
    private AdCallbackListener mCallbackListener;
    /**
     * Non-null only between register and unregister on API 33+. It is held as Object and cast back
     * only inside Api33BackCompat.
     */
    private Object mBackInvokedCallback;

    /**
     * The session's ad object. Only instanceof checks against FullscreenProviderHost and
     * IoniaPlaybackSource decide what it takes part in.
     */
    private Object mAdImpl;

    /**
     * The wasm export name from the session. The two names ad_render and ad_render_interstitial
     * get the safe-area variant and viewport waiting; any other name is called directly with size
     * only.
     */
    private String mWasmFunction = "ad_render";

    /**
     * Replaced by the session config in onCreate. A fresh default instance is kept when the
     * session has none, so mConfig is never null after construction.
     */
    private AdActivityConfig mConfig = new AdActivityConfig();

    /**
     * Poll interval of the stable-viewport loop. With MAX_VIEWPORT_READY_ATTEMPTS = 120, the loop
     * gives up after roughly 120 × 16 ms ≈ 1.9 s of retries.
     */
    private static final long VIEWPORT_READY_RETRY_MS = 16L;
    private static final int MAX_VIEWPORT_READY_ATTEMPTS = 120;
    /**
     * Consecutive identical ready samples needed before rendering. The first ready sample counts
     * as 1, so the render runs on the second matching poll.
     */
    private static final int VIEWPORT_READY_STABLE_FRAMES = 2;
    /**
     * Resize signals that arrive within 64 ms of each other collapse into one render request.
     */
    private static final long VIEWPORT_RESIZE_DEBOUNCE_MS = 64L;
    /**
     * Size changes smaller than 2 px do not re-render. For example, 1080 → 1081 is ignored, but
     * 1080 → 1082 renders again.
     */
    private static final int VIEWPORT_SIZE_EPSILON_PX = 2;
    /**
     * Per-edge tolerance when comparing safe areas. A 24.0 dp top inset that becomes 24.4 dp
     * counts as equal; 24.6 dp does not.
     */
    private static final float SAFE_AREA_EPSILON_DP = 0.5f;
    /**
     * Set just before the first render task runs. After that, a viewport that never settles no
     * longer triggers fallback, and requestSurfaceRender only proceeds on a real size or inset
     * change.
     */
    private boolean mHasRenderedSurface;
    /**
     * True only for the deferred built-in entries. It gates both the layout listener and the
     * debounce, so other render functions are never re-rendered on resize.
     */
    private boolean mSurfaceRenderEntry;
    private Runnable mSurfaceRenderInvoke;
    /**
     * Keeps a single stable-frame polling loop alive at a time. It is cleared when the loop
     * renders, gives up, or finds the surface gone.
     */
    private boolean mRenderScheduled;
    /**
     * Generation token. Each new schedule and onDestroy increment it, so any older polling loop
     * returns on its next tick without rendering.
     */
    private int mRenderGeneration;
    /**
     * The -1 and null defaults make the first hasRenderedViewportChanged comparison differ. The
     * stable loop overwrites them when it renders.
     */
    private int mLastRenderedWidthPx = -1;
    private int mLastRenderedHeightPx = -1;
    private float[] mLastRenderedSafeAreaDp = null;
    private final Runnable mViewportResizeRender = () -> requestSurfaceRender("viewport resize");
    /**
     * Reacts only after the first render and only to a real, correctly oriented size change of at
     * least 2 px, or to a changed safe area. Qualifying changes go through the debounce instead of
     * rendering immediately.
     */
    private final View.OnLayoutChangeListener mViewportLayoutListener = (
            v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (!mSurfaceRenderEntry || !mHasRenderedSurface || mContainer == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        if (width == oldWidth && height == oldHeight) {
            return;
        }
        if (!isViewportReadyForRender(width, height)) {
            return;
        }
        if (hasRenderedViewportChanged(width, height, getSafeAreaDp())) {
            debounceViewportResizeRender();
        }
    };

    /**
     * 回落展示接管开始后置为 true.
     */
    private boolean mFallbackTakeoverStarted;
    /**
     * Latch that allows at most one onFallbackTerminal dispatch. Once set, it also stops further
     * fallback lifecycle callbacks.
     */
    private boolean mFallbackTerminalDelivered;
    /**
     * Set by onAdShow or onCorePresentationCommitted. After that, a core failure reports a
     * terminal result directly instead of replacing the already shown views with the fallback.
     */
    private boolean mCorePresentationCommitted;
    /**
     * Pairs playback show and close notifications so that each show gets one close. It also gates
     * touch recording in dispatchTouchEvent.
     */
    private boolean mIoniaPlaybackWindowOpen;
    /**
     * Kept so that the controller's result callback can settle the terminal outcome against the
     * same snapshot it started from.
     */
    private byte[] mFallbackDisplaySnapshot;
    /**
     * Non-null means the fallback owns the screen. Pause, resume and back then go to the
     * controller, and core forwarding is skipped.
     */
    private FallbackPresentationController mFallbackController;
    protected DefaultViewRenderer mRenderer;
    /**
     * Prevents binding the provider surface twice when both ready callbacks arrive, or when one
     * arrives repeatedly.
     */
    private boolean mProviderSurfaceBound;
    /**
     * Coalesces action-slot changes so that only one refresh is posted at a time.
     */
    private boolean mProviderActionUpdateScheduled;
    private ProviderActionSlots mProviderActionSlots;
    private ProviderActionSlots.Listener mProviderActionSlotsListener;
    /**
     * The last interaction set the host accepted. A refresh skips the host call when the new
     * snapshot has the same views.
     */
    private ProviderInteractionViews mRegisteredProviderInteractionViews;

    private final Runnable mProviderActionUpdate = this::refreshProviderActionViews;

    // ============================================================
    // 配置类
    // ============================================================

    /**
     * Activity 配置
     * <p>
     * 控制系统栏隐藏、屏幕常亮、容器背景色等行为
     * </p>
     */
    public static class AdActivityConfig {
        // 系统栏配置
        public boolean hideStatusBar = true;
        /**
         * Together with hideStatusBar, this picks one of the four branches in
         * applySystemBarConfig. Each hidden bar is also left out of the safe-area insets sent to
         * the core.
         */
        public boolean hideNavigationBar = true;
        // Notch 屏幕适配（刘海屏）
        public boolean enableNotchSupport = true;
        // 保持屏幕常亮
        public boolean keepScreenOn = true;
        // 状态栏颜色（仅 hideStatusBar = false 时生效）
        public int statusBarColor = Color.BLACK;
        // 导航栏颜色（仅 hideNavigationBar = false 时生效）
        public int navigationBarColor = Color.BLACK;
        // 容器背景色
        public int containerBackgroundColor = Color.BLACK;
        // 广告类型（传给内置浏览器）
        public AdType adType = null;
        // 展示面形态（决定期望的横竖屏方向）。null 表示按 Activity 类型判断
        public String surfaceKind = null;

        // 全屏广告默认配置（黑色背景）
        public static AdActivityConfig fullscreenDefault() {
            // Sets the same values as the field initialisers, so the result equals a freshly
            // constructed config.
            AdActivityConfig c = new AdActivityConfig();
            c.hideStatusBar = true;
            c.hideNavigationBar = true;
            c.containerBackgroundColor = Color.BLACK;
            return c;
        }

        // 插屏广告默认配置（透明背景）
        public static AdActivityConfig interstitialDefault() {
            // Differs from fullscreenDefault only in the transparent container background.
            AdActivityConfig c = new AdActivityConfig();
            c.hideStatusBar = true;
            c.hideNavigationBar = true;
            c.containerBackgroundColor = Color.TRANSPARENT;
            return c;
        }

        // 链式配置方法
        public AdActivityConfig setContainerBackgroundColor(int color) {
            this.containerBackgroundColor = color;
            return this;
        }

        public AdActivityConfig setEnableNotchSupport(boolean b) {
            this.enableNotchSupport = b;
            return this;
        }

        public AdActivityConfig setHideNavigationBar(boolean b) {
            this.hideNavigationBar = b;
            return this;
        }

        public AdActivityConfig setHideStatusBar(boolean b) {
            this.hideStatusBar = b;
            return this;
        }

        public AdActivityConfig setKeepScreenOn(boolean b) {
            this.keepScreenOn = b;
            return this;
        }

        public AdActivityConfig setNavigationBarColor(int color) {
            this.navigationBarColor = color;
            return this;
        }

        public AdActivityConfig setStatusBarColor(int color) {
            this.statusBarColor = color;
            return this;
        }
    }

    // ============================================================
    // 生命周期
    // ============================================================

    /**
     * 获取 activity 是否透明
     *
     * @return 是否透明
     */
    public boolean isTranslucentWindow() {
        // Subclasses return true to make applySystemBarConfig use the translucent setup when both
        // bars are hidden.
        return false;
    }

    /**
     * Window setup comes before setContentView. Every failure path calls finish() and returns
     * before the container exists, so later lifecycle methods must tolerate a null container and
     * renderer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Oreo 透明窗口处理必须在 super.onCreate() 之前调用
        handleOrientationForOreoTranslucentActivity();
        super.onCreate(savedInstanceState);

        // Registered before the validity check, so onDestroy's unregister also pairs with
        // activities that finish right away.
        registerBackInvokedCallback();

        // 从 Intent 获取参数
        mSurfaceId = getIntent().getIntExtra(EXTRA_SURFACE_ID, -1);
        mInstanceId = getIntent().getIntExtra(EXTRA_INSTANCE_ID, -1);

        // 从 SurfaceSessionManager 获取 Session 信息
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        SurfaceSession session = runtime.surfaceSessions().getLive(mSurfaceId);
        // Session data is taken only for a non-negative id with a live session. Otherwise mModule
        // stays null, and the check below destroys the session and finishes.
        if (mSurfaceId >= 0 && session != null) {
            mInstanceId = session.instanceId();
            mModule = session.module();
            mAdImpl = session.adImpl();
            mWasmFunction = session.wasmFunction();
            mConfig = session.config() != null ? session.config() : new AdActivityConfig();
            mCallbackListener = session.callbackListener();
        }

        // 初始化 Window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mConfig.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        applySystemBarConfig();
        // Content draws behind the system bars and cutout. The insets are sent to the core as a
        // safe area instead of being padded here.
        enableEdgeToEdge(getWindow());

        DirichletRuntime sdkRuntime = DirichletRuntime.getInstance();
        // All four conditions must hold. For example, a live session whose instance has already
        // been released still ends here and finishes.
        if (mSurfaceId < 0 || mInstanceId < 0 || mModule == null || !sdkRuntime.isInstanceLive(mInstanceId)) {
            sdkRuntime.destroySurfaceSessionFromActivity(mSurfaceId);
            finish();
            return;
        }
        // Only an Activity that passed validation receives surface callbacks. onDestroy
        // unregisters it with the same surface id.
        sdkRuntime.surfaceSessions().registerCallbackHandler(mSurfaceId, this);

        // 创建容器
        mContainer = createActivityRoot();
        mContainer.setBackgroundColor(getContainerBackgroundColor());

        setContentView(mContainer);
        // Added before the first layout. The listener ignores events until mHasRenderedSurface is
        // set by the first render.
        mContainer.addOnLayoutChangeListener(mViewportLayoutListener);
        mRenderer = new DefaultViewRenderer(this, mContainer, sdkRuntime, mInstanceId, mSurfaceId);
        // The runtime routes surface drawing to this renderer. onResume re-attaches it, and
        // fallback takeover or onDestroy detach it.
        sdkRuntime.attachSurfaceRenderer(mSurfaceId, mRenderer);

        // 开始渲染
        mSurfaceStarted = true;
        if (mModule != null) {
            final String wasmFunction = mWasmFunction != null ? mWasmFunction : "ad_render";
            // Only the two built-in entries wait for a settled, correctly oriented viewport. Any
            // other function is posted once and never re-rendered on resize.
            final boolean deferUntilViewportReady =
                    "ad_render".equals(wasmFunction) || "ad_render_interstitial".equals(wasmFunction);
            // Runs later than onCreate, so it re-checks that the Activity and instance are still
            // alive and finishes otherwise.
            Runnable renderWhenReady = () -> {
                if (isFinishing() || isDestroyed() || !DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
                    finish();
                    return;
                }
                // 视口尺寸 (dp) 与安全区 [top, right, bottom, left] 一并上报给核心
                float[] viewport = getViewportSizeDp();
                float vw = viewport[0];
                float vh = viewport[1];
                float[] safeArea = getSafeAreaDp();
                float safeTop = safeArea[0];
                float safeRight = safeArea[1];
                float safeBottom = safeArea[2];
                float safeLeft = safeArea[3];
                // Maps ad_render to ad_render_surface_with_safe_area and ad_render_interstitial to
                // its own _with_safe_area export. Both get the eight-argument form: ids, width,
                // height, then the top, right, bottom and left insets.
                if ("ad_render".equals(wasmFunction)) {
                    mModule.callVoid("ad_render_surface_with_safe_area", mInstanceId, mSurfaceId, vw, vh,
                            safeTop, safeRight, safeBottom, safeLeft);
                } else if ("ad_render_interstitial".equals(wasmFunction)) {
                    mModule.callVoid("ad_render_interstitial_with_safe_area", mInstanceId, mSurfaceId,
                            vw, vh, safeTop, safeRight, safeBottom, safeLeft);
                } else {
                    // Custom entries receive only ids and the viewport size, with no safe area.
                    mModule.callVoid(wasmFunction, mInstanceId, mSurfaceId, vw, vh);
                }
            };
            // The invoke is stored so that resize and configuration changes can call it again
            // through requestSurfaceRender.
            if (deferUntilViewportReady) {
                mSurfaceRenderEntry = true;
                mSurfaceRenderInvoke = renderWhenReady;
                requestSurfaceRender("initial");
            } else {
                // A single post runs after the current message queue work, with no stability wait
                // or retry.
                mContainer.post(renderWhenReady);
            }
        } else {
            finish();
        }
    }

    /**
     * Removing the pending run before posting restarts the 64 ms window. For example, signals at
     * 0, 30 and 60 ms produce one request at about 124 ms.
     */
    private void debounceViewportResizeRender() {
        if (mContainer == null || !mSurfaceRenderEntry) {
            return;
        }
        mContainer.removeCallbacks(mViewportResizeRender);
        mContainer.postDelayed(mViewportResizeRender, VIEWPORT_RESIZE_DEBOUNCE_MS);
    }

    @Override
    public void onPause() {
        // The playback window is closed first on every pause. In fallback mode only the controller
        // is paused, and neither web creatives nor the core hear about it.
        super.onPause();
        notifyIoniaPlaybackClose();
        if (mFallbackController != null) {
            mFallbackController.pause();
            return;
        }
        if (mRenderer != null) {
            mRenderer.pauseWebCreatives();
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // The core is paused only when it can receive unified envelopes and has not failed.
        if (runtime.isInstanceLive(mInstanceId) && !mCoreRuntimeFailed && mModule != null && mModule.hasFunction("wasm_dispatch_envelope")) {
            runtime.triggerPause(mInstanceId, mSurfaceId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bars are reapplied on every resume, as they also are on focus gain and configuration
        // change.
        applySystemBarConfig();
        if (mFallbackController != null) {
            notifyIoniaPlaybackShow();
            mFallbackController.resume();
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // If the instance was released while the Activity was in the background, the Activity
        // closes instead of resuming a dead surface.
        if (mInstanceId >= 0 && !runtime.isInstanceLive(mInstanceId)) {
            finish();
            return;
        }
        if (mRenderer != null) {
            // Re-attached on each resume, so the runtime routes drawing to this Activity's
            // renderer again before web creatives and the core resume.
            runtime.attachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.resumeWebCreatives();
        }
        if (!mCoreRuntimeFailed && mModule != null && mModule.hasFunction("wasm_dispatch_envelope")) {
            runtime.triggerResume(mInstanceId, mSurfaceId);
        }
        // Sent after the core resume. The open flag makes repeated resumes without a pause send
        // only one show.
        notifyIoniaPlaybackShow();
    }

    @Override
    public void onDestroy() {
        // Listeners and the fallback controller are torn down before super.onDestroy(). The render
        // state and surface session are torn down after it.
        unregisterBackInvokedCallback();
        stopObservingProviderActionSlots();
        if (mFallbackController != null) {
            mFallbackController.destroy();
            mFallbackController = null;
        }
        super.onDestroy();
        notifyIoniaPlaybackClose();

        // Bumping the generation makes any pending stable-frame poll return without rendering. The
        // resize runnable and layout listener are removed as well.
        mRenderGeneration++;
        mRenderScheduled = false;
        if (mContainer != null) {
            mContainer.removeCallbacks(mViewportResizeRender);
            mContainer.removeOnLayoutChangeListener(mViewportLayoutListener);
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        boolean instanceLive = runtime.isInstanceLive(mInstanceId);
        // The core destroys the surface only when it started, has not failed, is still live and
        // supports envelopes. Otherwise a provider host is told the core is unavailable instead.
        if (mSurfaceStarted && !mCoreRuntimeFailed && instanceLive
                && mModule != null && mModule.hasFunction("wasm_dispatch_envelope")) {
            runtime.triggerDestroy(mInstanceId, mSurfaceId);
        } else if (mAdImpl instanceof FullscreenProviderHost) {
            ((FullscreenProviderHost) mAdImpl).onFullscreenCoreUnavailable();
        }
        if (mRenderer != null) {
            // Detached before destroy, so the runtime stops routing to a renderer that is being
            // torn down.
            runtime.detachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.destroy();
            mRenderer = null;
        }
        runtime.surfaceSessions().unregisterCallbackHandler(mSurfaceId, this);
        // Called on every destroy, including the early-finish path in onCreate, so the session
        // does not outlive its Activity.
        runtime.destroySurfaceSessionFromActivity(mSurfaceId);
        IoniaIdentityManager.getInstance().onSelfRenderedSurfaceClosed();

        // Clearing these makes late posted runnables and callbacks stop at their null checks
        // instead of reaching the module or ad object.
        mContainer = null;
        mModule = null;
        mAdImpl = null;
        mCallbackListener = null;
        mSurfaceRenderInvoke = null;
        mFallbackDisplaySnapshot = null;
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the same handler as the API 33 dispatcher. Without a fallback
        // controller, the press is consumed and the ad stays open.
        handleBackRequest();
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private void registerBackInvokedCallback() {
        // Skips pre-33 devices and a second registration when a callback is already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || mBackInvokedCallback != null) {
            return;
        }
        mBackInvokedCallback = Api33BackCompat.register(this, this::handleBackRequest);
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private void unregisterBackInvokedCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || mBackInvokedCallback == null) {
            return;
        }
        Api33BackCompat.unregister(this, mBackInvokedCallback);
        mBackInvokedCallback = null;
    }

    @SuppressLint("UseRequiresApi")
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static final class Api33BackCompat {
        private Api33BackCompat() {
        }

        public static Object register(Activity activity, Runnable onBack) {
            // The method reference adapts the Runnable. The same instance is returned because
            // unregister needs it.
            OnBackInvokedCallback callback = onBack::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback);
            return callback;
        }

        public static void unregister(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
        }
    }

    /**
     * Only a fallback presentation can be closed by back. Core-rendered surfaces get no back
     * signal from this class.
     */
    private void handleBackRequest() {
        if (mFallbackController != null) {
            mFallbackController.close();
        }
    }

    /**
     * A provider host may supply its own root. An exception or null result falls back to a plain
     * FrameLayout, so onCreate always gets a container.
     */
    private FrameLayout createActivityRoot() {
        if (mAdImpl instanceof FullscreenProviderHost) {
            try {
                FrameLayout root = ((FullscreenProviderHost) mAdImpl).createFullscreenRoot(this);
                if (root != null) {
                    return root;
                }
            } catch (Throwable ignored) {
            }
        }
        return new FrameLayout(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission results are serialised to JSON and pass through the same gate as other
        // events, so they are dropped after a core failure.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerPermissionResult(requestCode, permissionsToJson(permissions, grantResults)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerActivityResult(requestCode, resultCode, intentToJson(data)));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Reported through the same memory-pressure call as onTrimMemory, with the fixed level 80.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance().triggerMemoryPressure(80));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The platform trim level is passed through unchanged.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance().triggerMemoryPressure(level));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus gain reapplies the bar setup. Focus changes in both directions are then
            // forwarded to the core.
            applySystemBarConfig();
        }
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerWindowFocusChanged(mInstanceId, mSurfaceId, hasFocus));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemBarConfig();
        // A null configuration is reported as ORIENTATION_UNDEFINED with zero width and height.
        int orientation = newConfig != null ? newConfig.orientation : Configuration.ORIENTATION_UNDEFINED;
        int width = newConfig != null ? newConfig.screenWidthDp : 0;
        int height = newConfig != null ? newConfig.screenHeightDp : 0;
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerConfigurationChanged(orientation, width, height));
        // Schedules a re-render after the new layout settles. requestSurfaceRender later drops it
        // if the size and insets did not really change.
        debounceViewportResizeRender();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerNewIntent(intentToJson(intent)));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are recorded only between a playback show and its close, and always passed on to
        // normal dispatch.
        if (mIoniaPlaybackWindowOpen && isIoniaPlaybackSurface()) {
            IoniaIdentityManager.getInstance().recordAdPlaybackMotionEventAsync(
                    ioniaWindowKey(),
                    ioniaTriggerCorrelationId(),
                    event);
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean hasUnifiedDispatch() {
        return mModule != null && mModule.hasFunction("wasm_dispatch_envelope");
    }

    /**
     * Single gate for forwarding system events. The event is built and sent only for a live,
     * non-failed core that exports wasm_dispatch_envelope.
     */
    private void dispatchUnifiedEvent(Runnable dispatch) {
        if (mCoreRuntimeFailed || !hasUnifiedDispatch()
                || !DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
            return;
        }
        dispatch.run();
    }

    /**
     * Lets the window extend under the system bars on API 30+ and into the cutout on API 28+. It
     * uses SHORT_EDGES on API 28–29 and ALWAYS from API 30, and any exception leaves the window as
     * it was.
     */
    public static void enableEdgeToEdge(final Window window) {
        try {
            if (window == null) {
                return;
            }

            final int sdk = Build.VERSION.SDK_INT;

            if (sdk >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            }

            if (sdk >= Build.VERSION_CODES.P) {
                final WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = sdk >= Build.VERSION_CODES.R
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        } catch (final Exception ignored) {
        }
    }

    // ============================================================
    // 系统栏配置
    // ============================================================

    /**
     * 按 {@link AdActivityConfig} 配置系统栏的显示/隐藏与颜色:
     * <ul>
     *   <li>状态栏和导航栏都隐藏 → 全屏沉浸式（透明窗口走单独设置）</li>
     *   <li>仅隐藏其中一个 → 隐藏该栏，另一栏设置颜色</li>
     *   <li>都不隐藏 → 分别设置两栏颜色</li>
     * </ul>
     */
    public void applySystemBarConfig() {
        // Both hidden gives immersive full screen. Exactly one hidden hides that bar and colours
        // the other. Neither hidden only applies the two colours.
        if (mConfig.hideStatusBar && mConfig.hideNavigationBar) {
            final boolean translucentWindow = isTranslucentWindow();

            if (translucentWindow) {
                SystemBarUtils.setupTranslucentAdActivity(this, mConfig.enableNotchSupport);
            } else {
                SystemBarUtils.setupFullscreenAdActivity(this, mConfig.enableNotchSupport, false);
            }
        } else if (mConfig.hideStatusBar) {
            SystemBarUtils.hideStatusBar(this, mConfig.enableNotchSupport);
            if (!mConfig.hideNavigationBar) {
                SystemBarUtils.setNavigationBarColor(this, mConfig.navigationBarColor);
            }
        } else if (mConfig.hideNavigationBar) {
            SystemBarUtils.hideNavigationBar(this, mConfig.enableNotchSupport);
            SystemBarUtils.setStatusBarColor(this, mConfig.statusBarColor);
        } else {
            SystemBarUtils.setStatusBarColor(this, mConfig.statusBarColor);
            SystemBarUtils.setNavigationBarColor(this, mConfig.navigationBarColor);
        }
    }

    // ============================================================
    // 核心回调接口实现
    // ============================================================

    @Override
    public boolean isSurfaceGone() {
        // Lets the session know when this surface can no longer be shown, so it stops delivering
        // to a finishing or destroyed Activity.
        return isFinishing() || isDestroyed();
    }

    @Override
    public void finishSurface() {
        // May be called off the main thread. The state is re-checked on the UI thread, so a
        // surface that is already finishing is not finished twice.
        runOnUiThread(() -> {
            if (!isSurfaceGone()) {
                finish();
            }
        });
    }

    @Override
    public void onSurfaceCallback(String method, String argsJson) {
        handleNativeCallback(method, argsJson);
    }

    /**
     * 处理来自核心的回调
     *
     * @param method 回调类型
     * @param args   回调参数 JSON
     */
    public void handleNativeCallback(String method, String args) {
        // Liveness is checked on the calling thread. The switch then runs on the UI thread, and
        // method names it does not list are ignored.
        if (!DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
            return;
        }
        runOnUiThread(() -> {
            switch (method) {
                case "onVideoComplete":
                    onVideoComplete();
                    break;
                case "onAdShow":
                    // Marks presentation as committed before the subclass hook, so a later core
                    // failure skips the fallback display.
                    mCorePresentationCommitted = true;
                    onAdShow();
                    break;
                case "onCorePresentationCommitted":
                    mCorePresentationCommitted = true;
                    break;
                case "onAdClick":
                    onAdClick();
                    break;
                case "onAdClose":
                    onAdClose();
                    break;
                case "onRewardVerify":
                    onRewardVerify(args);
                    break;
                case "onCoreRuntimeFatal":
                    // A core trap starts the fallback with the fault kind wasm_trap and the
                    // callback args as detail.
                    beginFallbackTakeover("wasm_trap", args);
                    break;
                case "onFallbackTerminal":
                    // The runtime echoes the terminal payload back through this case, which closes
                    // the Activity after deliverFallbackTerminal.
                    finish();
                    break;
                case "onProviderSurfaceReady":
                case "onProviderInterstitialSurfaceReady":
                    // Both the full-screen and the interstitial ready signals bind once.
                    // mProviderSurfaceBound makes repeats no-ops.
                    bindProviderFullscreenSurface();
                    break;
                case "onError":
                    // Once fallback has taken over, core errors are ignored, because the default
                    // onError would finish the Activity under the fallback.
                    if (!mFallbackTakeoverStarted) {
                        onError(args);
                    }
                    break;
                case "onSkippedVideo":
                    onSkippedVideo();
                    break;
                case "open_internal_webview":
                    openInternalWebView(args);
                    break;
            }
        });
    }

    /**
     * Finds the rendered media slot, hands the host the container, slot, creative view and
     * interaction views, then watches the action slots for later changes. Each failure is reported
     * to the host instead of thrown.
     */
    private void bindProviderFullscreenSurface() {
        if (mProviderSurfaceBound || !(mAdImpl instanceof FullscreenProviderHost)) {
            return;
        }
        FullscreenProviderHost host = (FullscreenProviderHost) mAdImpl;
        DefaultViewRenderer renderer = mRenderer;
        if (renderer == null || mContainer == null) {
            host.onFullscreenSurfaceBindFailed("Provider renderer is unavailable");
            return;
        }
        // The interstitial format looks up the media view by debug key, preferring the provider
        // key over the image key. Other formats take the first visible registered media slot.
        boolean interstitial = "interstitial".equals(host.providerSurfaceFormat());
        View mediaView = interstitial
            ? firstView(renderer, "interstitial.media.provider", "interstitial.media.image")
            : firstVisible(renderer.getProviderMediaSlots().snapshot());
        ViewGroup mediaSlot = null;
        ViewParent mediaParent = mediaView != null ? mediaView.getParent() : null;
        // A media view that is itself a ViewGroup is used as the slot. Otherwise its parent is
        // used, so the provider can mount beside a leaf view.
        if (mediaView instanceof ViewGroup) {
            mediaSlot = (ViewGroup) mediaView;
        } else if (mediaParent instanceof ViewGroup) {
            mediaSlot = (ViewGroup) mediaParent;
        }
        if (mediaSlot == null) {
            // A core-owned H5 browse reward has no media slot. It counts as bound without calling
            // the host, so it is not reported as a failure.
            if (isCoreOwnedH5BrowseReward(renderer, interstitial)) {
                mProviderSurfaceBound = true;
                return;
            }
            host.onFullscreenSurfaceBindFailed("Provider media slot is unavailable");
            return;
        }
        ProviderActionSlots actionSlots = renderer.getProviderActionSlots();
        ProviderInteractionViews interactions = buildProviderInteractionViews(renderer,
                mContainer, mediaView, interstitial);
        View creativeView = firstVisible(interactions.getCreativeViews());
        // Each interaction view passes through ProviderInteractionOwnership.transfer before the
        // host sees it. The refresh path repeats this for new snapshots.
        for (View interactionView : interactions.allViews()) {
            ProviderInteractionOwnership.transfer(interactionView);
        }
        try {
            host.bindFullscreenSurface(this, mContainer, mediaSlot, creativeView,
                    interactions, renderer.getProviderAttributionSlots());
            // The registered set and slot observation are recorded only after the host accepted
            // the binding, so a throwing bind leaves nothing observed.
            mRegisteredProviderInteractionViews = interactions;
            mProviderSurfaceBound = true;
            observeProviderActionSlots(actionSlots);
        } catch (Throwable error) {
            // The exception message is used as the failure reason, or the simple class name when
            // the message is null, so the host always gets non-null text.
            host.onFullscreenSurfaceBindFailed(error.getMessage() == null
                    ? error.getClass().getSimpleName()
                    : error.getMessage());
        }
    }

    public static ProviderInteractionViews buildProviderInteractionViews(DefaultViewRenderer renderer,
                                                                   View container,
                                                                   View mediaView,
                                                                   boolean interstitial) {
        // The interaction set is the renderer's action-slot snapshot taken against the given
        // container.
        return renderer.getProviderActionSlots().snapshot(container);
    }

    public static boolean isCoreOwnedH5BrowseReward(DefaultViewRenderer renderer, boolean interstitial) {
        // True only for non-interstitial surfaces where the renderer holds a view under the reward
        // H5 browse debug key.
        return !interstitial && renderer != null
                && renderer.findViewByDebugKey("reward.h5_browse.webview") != null;
    }

    /**
     * Keys are tried in order, so earlier keys take priority. The method returns null when no key
     * matches.
     */
    private static View firstView(DefaultViewRenderer renderer, String... debugKeys) {
        for (String debugKey : debugKeys) {
            View found = renderer.findViewByDebugKey(debugKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first VISIBLE view. If none is visible, it returns the first element anyway. For
     * example, [GONE a, VISIBLE b] gives b, and [GONE a, GONE b] gives a.
     */
    private static View firstVisible(List<View> views) {
        if (views == null || views.isEmpty()) {
            return null;
        }
        for (View view : views) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return views.get(0);
    }

    private void observeProviderActionSlots(ProviderActionSlots slots) {
        // Clears any earlier observer first, so at most one listener is registered on one slot
        // set.
        stopObservingProviderActionSlots();
        if (slots == null) {
            return;
        }
        mProviderActionSlots = slots;
        mProviderActionSlotsListener = ignored -> scheduleProviderActionUpdate();
        slots.addListener(mProviderActionSlotsListener);
    }

    private void stopObservingProviderActionSlots() {
        // Also cancels a pending refresh and forgets the registered views. It is called on rebind,
        // fallback takeover and destroy.
        if (mContainer != null) {
            mContainer.removeCallbacks(mProviderActionUpdate);
        }
        mProviderActionUpdateScheduled = false;
        if (mProviderActionSlots != null && mProviderActionSlotsListener != null) {
            mProviderActionSlots.removeListener(mProviderActionSlotsListener);
        }
        mProviderActionSlots = null;
        mProviderActionSlotsListener = null;
        mRegisteredProviderInteractionViews = null;
    }

    private void scheduleProviderActionUpdate() {
        // Many slot changes before the next frame produce a single posted refresh. Nothing is
        // posted before binding succeeds or after the container is gone.
        if (!mProviderSurfaceBound || mProviderActionUpdateScheduled
                || !(mAdImpl instanceof FullscreenProviderHost) || mContainer == null) {
            return;
        }
        mProviderActionUpdateScheduled = true;
        mContainer.post(mProviderActionUpdate);
    }

    private void refreshProviderActionViews() {
        // The flag is cleared first, so a slot change during this refresh can schedule another
        // one.
        mProviderActionUpdateScheduled = false;
        ProviderActionSlots slots = mProviderActionSlots;
        if (!mProviderSurfaceBound || slots == null
                || !(mAdImpl instanceof FullscreenProviderHost) || isSurfaceGone()) {
            return;
        }
        FullscreenProviderHost host = (FullscreenProviderHost) mAdImpl;
        boolean interstitial = "interstitial".equals(host.providerSurfaceFormat());
        View mediaView = interstitial
                ? firstView(mRenderer, "interstitial.media.provider", "interstitial.media.image")
                : firstVisible(mRenderer.getProviderMediaSlots().snapshot());
        ProviderInteractionViews interactions = buildProviderInteractionViews(
                mRenderer, mContainer, mediaView, interstitial);
        // An unchanged view set skips both the ownership transfer and the host call.
        if (interactions.sameViews(mRegisteredProviderInteractionViews)) {
            return;
        }
        for (View interactionView : interactions.allViews()) {
            ProviderInteractionOwnership.transfer(interactionView);
        }
        try {
            boolean registered = host.updateFullscreenInteractionViews(interactions);
            // Only an accepted update replaces the registered set. A rejected one is compared
            // against the old set again on the next refresh.
            if (registered) {
                mRegisteredProviderInteractionViews = interactions;
            }
            interactions.allViews().size();
        } catch (Throwable ignored) {
            // Keep the provider mounted; newly created actions will be registered on the next refresh.
        }
    }

    private void beginFallbackTakeover(String reason, String message) {
        // Callers may be on any thread. The method re-posts itself so that all fallback state and
        // view changes happen on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> beginFallbackTakeover(reason, message));
            return;
        }
        // Takeover happens at most once. It is skipped after a terminal result or while the
        // surface is going away.
        if (mFallbackTakeoverStarted || mFallbackTerminalDelivered || isSurfaceGone()) {
            return;
        }
        // Marked before any branch, so even the direct-terminal paths stop further event
        // forwarding to the core.
        mCoreRuntimeFailed = true;
        // After the core has shown content, there is no fallback display. The terminal uses the
        // same outcome and reason codes as the other direct failure paths.
        if (mCorePresentationCommitted) {
            deliverFallbackTerminal(2,
                    0,
                    reason,
                    "Core failed after presentation commit");
            return;
        }
        SurfaceSession session = DirichletRuntime.getInstance().surfaceSessions().getLive(mSurfaceId);
        // A missing session, empty snapshot or missing container ends in a terminal result with
        // the caller's message instead of a takeover.
        byte[] snapshot = session == null ? null : session.fallbackDisplaySpecCopy();
        if (snapshot == null || snapshot.length == 0 || mContainer == null) {
            deliverFallbackTerminal(2,
                    0,
                    reason,
                    message);
            return;
        }
        // Both the flag and the snapshot are set before the lifecycle callback and the teardown,
        // because the result callback settles against this stored snapshot.
        mFallbackTakeoverStarted = true;
        mFallbackDisplaySnapshot = snapshot;
        dispatchFallbackLifecycle("onFallbackTakeoverStarted");
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // The core renderer is detached and destroyed, and provider observation stops, before the
        // container is cleared for fallback views.
        if (mRenderer != null) {
            stopObservingProviderActionSlots();
            runtime.detachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.destroy();
            mRenderer = null;
        }
        mContainer.removeAllViews();
        try {
            // The controller draws into the same container and reports one result. That result's
            // stable code is passed to FallbackTerminalSettlement.settle together with the
            // snapshot to choose the outcome.
            FallbackPresentationController controller = new FallbackPresentationController(
                    mInstanceId,
                    mSurfaceId,
                    new AndroidFallbackViewRenderer(mContainer),
                    result -> deliverFallbackTerminal(
                            FallbackTerminalSettlement.settle(
                                    mFallbackDisplaySnapshot,
                                    result.getReason().getStableCode()),
                            result.getReason().getStableCode(),
                            reason,
                            message),
                    AndroidFallbackPlatform.systemClock(),
                    AndroidFallbackPlatform.mainDispatcher(),
                    AndroidFallbackPlatform.mainScheduler());
            mFallbackController = controller;
            controller.start(snapshot);
        } catch (Throwable error) {
            // A failure while building or starting the controller is reported with the error class
            // name as detail.
            deliverFallbackTerminal(2,
                    0,
                    reason,
                    error.getClass().getSimpleName());
        }
    }

    private void dispatchFallbackLifecycle(String method) {
        // Skipped after the terminal result, so no lifecycle event follows it.
        if (!mFallbackTerminalDelivered) {
            DirichletRuntime.getInstance().dispatchSurfaceCallback(mSurfaceId, method, "{}");
        }
    }

    private void deliverFallbackTerminal(int outcome,
                                         int terminalReason,
                                         String faultKind,
                                         String detail) {
        // The latch is set before the payload is built, so a throwing or repeated call cannot send
        // a second terminal. If the runtime does not accept the callback, or building the JSON
        // fails, the Activity finishes directly.
        if (mFallbackTerminalDelivered) {
            return;
        }
        mFallbackTerminalDelivered = true;
        try {
            JSONObject payload = new JSONObject();
            payload.put("outcome", outcome);
            payload.put("terminal_reason", terminalReason);
            payload.put("fault_kind", faultKind == null ? "" : faultKind);
            payload.put("detail", detail == null ? "" : detail);
            if (!DirichletRuntime.getInstance()
                    .dispatchSurfaceCallback(mSurfaceId, "onFallbackTerminal", payload.toString())) {
                finish();
            }
        } catch (Throwable ignored) {
            finish();
        }
    }

    private boolean expectsLandscapeSurface() {
        // A non-empty surfaceKind decides, by case-insensitive substring. For example,
        // reward_landscape gives true. Without one, the concrete landscape subclasses decide.
        String surfaceKind = mConfig != null ? mConfig.surfaceKind : null;
        if (!TextUtils.isEmpty(surfaceKind)) {
            String normalizedSurfaceKind = surfaceKind.toUpperCase(Locale.US);
            return normalizedSurfaceKind.contains("LANDSCAPE");
        }
        return this instanceof LandscapeActivity || this instanceof LandscapeTranslucentActivity;
    }

    private boolean expectsPortraitSurface() {
        // Same rule for PORTRAIT. A surface kind with neither word makes both checks false.
        String surfaceKind = mConfig != null ? mConfig.surfaceKind : null;
        if (!TextUtils.isEmpty(surfaceKind)) {
            String normalizedSurfaceKind = surfaceKind.toUpperCase(Locale.US);
            return normalizedSurfaceKind.contains("PORTRAIT");
        }
        return this instanceof PortraitActivity || this instanceof PortraitTranslucentActivity;
    }

    /**
     * A landscape surface needs width greater than height. A portrait surface needs height of at
     * least width, so a square counts as portrait. Any other surface only needs a positive size.
     * For example, with landscape expected, 1080x2340 waits until rotation gives 2340x1080.
     */
    private boolean isViewportReadyForRender(int containerWidth, int containerHeight) {
        if (containerWidth <= 0 || containerHeight <= 0) {
            return false;
        }
        if (expectsLandscapeSurface()) {
            return containerWidth > containerHeight;
        }
        if (expectsPortraitSurface()) {
            return containerHeight >= containerWidth;
        }
        return true;
    }

    /**
     * True when either dimension moved by at least 2 px or any safe-area edge moved by more than
     * 0.5 dp since the last render.
     */
    private boolean hasRenderedViewportChanged(int width, int height, float[] safeArea) {
        return Math.abs(width - mLastRenderedWidthPx) >= VIEWPORT_SIZE_EPSILON_PX
                || Math.abs(height - mLastRenderedHeightPx) >= VIEWPORT_SIZE_EPSILON_PX
                || !safeAreaEquals(safeArea, mLastRenderedSafeAreaDp);
    }

    private boolean safeAreaEquals(float[] left, float[] right) {
        // The same reference, including both null, is equal. A single null or an array shorter
        // than four edges is unequal.
        if (left == right) {
            return true;
        }
        if (left == null || right == null || left.length < 4 || right.length < 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (Math.abs(left[i] - right[i]) > SAFE_AREA_EPSILON_DP) {
                return false;
            }
        }
        return true;
    }

    private void scheduleRenderWhenViewportReady(Runnable renderTask, String reason) {
        // Polls the container every 16 ms until two consecutive ready samples match, then records
        // that size and inset and runs the render. The first tick starts only after the decor
        // view's and the container's queued work has run.
        if (mContainer == null || renderTask == null) {
            return;
        }
        mRenderScheduled = true;
        // This loop's token. A later schedule or onDestroy changes mRenderGeneration and so ends
        // this loop.
        final int renderToken = ++mRenderGeneration;
        // Single-element arrays give the lambda mutable state that persists across its own
        // re-posts.
        final int[] lastWidth = {-1};
        final int[] lastHeight = {-1};
        final int[] stableFrames = {0};
        final int[] attempts = {0};
        final float[][] lastSafeArea = {null};
        // The runnable re-posts itself through this holder, because a lambda cannot refer to
        // itself directly.
        final Runnable[] waitForStableFrame = new Runnable[1];
        waitForStableFrame[0] = () -> {
            if (renderToken != mRenderGeneration) {
                return;
            }
            if (isSurfaceGone() || !DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
                mRenderScheduled = false;
                return;
            }
            View container = mContainer;
            if (container == null) {
                mRenderScheduled = false;
                return;
            }

            int width = container.getWidth();
            int height = container.getHeight();
            float[] safeArea = getSafeAreaDp();
            boolean ready = isViewportReadyForRender(width, height);

            // For example, samples 1080x2340, 1080x2340 give stableFrames 1 then 2, and the render
            // runs. A not-ready sample resets the count to 0, and a changed ready sample restarts
            // it at 1.
            if (ready && width == lastWidth[0] && height == lastHeight[0]
                    && safeAreaEquals(safeArea, lastSafeArea[0])) {
                stableFrames[0] += 1;
            } else if (ready) {
                stableFrames[0] = 1;
                lastWidth[0] = width;
                lastHeight[0] = height;
                lastSafeArea[0] = safeArea;
            } else {
                stableFrames[0] = 0;
                lastWidth[0] = width;
                lastHeight[0] = height;
                lastSafeArea[0] = safeArea;
            }

            if (ready && stableFrames[0] >= VIEWPORT_READY_STABLE_FRAMES) {
                mRenderScheduled = false;
                // The render is recorded before the task runs, so layout changes it causes are
                // compared against this size.
                mHasRenderedSurface = true;
                mLastRenderedWidthPx = width;
                mLastRenderedHeightPx = height;
                mLastRenderedSafeAreaDp = safeArea;
                renderTask.run();
                return;
            }

            // After 120 retries the loop stops. Only a surface that has never rendered falls back
            // with viewport_unavailable; later re-render attempts simply give up.
            if (attempts[0] >= MAX_VIEWPORT_READY_ATTEMPTS) {
                mRenderScheduled = false;
                String message = "surface viewport did not settle for " + reason
                        + ", surfaceId=" + mSurfaceId
                        + ", instanceId=" + mInstanceId
                        + ", viewport=" + width + "x" + height
                        + ", surfaceKind=" + (mConfig != null ? mConfig.surfaceKind : null);
                if (!mHasRenderedSurface) {
                    failSurfaceRender(message);
                }
                return;
            }

            attempts[0] += 1;
            container.postDelayed(waitForStableFrame[0], VIEWPORT_READY_RETRY_MS);
        };

        // Posting through the decor view first lets the window's own queued layout work run before
        // the first sample.
        getWindow().getDecorView().post(() -> {
            if (mContainer == null) {
                mRenderScheduled = false;
                return;
            }
            mContainer.post(waitForStableFrame[0]);
        });
    }

    private void requestSurfaceRender(String reason) {
        // Does nothing for non-deferred render entries, because mSurfaceRenderInvoke is set only
        // on the deferred path.
        if (mContainer == null || mSurfaceRenderInvoke == null || isSurfaceGone()) {
            return;
        }
        // After the first render, a request must find a ready viewport that differs from the last
        // render, so duplicate triggers are dropped early.
        if (mHasRenderedSurface) {
            int width = mContainer.getWidth();
            int height = mContainer.getHeight();
            if (!isViewportReadyForRender(width, height)
                    || !hasRenderedViewportChanged(width, height, getSafeAreaDp())) {
                return;
            }
        }
        // A loop already in progress will sample the latest size itself, so no second loop is
        // started.
        if (mRenderScheduled) {
            return;
        }
        scheduleRenderWhenViewportReady(mSurfaceRenderInvoke, reason);
    }

    private void failSurfaceRender(String message) {
        // A viewport that never settled starts the fallback with the fault kind
        // viewport_unavailable.
        beginFallbackTakeover("viewport_unavailable", message);
    }

    // ============================================================
    // 回调接口（子类可覆写）
    // ============================================================

    /**
     * 子类可覆写处理视频完成事件
     */
    public void onVideoComplete() {
    }

    /**
     * 子类可覆写处理激励验证事件
     */
    public void onRewardVerify(String args) {
    }

    /**
     * 子类可覆写处理跳过视频事件
     */
    public void onSkippedVideo() {
    }

    /**
     * 子类可覆写处理广告展示事件
     */
    public void onAdShow() {
    }

    /**
     * 广告点击回调
     * <p>
     * 可在子类覆写此方法处理广告点击事件
     * </p>
     */
    public void onAdClick() {
    }

    /**
     * 子类可覆写处理广告关闭事件，默认关闭页面
     */
    public void onAdClose() {
        // Default close handling finishes, which leads to onDestroy and the core destroy call.
        finish();
    }

    /**
     * 子类可覆写处理错误事件，默认关闭页面
     */
    public void onError(String error) {
        // Default error handling finishes the Activity. handleNativeCallback skips it once
        // fallback has taken over.
        finish();
    }

    // ============================================================
    // 内置浏览器回调桥接
    // ============================================================

    /**
     * 打开内置浏览器
     *
     * <p>当 wasm 端发起 "open_internal_webview" 回调时调用。</p>
     *
     * @param args 包含 url、landing_headers 等参数的 JSON 字符串
     */
    public void openInternalWebView(String args) {
        // The ad type from the config and this surface's ids are passed along; the ids serve only
        // as defaults when the args carry none.
        InternalWebViewCallbackActuator.open(this, args, mConfig != null ? mConfig.adType : null,
            mInstanceId, mSurfaceId);
    }

    /**
     * 根据回调参数构建内置浏览器对话框
     *
     * @return url 为空或参数为 null 时返回 null
     */
    public static WebViewDialogFragment buildInternalWebViewDialog(JSONObject args, AdType adType,
                                                                   int defaultInstanceId,
                                                                   int defaultSurfaceId) {
        // Returns null for null args or an empty url. Most keys accept snake_case first with a
        // camelCase fallback, while sessionId is read only in camelCase.
        if (args == null) {
            return null;
        }
        String url = args.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String requestId = args.optString("request_id", args.optString("requestId", ""));
        String trackId = args.optString("track_id", args.optString("trackId", ""));
        int sessionId = args.optInt("sessionId", -1);
        int instanceId = args.optInt("instanceId", defaultInstanceId);
        int surfaceId = args.optInt("surfaceId", defaultSurfaceId);
        // 下载信息优先取 android_download 子对象，否则从顶层读取
        JSONObject download = args.optJSONObject("android_download");
        if (download == null) {
            download = args;
        }
        String packageName = download.optString("package_name", download.optString("packageName", ""));
        String appName = download.optString("app_name", download.optString("appName", ""));
        String apkMd5 = download.optString("apk_md5", download.optString("apkMd5", ""));
        // The snake_case key is chosen whenever present. A value that cannot be read as a number
        // then yields -1 rather than trying the camelCase key.
        long apkSize = download.optLong(download.has("apk_size") ? "apk_size" : "apkSize", -1L);
        int apkVerifyType = download.optInt(
                download.has("apk_verify_type") ? "apk_verify_type" : "apkVerifyType", -1);
        boolean trackLanding = args.optBoolean("track_landing", false);
        List<DynamicHeader> landingHeaders = readDynamicHeaders(args.optJSONArray("landing_headers"));
        return WebViewDialogFragment.newInstance(url, args.optString("title", ""), requestId, trackId,
                trackLanding, landingHeaders, sessionId, instanceId, surfaceId, adType,
                packageName, appName, apkMd5, apkSize, apkVerifyType);
    }

    /**
     * Returns null for a missing or empty array, or when no entry is an object. Non-string values
     * are dropped, so ["a", 1, "b"] gives [a, b].
     */
    private static List<DynamicHeader> readDynamicHeaders(JSONArray headers) {
        if (headers == null || headers.length() == 0) {
            return null;
        }
        ArrayList<DynamicHeader> result = new ArrayList<>(headers.length());
        for (int i = 0; i < headers.length(); i++) {
            JSONObject header = headers.optJSONObject(i);
            if (header == null) {
                continue;
            }
            JSONArray valueArray = header.optJSONArray("valueList");
            ArrayList<String> values = new ArrayList<>(valueArray != null ? valueArray.length() : 0);
            if (valueArray != null) {
                for (int j = 0; j < valueArray.length(); j++) {
                    Object value = valueArray.opt(j);
                    if (value instanceof String) {
                        values.add((String) value);
                    }
                }
            }
            // Missing fields become an empty name, an empty value list and mode 0.
            result.add(new DynamicHeader(header.optString("name", ""), values, header.optInt("mode", 0)));
        }
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * 获取内容容器背景色
     * <p>
     * 子类可覆写以自定义背景色
     * </p>
     *
     * @return 背景色
     */
    public int getContainerBackgroundColor() {
        // Subclasses may override this. By default it uses the config colour, for example the
        // transparent one from interstitialDefault.
        return mConfig.containerBackgroundColor;
    }

    /**
     * 获取视口尺寸 (dp).
     * <p>
     * 优先使用容器实际尺寸；容器尚未布局时，API 30+ 使用当前窗口边界，更低版本使用屏幕真实尺寸。
     *
     * @return [宽度dp, 高度dp]
     */
    private float[] getViewportSizeDp() {
        // The result is pixels divided by density. For example, 1080 px at density 2.75 is about
        // 392.7 dp. The pre-30 branch replaces density with the real display metrics value.
        float density = getResources().getDisplayMetrics().density;

        int viewportWidthPx;
        int viewportHeightPx;

        // 优先使用容器自身的实际尺寸
        if (mContainer != null && mContainer.getWidth() > 0 && mContainer.getHeight() > 0) {
            viewportWidthPx = mContainer.getWidth();
            viewportHeightPx = mContainer.getHeight();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: 使用当前窗口边界
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            viewportWidthPx = bounds.width();
            viewportHeightPx = bounds.height();
        } else {
            // 使用屏幕真实尺寸与密度
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            density = dm.density;
            viewportWidthPx = dm.widthPixels;
            viewportHeightPx = dm.heightPixels;
        }

        // px → dp
        float widthDp = viewportWidthPx / density;
        float heightDp = viewportHeightPx / density;

        return new float[]{widthDp, heightDp};
    }

    /**
     * 获取四边安全区 (safe area), 返回值格式为 [top, right, bottom, left], 单位 dp.
     * <p>
     * API 30+ 先取 {@code WindowManager.getCurrentWindowMetrics().getWindowInsets()}，
     * 再与 {@code getWindow().getDecorView().getRootWindowInsets()} 逐边取较大值；
     * 隐藏的系统栏由 {@link AdActivityConfig} 的 hideStatusBar / hideNavigationBar 排除。
     * 出错时返回已取得的值。
     *
     * @return 四边安全区 [top, right, bottom, left], 单位 dp
     */
    private float[] getSafeAreaDp() {
        // Merges two inset sources per edge with max, so the larger of window metrics and decor
        // insets wins. An exception returns whatever edges were already collected.
        float density = getResources().getDisplayMetrics().density;

        float top = 0f;
        float right = 0f;
        float bottom = 0f;
        float left = 0f;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics currentMetrics = getWindowManager().getCurrentWindowMetrics();
                WindowInsets windowInsets = currentMetrics.getWindowInsets();
                if (windowInsets != null) {
                    float[] metricsSafeArea = toSafeAreaDp(windowInsets, density,
                            mConfig.hideStatusBar, mConfig.hideNavigationBar);
                    top = Math.max(top, metricsSafeArea[0]);
                    right = Math.max(right, metricsSafeArea[1]);
                    bottom = Math.max(bottom, metricsSafeArea[2]);
                    left = Math.max(left, metricsSafeArea[3]);
                }
            }
            // Before the decor view is attached, this is null, and only the window-metrics values,
            // or zeros, are returned.
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets == null) {
                return new float[]{top, right, bottom, left};
            }
            float[] resolverSafeArea = toSafeAreaDp(insets, density,
                    mConfig.hideStatusBar, mConfig.hideNavigationBar);
            top = Math.max(top, resolverSafeArea[0]);
            right = Math.max(right, resolverSafeArea[1]);
            bottom = Math.max(bottom, resolverSafeArea[2]);
            left = Math.max(left, resolverSafeArea[3]);
        } catch (Exception ignored) {
        }
        return new float[]{top, right, bottom, left};
    }

    /**
     * 从 {@link WindowInsets} 抽取四边安全区 [top, right, bottom, left] 单位 dp.
     *
     * <ul>
     *   <li>API 30+: 按 inset 类型合并刘海、标题栏，以及未隐藏的状态栏 / 导航栏.</li>
     *   <li>API 30 以下: API 28+ 先取 DisplayCutout 安全区，再与未隐藏系统栏的
     *       systemWindowInset 逐边取较大值.</li>
     * </ul>
     *
     * @param insets              decorView.getRootWindowInsets() 或 WindowMetrics.getWindowInsets()
     * @param density             display density
     * @param hideStatusBar       配置的状态栏隐藏标志
     * @param hideNavigationBar   配置的导航栏隐藏标志
     * @return 四边安全区 [top, right, bottom, left], 单位 dp
     */
    public static float[] toSafeAreaDp(WindowInsets insets, float density,
                                       boolean hideStatusBar, boolean hideNavigationBar) {
        // A null insets argument gives all zeros. Status and navigation insets are included only
        // for bars the config does not hide.
        if (insets == null) {
            return new float[]{0f, 0f, 0f, 0f};
        }

        float top = 0f;
        float right = 0f;
        float bottom = 0f;
        float left = 0f;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Cutout and caption bar always count. For example, with the status bar hidden, a 30
            // dp top cutout still gives top = 30.
            int mask = WindowInsets.Type.displayCutout() | WindowInsets.Type.captionBar();
            if (!hideStatusBar) {
                mask |= WindowInsets.Type.statusBars();
            }
            if (!hideNavigationBar) {
                mask |= WindowInsets.Type.navigationBars();
            }
            Insets in = insets.getInsets(mask);
            top = in.top / density;
            right = in.right / density;
            bottom = in.bottom / density;
            left = in.left / density;
        } else {
            // Below API 30 the cutout safe insets come first. System window insets can then only
            // raise the edges for bars that are shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    top = cutout.getSafeInsetTop() / density;
                    right = cutout.getSafeInsetRight() / density;
                    bottom = cutout.getSafeInsetBottom() / density;
                    left = cutout.getSafeInsetLeft() / density;
                }
            }
            if (!hideStatusBar) {
                // The top system inset is attributed to the status bar, and the other three edges
                // to the navigation bar.
                top = Math.max(top, insets.getSystemWindowInsetTop() / density);
            }
            if (!hideNavigationBar) {
                right = Math.max(right, insets.getSystemWindowInsetRight() / density);
                bottom = Math.max(bottom, insets.getSystemWindowInsetBottom() / density);
                left = Math.max(left, insets.getSystemWindowInsetLeft() / density);
            }
        }

        return new float[]{top, right, bottom, left};
    }

    /**
     * Null values are skipped, so the key is absent instead of present with a null value.
     */
    private static void putJson(JSONObject payload, String key, String value) throws JSONException {
        if (value != null) {
            payload.put(key, value);
        }
    }

    /**
     * Missing grant results count as PERMISSION_DENIED. For example, permissions [A, B] with one
     * grant result report B as denied. An item that fails to serialise is skipped.
     */
    private static String permissionsToJson(String[] permissions, int[] grantResults) {
        JSONObject payload = new JSONObject();
        JSONArray items = new JSONArray();
        int count = permissions != null ? permissions.length : 0;
        for (int i = 0; i < count; i++) {
            JSONObject item = new JSONObject();
            int grantResult = grantResults != null && i < grantResults.length
                    ? grantResults[i] : PackageManager.PERMISSION_DENIED;
            try {
                item.put("permission", permissions[i]);
                item.put("grantResult", grantResult);
                item.put("granted", grantResult == PackageManager.PERMISSION_GRANTED);
                items.put(item);
            } catch (Throwable ignored) {
            }
        }
        try {
            payload.put("permissions", items);
        } catch (Throwable ignored) {
        }
        return payload.toString();
    }

    /**
     * Only action, type, package, data and a hasExtras flag are serialised. Extras themselves are
     * not copied, and a null intent gives "{}".
     */
    private static String intentToJson(Intent intent) {
        JSONObject payload = new JSONObject();
        if (intent == null) {
            return payload.toString();
        }
        try {
            putJson(payload, "action", intent.getAction());
            putJson(payload, "type", intent.getType());
            putJson(payload, "package", intent.getPackage());
            if (intent.getData() != null) {
                putJson(payload, "data", intent.getData().toString());
            }
            if (intent.getExtras() != null) {
                payload.put("hasExtras", true);
            }
        } catch (Throwable ignored) {
        }
        return payload.toString();
    }

    private boolean isIoniaPlaybackSurface() {
        // Playback notifications and touch recording apply only when the ad object implements
        // IoniaPlaybackSource. The cast helpers below assume this check.
        return mAdImpl instanceof IoniaPlaybackSource;
    }

    private String ioniaWindowKey() {
        return ((IoniaPlaybackSource) mAdImpl).ioniaWindowKey();
    }

    private String ioniaTriggerCorrelationId() {
        return ((IoniaPlaybackSource) mAdImpl).ioniaTriggerCorrelationId();
    }

    private void notifyIoniaPlaybackShow() {
        // Idempotent while the window is open, so repeated resumes do not send repeated shows.
        if (!isIoniaPlaybackSurface() || mIoniaPlaybackWindowOpen) {
            return;
        }
        IoniaIdentityManager.getInstance().onAdPlaybackShowAsync(
                ioniaWindowKey(), ioniaTriggerCorrelationId());
        mIoniaPlaybackWindowOpen = true;
    }

    private void notifyIoniaPlaybackClose() {
        // Only sends a close when a show was sent, so pause followed by destroy produces one
        // close.
        if (!mIoniaPlaybackWindowOpen || !isIoniaPlaybackSurface()) {
            return;
        }
        IoniaIdentityManager.getInstance().onAdPlaybackCloseAsync(
                ioniaWindowKey(), ioniaTriggerCorrelationId());
        mIoniaPlaybackWindowOpen = false;
    }

    public static void finishActivitiesForInstance(int instanceId) {
        // Negative ids are ignored. Otherwise the session manager finishes every surface of that
        // instance.
        if (instanceId < 0) {
            return;
        }
        DirichletRuntime.getInstance().surfaceSessions().finishSurfacesForInstance(instanceId);
    }

    // ============================================================
    // Android O 透明窗口适配
    // ============================================================

    /**
     * Android O 方向处理
     * <p>
     * 在 Android 8.0 (API 26) 上通过反射把 mActivityInfo 的屏幕方向重置为未指定
     * </p>
     * <p>
     * 注意：必须在 super.onCreate() 之前调用
     * </p>
     */
    @SuppressLint("DiscouragedPrivateApi")
    private void handleOrientationForOreoTranslucentActivity() {
        // 仅在 Android O (API 26) 上处理
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        // Runs only on API 26. It clears a fixed orientation from the private mActivityInfo field
        // through reflection, and any reflection failure leaves the orientation as declared.
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(this);
            if (info != null) {
                // Only a fixed orientation is overwritten, so an already unspecified value is left
                // untouched.
                if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }
            }
            field.setAccessible(false);
        } catch (Exception ignored) {
            // 反射失败时静默忽略
        }
    }
}
