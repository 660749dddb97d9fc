/*
 * Loads a banner through a Core module on the runtime queue, reports the outcome to a
 * BannerAdListener, and presents the banner in an inline host surface once its view is attached to
 * a window. When loading fails before the load call is dispatched, or presenting fails, it swaps
 * in a built-in image with a close button. Module events arrive in onCallback and update the flags
 * (ready, showing, shown, validShown, fallbackOnly, fallbackActive) that beginPresent, isValid and
 * startFallback read. Callers use AdapterBannerAd, which delegates here: load, then
 * onBannerAdLoad, then getBannerView or show, whose attach starts presentation; dispose ends
 * everything.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.CoreMessageFormatter;
import com.tapsdk.tapad.BundleUri;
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
 * Shows a Banner through the Core module inside an inline host surface, and falls back
 * to a built-in image banner when Core cannot load or present it.
 */
public final class WasmBannerPresenter implements AdCallbackListener {

    private static final String TAG = "WasmBannerPresenter";
    /**
     * Time between rendering the fallback image and fallbackValid reporting onAdValidShow.
     */
    private static final long FALLBACK_VALID_DELAY_MS = 1000L;
    /**
     * Core export names; prepare requires all six to exist before it creates any instance.
     */
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_PRESENT = "ad_present_banner_instance_v2";
    private static final String FN_RENDER = "ad_render_banner";
    private static final String FN_IS_READY = "ad_is_ready_instance";
    private static final String FN_WIN = "ad_send_win_notification_instance";
    private static final String FN_LOSS = "ad_send_loss_notification_instance";

    /**
     * The application context is used for publisher installation; the caller's context is held
     * only weakly, for building views, so bannerView returns null once it is collected.
     */
    private final Context context;
    private final WeakReference<Context> viewContextRef;
    private final AdRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Marks when the load call is dispatched; failLoad uses it to tell failures before dispatch
     * from later ones and to drop repeated failures.
     */
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
    /**
     * Shared with callers through getMediaExtraInfo, so every read and write synchronizes on the
     * map itself.
     */
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * instance() also treats an instance that reports itself disposed as absent.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private TapAdNative.BannerAdListener loadListener;
    private TapBannerAd.BannerInteractionListener interactionListener;
    private AdapterBannerAd callbackAd;
    private FrameLayout root;
    private IoniaAdWindowTracker ioniaWindowTracker;
    /**
     * -1 means no inline host is registered; a positive token must be released on dispose or taken
     * over on fallback.
     */
    private int hostToken = -1;
    private long price;
    private String trackId = "";
    private int orientation;
    private int preferredWidthDp;
    /**
     * Default height in dp, also applied when the loaded payload gives a height outside 48..200.
     */
    private int preferredHeightDp = 94;
    /**
     * ready means loaded and not yet presented; beginPresent turns it off as it turns showing on.
     */
    private volatile boolean ready;
    private volatile boolean showing;
    /**
     * Set by completeLoad or failLoadOnMain so the load listener hears one outcome.
     */
    private boolean loadFinished;
    private boolean shown;
    private boolean validShown;
    /**
     * fallbackOnly sends presentation straight to the built-in image; fallbackActive means that
     * image is rendered and blocks a second startFallback.
     */
    private boolean fallbackOnly;
    private boolean fallbackActive;

    public WasmBannerPresenter(Context context, AdRequest request) {
        this.context = context.getApplicationContext();
        this.viewContextRef = new WeakReference<>(context);
        this.request = request;
    }

