/*
 * Loads and shows one interstitial ad through a WebAssembly core module. load() fetches the
 * module, and prepare() checks its exports before handing off to the runtime queue, which creates
 * an instance and calls the load export. The core reports back through onCallback, and the load is
 * settled on the main thread. Failures that loadAttempt times before the ADN load dispatch end in
 * a load that uses the embedded fallback; later failures reach the listener as errors.
 * AdapterInterstitialAd is the public ad object, and the closed and disposed flags let at most one
 * terminal interaction callback fire before dispose releases everything.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Receives core callback names as an AdCallbackListener and supplies the Ionia window key and
 * correlation id as an IoniaPlaybackSource.
 */
public final class WasmInterstitialPresenter implements AdCallbackListener, IoniaPlaybackSource {

    private static final String TAG = "WasmInterstitialPresenter";
    /**
     * prepare() requires all six exports to exist before it calls any of them.
     */
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_IS_READY = "ad_is_ready_instance";
    private static final String FN_PRESENT = "ad_present_interstitial_instance_v2";
    private static final String FN_RENDER = "ad_render_interstitial";
    private static final String FN_WIN = "ad_send_win_notification_instance";
    private static final String FN_LOSS = "ad_send_loss_notification_instance";
    /**
     * Only the application context is stored; the activity used for showing is held separately
     * through a weak reference.
     */
    private final Context context;
    private final AdRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * failLoad reads the failure timing from loadAttempt to choose between a fallback load and an
     * error. prepareOnRuntime asks it before dispatching the load export.
     */
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    /**
     * Set once by dispose() and checked on both the runtime thread and the main thread, so late
     * core callbacks and posted tasks become no-ops.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    private TapAdNative.InterstitialAdListener loadListener;
    private TapInterstitialAd.InterstitialAdInteractionListener interactionListener;
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * ready and showing are read from other threads, for example in onCallback and isValid. ready
     * is cleared as soon as show() starts.
     */
    private volatile boolean ready;
    private volatile boolean showing;
    /**
     * loadFinished makes sure at most one of load success or load error reaches loadListener.
     * closed does the same for onAdClose or onAdError.
     */
    private boolean loadFinished;
    private boolean closed;
    private boolean shown;
    private boolean fallbackOnly;
    private boolean fallbackActive;
    /**
     * True after the core reports a runtime fatal or its own fallback takeover. While it is set
     * and nothing is shown, a core error does not start this class's fallback. It is cleared by
     * onAdShow and onFallbackTerminal.
     */
    private boolean fallbackTakeoverPending;
    private AndroidInterstitialFallback.Session fallbackSession;
    private AdapterInterstitialAd callbackAd;
    private long price;
    private String trackId = "";

