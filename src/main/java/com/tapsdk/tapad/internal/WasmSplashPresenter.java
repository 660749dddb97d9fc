/*
 * Loads and presents a splash ad through a WebAssembly core module, and falls back to a built-in
 * native splash when the core cannot show it. load obtains the module, checks that the six
 * required exports exist, then on the runtime queue creates an ad instance and calls the load
 * export. The module's events come back through onCallback, which records load data, forwards
 * interaction events, or switches to the fallback. AdapterSplashAd is the public handle: its show
 * methods attach one full-screen FrameLayout, and attaching that view to a window starts
 * presentation. Load success or failure is reported at most once on the main thread, and dispose
 * runs its teardown only once.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Implements AdCallbackListener so the core runtime can deliver its events to onCallback; the same
 * object is also registered as the ad surface.
 */
public final class WasmSplashPresenter implements AdCallbackListener {
    private static final String TAG = "WasmSplashPresenter";

    /**
     * prepare checks for every one of these export names before loading, and fails the load if any
     * is absent from the module.
     */
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_IS_READY = "ad_is_ready_instance";
    private static final String FN_PRESENT = "ad_present_splash_instance_v2";
    private static final String FN_RENDER = "ad_render_splash";
    private static final String FN_WIN = "ad_send_win_notification_instance";
    private static final String FN_LOSS = "ad_send_loss_notification_instance";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Records whether the load export was dispatched and whether a failure was already reported,
     * so failLoad can tell an early failure from a later one and ignore repeats.
     */
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
    /**
     * Written in copyMediaExtra and read by getMediaExtraInfo and the Ionia helpers, possibly from
     * different threads, so every access locks on the map itself.
     */
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    /**
     * Makes dispose run its teardown once and lets callbacks and posted tasks see that the
     * presenter is finished.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    private final Context context;
    private final AdRequest request;

    /**
     * Replaced with an empty reference by disposeCore, so instance() returns null after a fallback
     * or teardown.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private TapAdNative.SplashAdListener loadListener;
    private TapSplashAd.AdInteractionListener interactionListener;
    private AdapterSplashAd callbackAd;
    private FrameLayout root;

    /**
     * Set once the load outcome has been reported, whether success or error; completeLoad and
     * failLoadOnMain both return early afterwards.
     */
    private boolean loadFinished;
    private boolean fallbackOnly;
    /**
     * ready means presentable and not yet presented, and beginPresent clears it; showing becomes
     * true at the start of presentation and stays true, so isValid then returns false.
     */
    private volatile boolean ready;
    private volatile boolean showing;
    private boolean fallbackActive;
    /**
     * Set when the core reports onAdShow or the fallback starts; after that a failing present
     * result no longer starts the fallback.
     */
    private boolean shown;

    /**
     * Positive values are live inline host registrations; -1 means none, and dispose and
     * startFallback reset it to -1.
     */
    private int hostToken = -1;
    private AndroidSplashFallback.Session fallbackSession;

    private long price;
    private String trackId = "";
    private String imageUrl = "";
    /**
     * Clamped to at least 0 in handleLoaded, so a missing or negative expire_time reads as 0.
     */
    private volatile long expirationEpochSeconds;
    private IoniaAdWindowTracker ioniaWindowTracker;