    /**
     * Success from the module loader continues in prepare; a loader error goes to failLoad, which
     * before dispatch becomes a fallback-only load.
     */
    public void load(TapAdNative.BannerAdListener listener) {
        loadListener = listener;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception error) {
                failLoad(error);
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // A dispose or an already reported outcome makes late module delivery a no-op.
        if (disposed.get() || loadFinished) {
            return;
        }
        // A single missing export fails the load before any instance exists.
        for (String required : new String[] {
                FN_LOAD, FN_IS_READY, FN_PRESENT, FN_RENDER, FN_WIN, FN_LOSS
        }) {
            if (!module.hasFunction(required)) {
                failLoad(new IllegalStateException(BundleUri.concat("Core Banner export missing: ", required)));
                return;
            }
        }
        // Instance creation and the load call run on the runtime queue; if the queue refuses the
        // task the load fails at once.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    /**
     * Installs the publisher, creates the instance, registers it with the runtime and dispatches
     * the load; any throw becomes a load failure.
     */
    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            // A dispose that happened during creation frees the new instance here, and the
            // failLoad call then finds disposed set and reports nothing.
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                failLoad(new IllegalStateException("Core Banner instance creation failed"));
                return;
            }
            instanceRef = created;
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            JSONObject loadRequest = WasmAdnLoadRequest.create(this.request);
            // Marks the load as dispatched, so later failures are no longer timed as before ad
            // load; if marking is refused the load call is skipped.
            if (!this.loadAttempt.tryMarkAdLoadDispatched()) {
                return;
            }
            // The call only starts the load; the result comes back as an onBannerAdLoaded or
            // onBannerAdError event.
            module.callVoidSync(FN_LOAD, instance.instanceId(), "banner", loadRequest.toString());
        } catch (Throwable error) {
            failLoad(new RuntimeException("Core Banner preparation failed", error));
        }
    }

    @Override
    public void onCallback(String event, String payload) {
        if (disposed.get()) {
            return;
        }
        switch (event) {
            case "onBannerAdLoaded":
                handleLoaded(payload);
                break;
            case "onBannerAdError":
                failLoad(WasmRewardPresenter.parseLoadError(payload));
                break;
            case "onError":
            case "onCoreRuntimeFatal":
                // Before loading or presenting, a Core error fails the load; afterwards it swaps
                // to the fallback on the main thread so the view is not left blank.
                if (!showing && !ready) {
                    failLoad(WasmRewardPresenter.parseLoadError(payload));
                } else {
                    mainHandler.post(() -> startFallback(event));
                }
                break;
            case "onAdShow":
                // shown is remembered so a later reattach re-reports visibility and the fallback
                // does not send a second onAdShow.
                shown = true;
                notifyIoniaShown();
                forward(event);
                break;
            case "onAdValidShow":
                validShown = true;
                forward(event);
                break;
            case "onAdClick":
                forward(event);
                break;
            case "onAdClose":
                // Closing touches views and listeners, so it is posted to the main thread.
                mainHandler.post(this::finishWithClose);
                break;
            default:
                break;
        }
    }

    /**
     * Reads price, track id and size hints, then completes the load; a parse error is swallowed
     * and the load still completes with the fields set so far. Example: preferred_height_dp 30
     * becomes 94, 120 stays 120, and width 0 with orientation 2 becomes 375.
     */
    private void handleLoaded(String payload) {
        try {
            JSONObject loaded = new JSONObject(payload == null ? "{}" : payload);
            price = loaded.optLong("price", 0L);
            trackId = firstNonEmpty(
                    loaded.optString("adn_track_id", ""),
                    loaded.optString("track_id", ""));
            orientation = loaded.optInt("orientation", 0);
            preferredWidthDp = loaded.optInt("preferred_width_dp", 0);
            preferredHeightDp = loaded.optInt("preferred_height_dp", 94);
            if (preferredHeightDp < 48 || preferredHeightDp > 200) {
                preferredHeightDp = 94;
            }
            if (preferredWidthDp <= 0 && orientation == 2) {
                preferredWidthDp = 375;
            }
            // Must run before the tracker is built, since ioniaTriggerCorrelationId reads req_uuid
            // from the map copied here.
            copyMediaExtra(loaded);
            ioniaWindowTracker = IoniaAdWindowTracker.forBanner(trackId, ioniaTriggerCorrelationId());
            enrichIonia();
        } catch (Throwable ignored) {
        }
        ready = true;
        completeLoad();
    }

    /**
     * Builds the root view once and returns it on later calls; returns null after dispose or when
     * the caller's context is gone.
     */
    private FrameLayout bannerView() {
        if (disposed.get()) {
            return null;
        }
        if (root != null) {
            return root;
        }
        Context viewContext = viewContextRef.get();
        if (viewContext == null) {
            return null;
        }
        FrameLayout created = new FrameLayout(viewContext) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Each touch reaches the window tracker before normal dispatch, without changing
                // the result.
                IoniaAdWindowTracker tracker = ioniaWindowTracker;
                if (tracker != null) {
                    tracker.onTouchEvent(ev);
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        created.setBackgroundColor(Color.WHITE);
        // Height in pixels from dp, e.g. 94 dp at density 2.0 is 188 px; width fills the parent
        // unless a preferred width was given.
        created.setMinimumHeight(dp(created, preferredHeightDp));
        int width = preferredWidthDp > 0 ? dp(created, preferredWidthDp) : ViewGroup.LayoutParams.MATCH_PARENT;
        created.setLayoutParams(new FrameLayout.LayoutParams(width, dp(created, preferredHeightDp)));
        created.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Attaching starts presentation once; a later reattach after a show only
                // re-reports visibility to the tracker.
                beginPresent(created);
                if (shown) {
                    notifyIoniaShown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                notifyIoniaHidden();
            }
        });
        root = created;
        return created;
    }

    /**
     * One-shot: clearing ready makes repeat attaches return here and makes isValid report false.
     */
    private void beginPresent(FrameLayout host) {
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
            startFallback("Core Banner instance unavailable");
            return;
        }
        DirichletRuntime.getInstance().registerAdSurface(instance.instanceId(), instance.module(), this, this);
        // The token lets the Core module draw into this frame; zero or negative means registration
        // failed.
        hostToken = InlineAdSurfaceHost.register(host, AdType.Banner);
        if (hostToken <= 0) {
            startFallback("Banner inline host registration failed");
            return;
        }
        // The result arrives asynchronously; an admission rejection before any show disposes the
        // banner with no fallback, other non-positive codes before a show swap in the fallback,
        // and positive codes leave the Core banner in place.
        instance.module().callInt(FN_PRESENT, code -> {
            if (ShowHostFacts.isAdmissionRejection(code) && !shown && !disposed.get()) {
                dispose();
                return;
            }
            if (code <= 0 && !shown && !disposed.get()) {
                startFallback(CoreMessageFormatter.format("Core Banner surface attach failed: ", code));
            }
        }, instance.instanceId(), hostToken, 1, ShowHostFacts.forInline(host));
    }

    /**
     * Order matters: the tracker is silenced, the host frame is taken back from the inline host so
     * the image draws in the same place, then the Core instance is disposed. Without a root
     * nothing is rendered, though Core is already gone.
     */
    private void startFallback(String reason) {
        if (disposed.get() || fallbackActive) {
            return;
        }
        notifyIoniaHidden();
        ioniaWindowTracker = null;
        if (hostToken > 0) {
            FrameLayout adopted = InlineAdSurfaceHost.takeOverForFallback(hostToken);
            if (adopted != null) {
                root = adopted;
            }
            hostToken = -1;
        }
        disposeCore();
        if (root == null) {
            return;
        }
        fallbackOnly = true;
        fallbackActive = true;
        // The fallback carries no price and replaces all media extras with the single fallback
        // flag.
        price = 0L;
        trackId = "dirichlet-extreme-banner";
        synchronized (mediaExtraInfo) {
            mediaExtraInfo.clear();
            mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
        }
        renderFallback(root);
        // onAdShow is forwarded here only when Core has not already reported a show.
        if (!shown) {
            shown = true;
            forward("onAdShow");
        }
        mainHandler.postDelayed(fallbackValid, FALLBACK_VALID_DELAY_MS);
    }

    /**
     * Kept as a field so dispose can cancel it; it reports a valid show unless Core already did.
     */
    private final Runnable fallbackValid = () -> {
        if (disposed.get() || !fallbackActive || validShown) {
            return;
        }
        validShown = true;
        TapBannerAd.BannerInteractionListener callback = interactionListener;
        if (callback != null) {
            callback.onAdValidShow();
        }
    };

    /**
     * Clears the host and draws a full-size, non-clickable image with a 24 dp round close button 6
     * dp from the top-right corner that closes the banner.
     */
    private void renderFallback(FrameLayout host) {
        host.removeAllViews();
        host.setBackgroundColor(Color.WHITE);

        ImageView imageView = new ImageView(host.getContext());
        imageView.setImageResource(R.drawable.tapad_banner_extreme_fallback);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setClickable(false);
        host.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(host.getContext());
        close.setText("×");
        close.setTextColor(Color.WHITE);
        close.setTextSize(16);
        close.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setShape(GradientDrawable.OVAL);
        close.setBackground(background);
        close.setOnClickListener(v -> finishWithClose());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(dp(host, 24), dp(host, 24), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = dp(host, 6);
        params.rightMargin = dp(host, 6);
        host.addView(close, params);
    }

    /**
     * The disposed check keeps a second tap or a late close event from calling onAdClose after
     * dispose.
     */
    private void finishWithClose() {
        if (disposed.get()) {
            return;
        }
        TapBannerAd.BannerInteractionListener callback = interactionListener;
        if (callback != null) {
            callback.onAdClose();
        }
        dispose();
    }

    /**
     * False once presentation has started or after dispose; a fallback-only banner answers from
     * ready, otherwise Core is asked synchronously and only a reply of 1 counts, with any throw
     * treated as not ready.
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
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing without a live instance; a null map is sent as an empty JSON object, and errors
     * are swallowed.
     */
    private void reportBidding(boolean win, Map<String, Object> map) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            return;
        }
        try {
            JSONObject payload = map == null ? new JSONObject() : new JSONObject(map);
            instance.module().callVoid(
                    win ? FN_WIN : FN_LOSS,
                    instance.instanceId(),
                    payload.toString());
        } catch (Throwable ignored) {
        }
    }

    public void dispose() {
        // compareAndSet lets only the first call tear down; the pending valid-show task is
        // cancelled so it cannot fire afterwards.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        mainHandler.removeCallbacks(fallbackValid);
        notifyIoniaHidden();
        ioniaWindowTracker = null;
        if (hostToken > 0) {
            InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
        }
        disposeCore();
        // Detaches the view from its parent and empties it, then clears listeners so no further
        // callbacks reach the caller.
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root != null) {
            root.removeAllViews();
        }
        root = null;
        ready = false;
        showing = false;
        fallbackActive = false;
        loadListener = null;
        interactionListener = null;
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
     * The tracker's correlation id is req_uuid from the media extras, or empty when absent.
     */
    private String ioniaTriggerCorrelationId() {
        synchronized (mediaExtraInfo) {
            Object value = mediaExtraInfo.get("req_uuid");
            return value == null ? "" : String.valueOf(value);
        }
    }

    private void enrichIonia() {
        String requestId;
        synchronized (mediaExtraInfo) {
            Object value = mediaExtraInfo.get("req_uuid");
            requestId = value == null ? "" : String.valueOf(value);
        }
        IoniaIdentityManager.getInstance().enrichAfterGetAds(requestId);
    }

    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        if (instance == null || instance.isDisposed()) {
            return null;
        }
        return instance;
    }

    /**
     * Builds the new map outside the lock and swaps it in under the lock, so readers see either
     * the old or the complete new set; trace_id prefers req_uuid and falls back to the request id.
     */
    private void copyMediaExtra(JSONObject json) {
        Map<String, Object> next = WasmAdMediaExtraInfo.fromLoadPayload(json);
        next.put("bid_price", price);
        putIfNotEmpty(next, "adn_track_id", trackId);
        putIfNotEmpty(next, "request_id", json.optString("request_id", request.requestId));
        String reqUuid = json.optString("req_uuid", "");
        putIfNotEmpty(next, "req_uuid", reqUuid);
        putIfNotEmpty(next, "trace_id", firstNonEmpty(reqUuid, request.requestId));
        synchronized (mediaExtraInfo) {
            mediaExtraInfo.clear();
            mediaExtraInfo.putAll(next);
        }
    }

    /**
     * The reference is cleared before disposing, so instance() returns null from then on.
     */
    private void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * markFailed decides the timing; a repeat failure is dropped, and the rest hops to the main
     * thread.
     */
    private void failLoad(Exception error) {
        WasmAdnLoadAttempt.FailureTiming timing = this.loadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
            return;
        }
        boolean beforeAdLoad = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> failLoadOnMain(error, beforeAdLoad));
            return;
        }
        failLoadOnMain(error, beforeAdLoad);
    }

    private void failLoadOnMain(Exception error, boolean beforeAdLoad) {
        if (disposed.get() || loadFinished) {
            return;
        }
        disposeCore();
        // A failure before the load call is dispatched is reported as a successful load of a
        // fallback-only banner, so the listener gets onBannerAdLoad, not onError.
        if (beforeAdLoad) {
            fallbackOnly = true;
            ready = true;
            trackId = "dirichlet-extreme-banner";
            mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
            completeLoad();
            return;
        }
        // After dispatch the error is reported once, with INTERNAL_ERROR as the code when no
        // public code can be resolved.
        loadFinished = true;
        TapAdNative.BannerAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onError(
                    WasmRewardPresenter.resolvePublicLoadErrorCode(
                            error,
                            ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    WasmRewardPresenter.loadErrorMessage(error));
        }
    }

    /**
     * Runs on the main thread and only once; the listener is cleared before use so it cannot be
     * called twice.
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
        callbackAd = new AdapterBannerAd(this);
        TapAdNative.BannerAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onBannerAdLoad(callbackAd);
        }
    }

    /**
     * Maps Core event names to listener methods; with no listener set the event is dropped.
     */
    private void forward(String event) {
        TapBannerAd.BannerInteractionListener callback = interactionListener;
        if (callback == null) {
            return;
        }
        switch (event) {
            case "onAdShow":
                callback.onAdShow();
                break;
            case "onAdValidShow":
                callback.onAdValidShow();
                break;
            case "onAdClick":
                callback.onAdClick();
                break;
            default:
                break;
        }
    }

    /**
     * A non-positive density counts as 1; e.g. 24 dp at density 2.75 is 66 px.
     */
    private static int dp(View view, int value) {
        float density = view.getResources().getDisplayMetrics().density;
        return Math.round(value * (density <= 0 ? 1f : density));
    }

    /**
     * Returns first unless it is empty, else second, with null turned into an empty string.
     */
    private static String firstNonEmpty(String first, String second) {
        return TextUtils.isEmpty(first) ? (second == null ? "" : second) : first;
    }

    private static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Builds a ready banner that skips loading entirely, with space id 0; attaching its view goes
     * straight from beginPresent to startFallback.
     */
    public static TapBannerAd fallbackOnly(Context context) {
        AdRequest request = new AdRequest.Builder().withSpaceId(0L).build();
        WasmBannerPresenter presenter = new WasmBannerPresenter(context, request);
        presenter.fallbackOnly = true;
        presenter.ready = true;
        presenter.trackId = "dirichlet-extreme-banner";
        presenter.mediaExtraInfo.put("extreme_fallback", Boolean.TRUE);
        presenter.callbackAd = new AdapterBannerAd(presenter);
        return presenter.callbackAd;
    }

    /**
     * Thin public wrapper that reads and writes the owner's private state directly.
     */
    public static final class AdapterBannerAd implements TapBannerAd {
        private final WasmBannerPresenter owner;

        public AdapterBannerAd(WasmBannerPresenter owner) {
            this.owner = owner;
        }

        @Override
        public void setBannerInteractionListener(BannerInteractionListener listener) {
            owner.interactionListener = listener;
        }

        @Override
        public void show(Activity activity, int position, int bottomOrTopMarginPx) {
            // Moves the banner from any previous parent into the activity's content frame, at the
            // top for position 0 and at the bottom otherwise; negative margins are clamped, e.g.
            // position 1 with -10 gives a bottom margin of 0.
            if (activity == null) {
                return;
            }
            View banner = getBannerView();
            if (banner == null) {
                return;
            }
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            int width = owner.preferredWidthDp > 0
                    ? WasmBannerPresenter.dp(banner, owner.preferredWidthDp)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    width,
                    WasmBannerPresenter.dp(banner, owner.preferredHeightDp),
                    position == 0 ? Gravity.TOP : Gravity.BOTTOM);
            if (position == 0) {
                params.topMargin = Math.max(0, bottomOrTopMarginPx);
            } else {
                params.bottomMargin = Math.max(0, bottomOrTopMarginPx);
            }
            content.addView(banner, params);
        }

        @Override
        public View getBannerView() {
            return owner.bannerView();
        }

        @Override
        public boolean isValid() {
            return owner.isValid();
        }

        @Override
        public long getPrice() {
            return owner.price;
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            // Returns a copy taken under the lock, so callers cannot change the presenter's map.
            synchronized (owner.mediaExtraInfo) {
                return new HashMap<>(owner.mediaExtraInfo);
            }
        }

        @Override
        public void sendWinNotification(Map<String, Object> map) {
            owner.reportBidding(true, map);
        }

        @Override
        public void sendLossNotification(Map<String, Object> map) {
            owner.reportBidding(false, map);
        }

        @Override
        public void dispose() {
            owner.dispose();
        }
    }
}