    public WasmInterstitialPresenter(Context context, AdRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    /**
     * Builds a presenter with no core instance at all and a request for space id 0. load() is
     * never called on it, so isValid() simply returns ready, which is true until show() clears it.
     * show() then goes straight to the embedded fallback.
     */
    public static TapInterstitialAd fallbackOnly(Context context) {
        AdRequest request = new AdRequest.Builder().withSpaceId(0L).build();
        WasmInterstitialPresenter presenter = new WasmInterstitialPresenter(context, request);
        presenter.fallbackOnly = true;
        presenter.ready = true;
        presenter.trackId = "dirichlet-extreme-interstitial";
        presenter.mediaExtraInfo.put("extreme_fallback", true);
        presenter.callbackAd = new AdapterInterstitialAd(presenter);
        return presenter.callbackAd;
    }

    /**
     * Module loading is asynchronous. A loaded module goes to prepare(), and a loader error goes
     * to failLoad, which decides from loadAttempt whether the result is a fallback load or an
     * error.
     */
    public void load(TapAdNative.InterstitialAdListener listener) {
        this.loadListener = listener;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception exception) {
                failLoad(exception);
            }
        });
    }

    @Override
    public void onCallback(String name, String payload) {
        if (disposed.get()) return;
        switch (name) {
            case "onInterstitialAdLoaded":
                handleLoaded(payload);
                break;
            case "onInterstitialAdError":
                failLoad(WasmRewardPresenter.parseLoadError(payload));
                break;
            case "onError":
            case "onVideoError":
                // During a show, if nothing has been displayed and the core has no takeover
                // pending, this class starts its own fallback. If something is already displayed,
                // the show ends with an error. Any other case goes through failLoad, and
                // failLoadOnMain returns early once loadFinished is set.
                if (showing && !fallbackTakeoverPending && !shown) mainHandler.post(() -> startFallback(name));
                else if (showing && shown) mainHandler.post(this::finishWithError);
                else failLoad(WasmRewardPresenter.parseLoadError(payload));
                break;
            case "onCoreRuntimeFatal":
            case "onFallbackTakeoverStarted":
                fallbackTakeoverPending = true;
                break;
            case "onFallbackTerminal":
                handleFallbackTerminal(payload);
                break;
            case "onAdShow":
                // Setting shown makes every later startFallback call return at once, so the
                // fallback can never cover an ad the core already displayed.
                shown = true;
                fallbackTakeoverPending = false;
                forward(name);
                break;
            case "onAdClick":
            case "onAdValidShow":
                forward(name);
                break;
            case "onAdClose":
                // Posted so that onAdClose, and the dispose that follows, run on the main thread.
                mainHandler.post(this::finishWithClose);
                break;
            default:
                break;
        }
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // Runs on the loader callback thread. It stops if the presenter was disposed or the load
        // was already settled. A missing export fails before anything is dispatched.
        if (disposed.get() || loadFinished) return;
        for (String export : new String[]{FN_LOAD, FN_IS_READY, FN_PRESENT, FN_RENDER, FN_WIN, FN_LOSS}) {
            if (!module.hasFunction(export)) {
                failLoad(new IllegalStateException("Core Interstitial export missing: " + export));
                return;
            }
        }
        // runOnRuntimeQueue returns false when it does not accept the task, and that is reported
        // as a load failure.
        boolean accepted = runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module));
        if (!accepted) failLoad(new IllegalStateException("Core runtime queue unavailable"));
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            if (!com.tapsdk.tapad.internal.AdnRuntimeBootstrap.getInstance()
                    .ensurePublisherInstalled(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            // If dispose() ran while the instance was being created, it could not see this
            // instance, so the instance is disposed here instead.
            if (instance == null || disposed.get()) {
                if (instance != null) instance.dispose();
                failLoad(new IllegalStateException("Core Interstitial instance creation failed"));
                return;
            }
            instanceRef = created;
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            JSONObject payload = WasmAdnLoadRequest.create(request);
            // If loadAttempt refuses the mark, the load export is not called.
            if (!loadAttempt.tryMarkAdLoadDispatched()) return;
            module.callVoidSync(FN_LOAD, instance.instanceId(), "interstitial", payload.toString());
        } catch (Throwable inner) {
            failLoad(new RuntimeException("Core Interstitial preparation failed", inner));
        }
    }

    private void handleLoaded(String payload) {
        try {
            // A null payload is parsed as an empty object, and parse errors are ignored, so the
            // load still completes. For example, {"track_id":"t1"} gives price 0 and trackId "t1",
            // because adn_track_id is empty.
            JSONObject object = new JSONObject(payload == null ? "{}" : payload);
            price = object.optLong("price", 0L);
            trackId = firstNonEmpty(object.optString("adn_track_id", ""), object.optString("track_id", ""));
            copyMediaExtra(object);
            enrichIonia();
        } catch (Throwable ignored) {
        }
        ready = true;
        completeLoad();
    }

    private void handleFallbackTerminal(String payload) {
        fallbackTakeoverPending = false;
        // The outcome defaults to 2 when it is missing or cannot be parsed. Outcomes 1 and 3 close
        // the ad. Any other outcome starts the fallback if nothing has been shown yet, and
        // otherwise ends with an error.
        int outcome = 2;
        try {
            outcome = new JSONObject(payload == null ? "{}" : payload).optInt("outcome", 2);
        } catch (Throwable ignored) {
        }
        if (outcome == 1 || outcome == 3) mainHandler.post(this::finishWithClose);
        else if (!shown) mainHandler.post(() -> startFallback("Core fallback settlement failed"));
        else mainHandler.post(this::finishWithError);
    }

    /**
     * The new map is built without the lock and then swapped in under it, so a reader sees either
     * the old contents or the new ones. Example: req_uuid "" and request.requestId "r9" give
     * trace_id "r9" and no req_uuid key.
     */
    private void copyMediaExtra(JSONObject object) {
        Map<String, Object> extra = WasmAdMediaExtraInfo.fromLoadPayload(object);
        extra.put("bid_price", price);
        putIfNotEmpty(extra, "adn_track_id", trackId);
        putIfNotEmpty(extra, "request_id", object.optString("request_id", request.requestId));
        String requestId = object.optString("req_uuid", "");
        putIfNotEmpty(extra, "req_uuid", requestId);
        putIfNotEmpty(extra, "trace_id", firstNonEmpty(requestId, request.requestId));
        synchronized (mediaExtraInfo) {
            mediaExtraInfo.clear();
            mediaExtraInfo.putAll(extra);
        }
    }

    private void enrichIonia() {
        Object requestId;
        synchronized (mediaExtraInfo) {
            requestId = mediaExtraInfo.get("req_uuid");
        }
        IoniaIdentityManager.getInstance().enrichAfterGetAds(requestId == null ? "" : String.valueOf(requestId));
    }

    /**
     * Re-posts itself to the main thread, so onInterstitialAdLoad is always called there.
     */
    private void completeLoad() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::completeLoad);
            return;
        }
        if (disposed.get() || loadFinished) return;
        loadFinished = true;
        AdapterInterstitialAd ad = new AdapterInterstitialAd(this);
        callbackAd = ad;
        TapAdNative.InterstitialAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) listener.onInterstitialAdLoad(ad);
    }

    private void failLoad(Exception exception) {
        // The failure timing is captured before the thread hop. A second failure returns here
        // without doing anything.
        WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) return;
        boolean beforeAdnDispatch = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> failLoadOnMain(exception, beforeAdnDispatch));
            return;
        }
        failLoadOnMain(exception, beforeAdnDispatch);
    }

    private void failLoadOnMain(Exception exception, boolean beforeAdnDispatch) {
        if (disposed.get() || loadFinished) return;
        // The core instance is released in both branches; the fallback branch does not need it.
        disposeCore();
        if (beforeAdnDispatch) {
            // 未派发 ADN load 前的失败改用内置兜底插屏完成加载。
            fallbackOnly = true;
            ready = true;
            trackId = "dirichlet-extreme-interstitial";
            mediaExtraInfo.put("extreme_fallback", true);
            completeLoad();
            return;
        }
        loadFinished = true;
        CommonListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            // The public error code is resolved from the exception, with INTERNAL_ERROR's code as
            // the default.
            listener.onError(WasmRewardPresenter.resolvePublicLoadErrorCode(
                            exception, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    WasmRewardPresenter.loadErrorMessage(exception));
        }
    }

    private void show(Activity activity) {
        // An invalid ad or an unusable activity ends the ad with onAdError and dispose instead of
        // throwing. A second show() call also lands here, because showing makes isValid() return
        // false.
        if (!isValid() || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            finishWithError();
            return;
        }
        showing = true;
        ready = false;
        activityRef = new WeakReference<>(activity);
        if (fallbackOnly) {
            startFallback("embedded shell");
            return;
        }
        WasmAdInstance instance = instance();
        if (instance == null) {
            startFallback("Core Interstitial instance unavailable");
            return;
        }
        try {
            DirichletRuntime.getInstance().registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
            // The status arrives asynchronously. An admission rejection ends with an error. A
            // status of 0 or less, before anything is shown, starts the fallback on the main
            // thread. A positive status leaves the rest of the show to the core's callbacks.
            instance.module().callInt(FN_PRESENT, status -> {
                if (ShowHostFacts.isAdmissionRejection(status)) {
                    if (!shown && !disposed.get()) finishWithError();
                    return;
                }
                if (status <= 0 && !shown && !disposed.get()) {
                    mainHandler.post(() -> startFallback("Core Interstitial surface attach failed: " + status));
                }
            }, instance.instanceId(), ShowHostFacts.forFullscreen(activity, false));
        } catch (Throwable error) {
            startFallback("Core Interstitial show failed");
        }
    }

    private void startFallback(String reason) {
        // Hops to the main thread first, because the fallback creates UI on the activity.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startFallback(reason));
            return;
        }
        if (disposed.get() || fallbackActive || shown) return;
        WasmAdInstance instance = instance();
        // Closes any activities the core opened for this instance, so they cannot stay on screen
        // under the fallback.
        if (instance != null) {
            com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity
                    .finishActivitiesForInstance(instance.instanceId());
        }
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            finishWithError();
            return;
        }
        fallbackActive = true;
        // shown is set before the session starts, so core error callbacks that arrive late go to
        // finishWithError instead of starting a second fallback.
        shown = true;
        try {
            fallbackSession = AndroidInterstitialFallback.show(activity, new AndroidInterstitialFallback.Listener() {
                @Override
                public void onShow() {
                    forward("onAdShow");
                }

                @Override
                public void onValidShow() {
                    forward("onAdValidShow");
                }

                @Override
                public void onClose() {
                    // fallbackActive is cleared before closing so the guard state matches an ended
                    // session.
                    fallbackActive = false;
                    finishWithClose();
                }
            }, IoniaAdWindowTracker.forFullscreen(ioniaWindowKey(), ioniaTriggerCorrelationId()));
        } catch (RuntimeException error) {
            fallbackActive = false;
            finishWithError();
        }
    }

    /**
     * Only show, valid show and click are passed on, and only if an interaction listener is set;
     * other names are dropped.
     */
    private void forward(String name) {
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener == null) return;
        switch (name) {
            case "onAdShow":
                listener.onAdShow();
                break;
            case "onAdValidShow":
                listener.onAdValidShow();
                break;
            case "onAdClick":
                listener.onAdClick();
                break;
            default:
                break;
        }
    }

    private void finishWithClose() {
        // finishWithClose and finishWithError share the closed flag, so only the first terminal
        // event reaches the listener. Both then dispose the presenter.
        if (closed || disposed.get()) return;
        closed = true;
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onAdClose();
        dispose();
    }

    private void finishWithError() {
        if (closed || disposed.get()) return;
        closed = true;
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onAdError();
        dispose();
    }

    /**
     * Returns false while showing or after dispose. A fallback-only presenter returns ready.
     * Otherwise the core's ready export is asked synchronously: 1 means ready, and any other value
     * or an exception means not ready.
     */
    private boolean isValid() {
        WasmAdInstance instance = instance();
        if (showing || disposed.get()) return false;
        if (fallbackOnly) return ready;
        if (instance == null) return false;
        try {
            return instance.module().callIntSync(FN_IS_READY, instance.instanceId()) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Sends nothing when there is no live instance, as for fallback-only or disposed presenters. A
     * null info map becomes an empty JSON object, and call errors are ignored.
     */
    private void reportBidding(boolean win, Map<String, Object> info) {
        WasmAdInstance instance = instance();
        if (instance == null) return;
        try {
            JSONObject payload = info == null ? new JSONObject() : new JSONObject(info);
            instance.module().callVoid(win ? FN_WIN : FN_LOSS, instance.instanceId(), payload.toString());
        } catch (Throwable ignored) {
        }
    }

    public void dispose() {
        // compareAndSet lets only the first call from any thread release the fallback session, the
        // core instance and the listeners.
        if (!disposed.compareAndSet(false, true)) return;
        AndroidInterstitialFallback.Session session = fallbackSession;
        fallbackSession = null;
        if (session != null) session.release();
        WasmAdInstance instance = instance();
        if (instance != null) {
            com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity
                    .finishActivitiesForInstance(instance.instanceId());
        }
        disposeCore();
        ready = false;
        showing = false;
        loadListener = null;
        interactionListener = null;
        activityRef = new WeakReference<>(null);
    }

    private void disposeCore() {
        // The reference is cleared before disposing, so instance() returns null from then on.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.dispose();
    }

    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        // Returns null when the weak reference is cleared or the instance is already disposed.
        return instance == null || instance.isDisposed() ? null : instance;
    }

    private static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) map.put(key, value);
    }

    private static String firstNonEmpty(String first, String second) {
        // Falls back to the second value, with null mapped to "". For example, ("", null) gives ""
        // and ("", "b") gives "b".
        return TextUtils.isEmpty(first) ? second == null ? "" : second : first;
    }

    @Override
    public String ioniaWindowKey() {
        // trackId is used as the window key only when a req_uuid exists; without one, both the key
        // and the correlation id are "".
        return TextUtils.isEmpty(ioniaTriggerCorrelationId()) ? "" : trackId;
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        synchronized (mediaExtraInfo) {
            Object requestId = mediaExtraInfo.get("req_uuid");
            return requestId == null ? "" : String.valueOf(requestId);
        }
    }

    /**
     * The public ad object forwards every call to the presenter. It reads price directly and
     * returns a copy of the media extra map taken under its lock.
     */
    public static final class AdapterInterstitialAd implements TapInterstitialAd {

        private final WasmInterstitialPresenter presenter;

        public AdapterInterstitialAd(WasmInterstitialPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public boolean isValid() {
            return presenter.isValid();
        }

        @Override
        public long getPrice() {
            // Stays 0 for fallback-only ads and until a load payload supplies a price.
            return presenter.price;
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            synchronized (presenter.mediaExtraInfo) {
                return new HashMap<>(presenter.mediaExtraInfo);
            }
        }

        @Override
        public void setInteractionListener(InterstitialAdInteractionListener listener) {
            presenter.interactionListener = listener;
        }

        @Override
        public void sendWinNotification(Map<String, Object> params) {
            presenter.reportBidding(true, params);
        }

        @Override
        public void sendLossNotification(Map<String, Object> params) {
            presenter.reportBidding(false, params);
        }

        @Override
        public void dispose() {
            presenter.dispose();
        }

        @Override
        public void show(Activity activity) {
            presenter.show(activity);
        }
    }
}