    public WasmSplashPresenter(Context context, AdRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    /**
     * Builds an ad that never loads the core: space id 0, ready at once, so isValid is true until
     * it is shown, and showing goes straight to the native fallback with the reason "embedded
     * shell".
     */
    public static TapSplashAd fallbackOnly(Context context) {
        AdRequest req = new AdRequest.Builder().withSpaceId(0L).build();
        WasmSplashPresenter presenter = new WasmSplashPresenter(context, req);
        presenter.fallbackOnly = true;
        presenter.ready = true;
        presenter.callbackAd = new AdapterSplashAd(presenter);
        return presenter.callbackAd;
    }

    /**
     * The module loader calls back either prepare or failLoad; neither path assumes the main
     * thread.
     */
    public void load(TapAdNative.SplashAdListener listener) {
        loadListener = listener;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception e) {
                failLoad(e);
            }
        });
    }

    /**
     * compareAndSet makes a second call a no-op, so the close handling and finishFallback can both
     * call dispose.
     */
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        // The tracker is told the ad is hidden before it is dropped; after the next line no touch
        // or show events reach it.
        notifyIoniaHidden();
        ioniaWindowTracker = null;
        AndroidSplashFallback.Session session = fallbackSession;
        fallbackSession = null;
        if (session != null) {
            session.release();
        }
        // Returns the inline host registration, if one is still held, before the core instance is
        // disposed.
        if (hostToken > 0) {
            InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
        }
        disposeCore();
        // Removes the splash view from whatever parent show attached it to, then empties it, so
        // the host layout no longer holds the ad.
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root != null) {
            root.removeAllViews();
        }
        root = null;
        ready = false;
        showing = false;
        loadListener = null;
        interactionListener = null;
    }

    /**
     * Ignores a late module delivery after dispose or after the load was already reported.
     */
    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get() || loadFinished) {
            return;
        }
        String[] required = new String[]{
                FN_LOAD,
                FN_IS_READY,
                FN_PRESENT,
                FN_RENDER,
                FN_WIN,
                FN_LOSS
        };
        for (String name : required) {
            if (!module.hasFunction(name)) {
                failLoad(new IllegalStateException("Core Splash export missing: " + name));
                return;
            }
        }
        // The rest runs on the runtime queue; if the queue refuses the task, the load fails as an
        // early failure.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            // Without an installed publisher no ad can load, so the load fails before any instance
            // is created.
            if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<WasmAdInstance> ref = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = ref.get();
            // If dispose ran while the instance was being created, the new instance is released
            // here; failLoad then stops in failLoadOnMain because disposed is set.
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                failLoad(new IllegalStateException("Core Splash instance creation failed"));
                return;
            }
            instanceRef = ref;
            // This registration has no activity; beginPresent registers the surface again with the
            // activity once the view is attached.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            JSONObject nativeRequest = WasmAdnLoadRequest.create(request);
            // The dispatch is marked before the load export is called, so a failure the call
            // raises is classified by markFailed as happening after dispatch. If the mark is
            // refused, the export is not called.
            if (!loadAttempt.tryMarkAdLoadDispatched()) {
                return;
            }
            module.callVoidSync(FN_LOAD, instance.instanceId(), "splash", nativeRequest.toString());
        } catch (Throwable e) {
            failLoad(new RuntimeException("Core Splash preparation failed", e));
        }
    }

    /**
     * Events arrive on whatever thread the runtime uses; steps that touch views or dispose are
     * posted to the main handler.
     */
    @Override
    public void onCallback(String event, String payload) {
        if (disposed.get()) {
            return;
        }
        switch (event) {
            case "onSplashAdLoaded":
                handleLoaded(payload);
                break;
            case "onSplashAdError":
                failLoad(WasmRewardPresenter.parseLoadError(payload));
                break;
            // Marking shown here keeps a later non-positive present result from replacing a splash
            // that is already on screen.
            case "onAdShow":
                shown = true;
                notifyIoniaShown();
                forward(event);
                break;
            case "onAdSkip":
            case "onAdTimeOver":
            case "onAdValidShow":
            case "onAdClick":
                forward(event);
                break;
            // Posted to the main thread; while the fallback is on screen, finishFallback will
            // dispose instead, after it reports skip or time over.
            case "onAdClose":
                mainHandler.post(() -> {
                    if (!fallbackActive) {
                        dispose();
                    }
                });
                break;
            case "onVideoError":
                mainHandler.post(() -> startFallback("Core Splash video failed"));
                break;
            // Once the ad is loaded or showing, a core error switches to the native fallback;
            // before that, the error fails the load.
            case "onError":
            case "onCoreRuntimeFatal":
                if (showing || ready) {
                    mainHandler.post(() -> startFallback(event));
                } else {
                    failLoad(WasmRewardPresenter.parseLoadError(payload));
                }
                break;
            default:
                break;
        }
    }

    /**
     * A malformed payload is ignored: the fields keep their defaults and the ad is still marked
     * ready.
     */
    private void handleLoaded(String payload) {
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            price = json.optLong("price", 0L);
            // adn_track_id wins when present; otherwise track_id is used, and an absent track_id
            // gives "".
            trackId = firstNonEmpty(json.optString("adn_track_id", ""), json.optString("track_id", ""));
            imageUrl = json.optString("image_url", "");
            expirationEpochSeconds = Math.max(0L, json.optLong("expire_time", 0L));
            // Must run before the tracker is built, because ioniaTriggerCorrelationId reads
            // req_uuid from the map this fills.
            copyMediaExtra(json);
            ioniaWindowTracker = IoniaAdWindowTracker.forFullscreen(trackId, ioniaTriggerCorrelationId());
            enrichIonia();
        } catch (Throwable ignored) {
        }
        ready = true;
        completeLoad();
    }

    /**
     * Moves itself to the main thread, so the listener's onSplashAdLoad always runs there.
     */
    private void completeLoad() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::completeLoad);
            return;
        }
        if (disposed.get() || loadFinished) {
            return;
        }
        loadFinished = true;
        callbackAd = new AdapterSplashAd(this);
        TapAdNative.SplashAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onSplashAdLoad(callbackAd);
        }
    }

    /**
     * markFailed decides the outcome: ALREADY_FAILED drops repeated errors, so only the first
     * failure is handled.
     */
    private void failLoad(Exception e) {
        WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
            return;
        }
        // The timing is read on the calling thread before the hop to the main thread, so a later
        // change to the attempt cannot alter the outcome.
        boolean beforeAdLoad = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> failLoadOnMain(e, beforeAdLoad));
            return;
        }
        failLoadOnMain(e, beforeAdLoad);
    }

    /**
     * Does nothing once disposed or once the load was reported, so a failure after success never
     * reaches the listener's onError.
     */
    private void failLoadOnMain(Exception e, boolean beforeAdLoad) {
        if (disposed.get() || loadFinished) {
            return;
        }
        disposeCore();
        if (beforeAdLoad) {
            // No ad load was dispatched yet: deliver an ad that only shows the built-in splash.
            fallbackOnly = true;
            ready = true;
            completeLoad();
            return;
        }
        // After a dispatched load fails, the listener gets a public error code, with
        // INTERNAL_ERROR as the default, plus a message built from the exception.
        loadFinished = true;
        CommonListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onError(
                    WasmRewardPresenter.resolvePublicLoadErrorCode(e, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    WasmRewardPresenter.loadErrorMessage(e));
        }
    }

    /**
     * Events that arrive before setSplashInteractionListener is called, or after dispose clears
     * it, are dropped.
     */
    private void forward(String event) {
        TapSplashAd.AdInteractionListener listener = interactionListener;
        if (listener == null) {
            return;
        }
        switch (event) {
            case "onAdClick":
                listener.onAdClick();
                break;
            case "onAdShow":
                listener.onAdShow();
                break;
            case "onAdValidShow":
                listener.onAdValidShow();
                break;
            case "onAdTimeOver":
                listener.onAdTimeOver();
                break;
            case "onAdSkip":
                listener.onAdSkip();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false while presenting or after dispose. A fallback-only ad reflects ready;
     * otherwise the core's readiness export must return exactly 1, and any exception counts as not
     * ready.
     */
    private boolean isValid() {
        WasmAdInstance instance = instance();
        if (showing || disposed.get()) {
            return false;
        }
        if (fallbackOnly) {
            return ready;
        }
        if (instance == null) {
            return false;
        }
        try {
            return instance.module().callIntSync(FN_IS_READY, instance.instanceId()) == 1;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Does nothing once the instance is gone. A null payload is sent as an empty JSON object, the
     * call is asynchronous, and errors are swallowed.
     */
    private void reportBidding(boolean won, Map<String, Object> payload) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            return;
        }
        String method = won ? FN_WIN : FN_LOSS;
        try {
            JSONObject param = payload == null ? new JSONObject() : new JSONObject(payload);
            instance.module().callVoid(method, instance.instanceId(), param.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * request_id falls back to the request's own id. trace_id prefers req_uuid: req_uuid "u1"
     * gives trace_id "u1", while an empty req_uuid gives the request id.
     */
    private void copyMediaExtra(JSONObject json) {
        Map<String, Object> info = WasmAdMediaExtraInfo.fromLoadPayload(json);
        info.put("bid_price", price);
        putIfNotEmpty(info, "adn_track_id", trackId);
        putIfNotEmpty(info, "request_id", json.optString("request_id", request.requestId));
        String reqUuid = json.optString("req_uuid", "");
        putIfNotEmpty(info, "req_uuid", reqUuid);
        putIfNotEmpty(info, "trace_id", firstNonEmpty(reqUuid, request.requestId));
        // Clearing and refilling under the lock means getMediaExtraInfo sees the old map or the
        // new one, never a mix.
        synchronized (mediaExtraInfo) {
            mediaExtraInfo.clear();
            mediaExtraInfo.putAll(info);
        }
    }

    /**
     * Creates the view once and returns the same root on later calls; returns null after dispose
     * or without an activity.
     */
    private FrameLayout splashView(Activity activity) {
        if (disposed.get() || activity == null) {
            return null;
        }
        if (root != null) {
            return root;
        }
        // Each touch reaches the Ionia tracker before normal dispatch; the touch is not consumed
        // here.
        FrameLayout splashFrame = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                IoniaAdWindowTracker tracker = ioniaWindowTracker;
                if (tracker != null) {
                    tracker.onTouchEvent(ev);
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        root = splashFrame;
        // An opaque black view that fills its parent (-1 is MATCH_PARENT), so nothing shows
        // through before the ad draws.
        splashFrame.setBackgroundColor(0xff000000);
        splashFrame.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Attaching starts presentation; a later attach only re-reports a visible ad, because
        // beginPresent returns early once showing is set. Detaching reports the ad hidden.
        splashFrame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                beginPresent(activity, splashFrame);
                if (shown) {
                    notifyIoniaShown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                notifyIoniaHidden();
            }
        });
        return splashFrame;
    }

    private void notifyIoniaShown() {
        IoniaAdWindowTracker tracker = ioniaWindowTracker;
        if (tracker != null) {
            tracker.onShown();
        }
    }

    private void notifyIoniaHidden() {
        IoniaAdWindowTracker tracker = ioniaWindowTracker;
        if (tracker != null) {
            tracker.onHidden();
        }
    }

    /**
     * Runs at most once: it needs ready, then sets showing and clears ready.
     */
    private void beginPresent(Activity activity, FrameLayout host) {
        if (disposed.get() || showing || !ready) {
            return;
        }
        showing = true;
        ready = false;
        if (fallbackOnly) {
            startFallback("embedded shell");
            return;
        }
        WasmAdInstance instance = instance();
        if (instance == null) {
            startFallback("Core Splash instance unavailable");
            return;
        }
        DirichletRuntime.getInstance()
                .registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
        // A token of 0 or less means the host was not registered, which leads to the fallback.
        hostToken = InlineAdSurfaceHost.register(host, AdType.SplashAd);
        if (hostToken <= 0) {
            startFallback("Splash inline host registration failed");
            return;
        }
        // The present export reports back asynchronously. An admission rejection disposes with no
        // fallback; any other result of 0 or less starts the fallback, unless the ad was already
        // shown or disposed.
        instance.module().callInt(FN_PRESENT, result -> {
            if (ShowHostFacts.isAdmissionRejection(result) && !shown && !disposed.get()) {
                dispose();
                return;
            }
            if (result <= 0 && !shown && !disposed.get()) {
                startFallback("Core Splash surface attach failed: " + result);
            }
        }, instance.instanceId(), hostToken, ShowHostFacts.forInline(host));
    }

    /**
     * Runs at most once per presenter because of fallbackActive. If no root view exists yet, the
     * core is released but no fallback is shown.
     */
    private void startFallback(String reason) {
        if (disposed.get() || fallbackActive) {
            return;
        }
        // The inline host gives back its view for the fallback to draw into; if it returns none,
        // the existing root is used.
        if (hostToken > 0) {
            FrameLayout handedOff = InlineAdSurfaceHost.takeOverForFallback(hostToken);
            if (handedOff != null) {
                root = handedOff;
            }
            hostToken = -1;
        }
        disposeCore();
        if (root == null) {
            return;
        }
        fallbackActive = true;
        // Counts the fallback as shown, so a present result that arrives late cannot start a
        // second fallback.
        shown = true;
        fallbackSession = AndroidSplashFallback.show(root, imageUrl, new AndroidSplashFallback.Listener() {
            @Override
            public void onShow(long displayedAt) {
                notifyIoniaShown();
                TapSplashAd.AdInteractionListener listener = interactionListener;
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onValidShow() {
                TapSplashAd.AdInteractionListener listener = interactionListener;
                if (listener != null) {
                    listener.onAdValidShow();
                }
            }

            @Override
            public void onFinished(boolean skipped) {
                finishFallback(skipped);
            }
        });
    }

    /**
     * A skip is reported as onAdSkip, otherwise as onAdTimeOver; then the whole presenter is
     * disposed.
     */
    private void finishFallback(boolean skipped) {
        if (!fallbackActive || disposed.get()) {
            return;
        }
        fallbackActive = false;
        TapSplashAd.AdInteractionListener listener = interactionListener;
        if (listener != null) {
            if (skipped) {
                listener.onAdSkip();
            } else {
                listener.onAdTimeOver();
            }
        }
        dispose();
    }

    /**
     * The reference is cleared before the instance is disposed, so instance() returns null from
     * then on.
     */
    private void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * Treats an instance the core has already disposed the same as a missing one.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }

    /**
     * Passes "" when the load payload had no req_uuid.
     */
    private void enrichIonia() {
        Object reqUuid;
        synchronized (mediaExtraInfo) {
            reqUuid = mediaExtraInfo.get("req_uuid");
        }
        IoniaIdentityManager.getInstance().enrichAfterGetAds(reqUuid == null ? "" : String.valueOf(reqUuid));
    }

    private String ioniaTriggerCorrelationId() {
        synchronized (mediaExtraInfo) {
            Object reqUuid = mediaExtraInfo.get("req_uuid");
            return reqUuid == null ? "" : String.valueOf(reqUuid);
        }
    }

    /**
     * Walks the ContextWrapper chain from the view's context until an Activity appears. It returns
     * null at a context that is not a wrapper, and at a wrapper whose base context is itself,
     * which would otherwise loop forever.
     */
    private static Activity resolveActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) {
                return null;
            }
            context = next;
        }
        return null;
    }

    /**
     * firstNonEmpty("", "x") gives "x"; firstNonEmpty("", null) gives "".
     */
    private static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(a) ? (b == null ? "" : b) : a;
    }

    private static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * The object handed to the app on load. All state lives in the presenter, so this handle only
     * delegates to it.
     */
    public static final class AdapterSplashAd implements TapSplashAd {
        private final WasmSplashPresenter presenter;

        public AdapterSplashAd(WasmSplashPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public long getExpirationTimestamp() {
            // In epoch seconds, 0 when the payload had none or the load failed before data
            // arrived.
            return presenter.expirationEpochSeconds;
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            synchronized (presenter.mediaExtraInfo) {
                // Returns a copy taken under the lock, so callers cannot change the presenter's
                // map.
                return new HashMap<>(presenter.mediaExtraInfo);
            }
        }

        @Override
        public void sendLossNotification(Map<String, Object> params) {
            presenter.reportBidding(false, params);
        }

        @Override
        public void sendWinNotification(Map<String, Object> params) {
            presenter.reportBidding(true, params);
        }

        @Override
        public boolean isValid() {
            return presenter.isValid();
        }

        @Override
        public void setSplashInteractionListener(AdInteractionListener listener) {
            presenter.interactionListener = listener;
        }

        @Override
        public View getSplashView(Activity activity) {
            return presenter.splashView(activity);
        }

        /**
         * Adds the splash to the activity's content view only when it has no parent yet; the
         * attach listener then starts presentation.
         */
        @Override
        public void show(Activity activity) {
            if (activity == null) {
                return;
            }
            View splash = getSplashView(activity);
            View content = activity.findViewById(android.R.id.content);
            if (splash != null && content instanceof ViewGroup && splash.getParent() == null) {
                ((ViewGroup) content).addView(splash, new ViewGroup.LayoutParams(-1, -1));
            }
        }

        /**
         * Moves the splash out of any other parent into the container; if it is already in this
         * container, it is left alone.
         */
        @Override
        public void show(ViewGroup container) {
            Activity activity = resolveActivity(container);
            if (activity == null) {
                return;
            }
            View splash = getSplashView(activity);
            if (splash == null) {
                return;
            }
            if (splash.getParent() instanceof ViewGroup && splash.getParent() != container) {
                ((ViewGroup) splash.getParent()).removeView(splash);
            }
            if (splash.getParent() == null) {
                container.addView(splash, new ViewGroup.LayoutParams(-1, -1));
            }
        }

        @Override
        public void dispose() {
            presenter.dispose();
        }

        /**
         * Behaves exactly like dispose.
         */
        @Override
        public void destroyView() {
            presenter.dispose();
        }

        @Override
        public long getPrice() {
            // Stays 0 until a load payload with a price arrives.
            return presenter.price;
        }
    }
}
