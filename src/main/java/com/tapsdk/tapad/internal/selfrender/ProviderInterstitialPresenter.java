/*
 * Drives one provider-rendered interstitial from launch to teardown. show calls start, which hops
 * to the main thread, makes sure the Core runtime and module are ready, and creates a Core
 * instance on the runtime queue. It loads the normalized creative there, then posts present back
 * to the main thread. Provider events enter through accept and the bind methods and are sent to
 * Core. Core answers through onCallback, which advances the HostEvents sink. Each failure ends in
 * one of three main-thread paths (failBeforeShow, startFixedFallback or closeAfterCoreFailure),
 * and each of them finishes in dispose, which tears down the fallback, the Core instance and the
 * provider.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.BundleUri;
import com.tapsdk.tapad.CoreMessageFormatter;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AndroidInterstitialFallback;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.FullscreenProviderHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core Interstitial presenter -- delivers provider events to the instance-scoped Core ABI.
 */
public final class ProviderInterstitialPresenter
        implements AdCallbackListener, FullscreenProviderHost, ProviderEventSink, IoniaPlaybackSource {
    private static final String TAG = "ProviderInterstitialPresenter";
    /**
     * Cap on events buffered while binding. When it is reached, the buffer is emptied, buffering
     * stops and a single failure event is sent instead.
     */
    private static final int MAX_BINDING_EVENTS = 64;
    /**
     * The four export names prepare requires. If any one is missing, the fixed fallback is used
     * instead of Core.
     */
    private static final String FN_LOAD = "ad_load_normalized_interstitial_instance";
    private static final String FN_EVENT = "ad_provider_interstitial_event_instance";
    private static final String FN_PRESENT = "ad_present_interstitial_instance_v2";
    private static final String FN_RENDER = "ad_render_interstitial";
    /**
     * Every fallback, close and failure path posts to this handler, so host callbacks and the
     * fallback shell run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Held weakly and rechecked with isUsable at each stage, because the Activity can finish while
     * Core is loading asynchronously.
     */
    private final WeakReference<Activity> activityRef;
    private final ProviderInterstitialSession session;
    private final ProviderInterstitialSession.HostEvents hostEvents;
    /**
     * Flipped once by dispose. Nearly every entry point checks it, so late callbacks from Core,
     * the provider or posted runnables do nothing.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Makes releaseInterstitialProvider run at most once, even though dispose, the fallback path
     * and the Core release callback all request it.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Provider events that arrive while binding is true, kept in arrival order and sent after the
     * bind event.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();
    /**
     * Set as soon as an instance is created and cleared by disposeCore; while empty, send drops
     * events.
     */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    /**
     * Set only by startFixedFallback and released by dispose.
     */
    private AndroidInterstitialFallback.Session fallbackSession;
    /**
     * Target of the shake action. Replaced by updateFullscreenInteractionViews only when it finds
     * a non-null creative view.
     */
    private View primaryActionView;
    private ProviderInteractionViews providerInteractionViews = new ProviderInteractionViews(null, null, null);
    private List<View> providerClickCandidates = Collections.emptyList();
    /**
     * Most recent view attached to any event. It is the view reported to the host on show and
     * click.
     */
    private View latestClickView;
    private boolean binding;
    /**
     * Once true, Core errors close the ad instead of switching to the fallback, and
     * startFixedFallback does nothing.
     */
    private boolean shown;
    /**
     * Guards onPresentationStarted so it fires once, whether Core or the fallback presents first.
     */
    private boolean codebitShowReported;
    /**
     * True while the fallback shell is up. It blocks a second fallback and is cleared when the
     * shell closes or fails to attach.
     */
    private boolean fallbackActive;

    private ProviderInterstitialPresenter(Activity activity, ProviderInterstitialSession session,
            ProviderInterstitialSession.HostEvents hostEvents) {
        // Only the application context is kept. A null Activity leaves this null, which makes
        // start fail before show.
        this.context = activity != null ? activity.getApplicationContext() : null;
        this.activityRef = new WeakReference<>(activity);
        this.session = session;
        this.hostEvents = hostEvents;
    }

    @Override
    public void accept(ProviderEvent event) {
        if (event == null || disposed.get()) {
            return;
        }
        // Kind 4 is rewritten into a clicked event whose trigger ProviderClickCallbacks.resolve
        // picks from the source view and the current interaction views, choosing between the two
        // constants passed.
        if (event.kind == 4) {
            int motionTrigger = ProviderClickCallbacks.resolve(
                    event.sourceView, providerInteractionViews,
                    6200,
                    6201);
            event = ProviderEvent.clicked(event.sourceView, motionTrigger);
        }
        if (event.sourceView != null) {
            latestClickView = event.sourceView;
        }
        // During binding, events are queued. For example, with 64 already queued, the 65th clears
        // the queue, ends binding and sends failure code 13 / -2; later events then go straight to
        // send.
        if (binding) {
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(13, -2,
                        "Interstitial provider event overflow"));
            } else {
                bindingEvents.addLast(event);
            }
            return;
        }
        send(event);
    }

    @Override
    public FrameLayout createFullscreenRoot(Activity activity) {
        return session.createInterstitialRoot(activity);
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup native_,
            View primaryActionView, List<View> downloadActionViews,
            ProviderAttributionSlots attributionSlots) {
        // List overload: the download views are wrapped as the download slot of a
        // ProviderInteractionViews and handled by the main overload.
        bindFullscreenSurface(activity, root, native_, primaryActionView,
                new ProviderInteractionViews(null, downloadActionViews, null), attributionSlots);
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup native_,
            View primaryActionView, ProviderInteractionViews providerInteractionViews,
            ProviderAttributionSlots attributionSlots) {
        // Set before the provider binds, so anything it emits synchronously during
        // bindInterstitial is queued and reaches Core only after the bind event, kind 1.
        binding = true;
        try {
            this.primaryActionView = primaryActionView;
            this.providerInteractionViews = providerInteractionViews != null
                    ? providerInteractionViews
                    : new ProviderInteractionViews(null, null, null);
            this.providerClickCandidates = this.providerInteractionViews.allViews();
            // Until an event carries a view, the first interaction view stands in as the reported
            // view, or the native container if there are none.
            latestClickView = this.providerClickCandidates.isEmpty() ? native_
                    : this.providerClickCandidates.get(0);
            session.bindInterstitial(activity, root, native_, this.providerInteractionViews,
                    attributionSlots, this);
            send(ProviderEvent.simple(1));
            binding = false;
            // Flush events queued while the provider was binding.
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable t) {
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(2, -1, t.getMessage()));
            throw t;
        }
    }

    @Override
    public void onFullscreenSurfaceBindFailed(String message) {
        send(ProviderEvent.failed(2, -1, message));
    }

    @Override
    public boolean updateFullscreenActionViews(List<View> newDownloadTriggers) {
        return updateFullscreenInteractionViews(
                new ProviderInteractionViews(null, newDownloadTriggers, null));
    }

    @Override
    public boolean updateFullscreenInteractionViews(ProviderInteractionViews newInteractions) {
        // Off the main thread, or after dispose, this returns false and changes nothing.
        if (disposed.get() || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        ProviderInteractionViews safe = newInteractions != null
                ? newInteractions
                : new ProviderInteractionViews(null, null, null);
        // Local view state changes only when the session accepts the new views. The default
        // session implementation refuses, so nothing changes then.
        boolean updated = session.updateInterstitialInteractionViews(
                safe.getClickViews(), safe.getCreativeViews(), safe.getDirectDownloadViews());
        if (updated) {
            providerInteractionViews = safe;
            providerClickCandidates = safe.allViews();
            View visiblePrimary = firstEffectivelyVisibleView(safe.getCreativeViews());
            if (visiblePrimary != null) {
                primaryActionView = visiblePrimary;
            }
        }
        return updated;
    }

    /**
     * Returns at once. start may repost itself, and loading is asynchronous, so results reach the
     * caller only through HostEvents.
     */
    public static ProviderInterstitialPresenter show(Activity activity,
            ProviderInterstitialSession session,
            ProviderInterstitialSession.HostEvents hostEvents) {
        ProviderInterstitialPresenter presenter =
                new ProviderInterstitialPresenter(activity, session, hostEvents);
        presenter.start();
        return presenter;
    }

    public void dispose() {
        // compareAndSet makes teardown run once. The queue is cleared first so no buffered event
        // is flushed into a disposed instance.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        bindingEvents.clear();
        AndroidInterstitialFallback.Session fallback = fallbackSession;
        fallbackSession = null;
        if (fallback != null) {
            fallback.release();
        }
        disposeCore();
        releaseProvider();
    }

    private void start() {
        // Reposts itself so that every later step begins on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        Activity activity = activityRef.get();
        // A missing dependency or a finishing Activity is reported as a render failure; Core
        // failures below switch to the fixed fallback instead.
        if (context == null || session == null || hostEvents == null || !isUsable(activity)) {
            failBeforeShow("Interstitial launch Activity is unavailable");
            return;
        }
        WasmRuntimeController controller = WasmRuntimeController.getInstance();
        if (!controller.ensureRewardCoreInitialized(context)) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        // The callback may run later on another thread. prepare rechecks disposed and hands off to
        // the runtime queue itself.
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception e) {
                startFixedFallback("Signed Core bundle could not be loaded");
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get()) {
            return;
        }
        String[] required = new String[]{FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER};
        for (String name : required) {
            if (!module.hasFunction(name)) {
                startFixedFallback(CoreMessageFormatter.format(
                        "Core Interstitial provider export is unavailable: ", name));
                return;
            }
        }
        // Instance creation and the synchronous load call run on the runtime queue. If the queue
        // refuses the task, the fallback is used.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            startFixedFallback("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        WeakReference<WasmAdInstance> reference;
        WasmAdInstance instance;
        try {
            // onCallback is registered as the instance's callback, so Core events for this
            // instance arrive there.
            reference = WasmAdInstance.create(module, this::onCallback);
            instance = reference.get();
            // Stored before the disposed check, surface registration and the load call, so a
            // dispose on the main thread, send and disposeCore can reach the instance from then on.
            instanceRef = reference;
            // A dispose that raced creation ends here: the instance is disposed, and the posted
            // fallback then does nothing because disposed is set.
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                startFixedFallback("Core Interstitial instance could not be created");
                return;
            }
            // Registered without an Activity here; present registers again with the Activity once
            // it is known to be usable.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // Only a result of exactly 1 is accepted. For example, 0 or -3 sends "Core rejected
            // normalized Interstitial: 0" (or -3) to the fallback.
            int load = module.callIntSync(FN_LOAD, instance.instanceId(),
                    session.normalizedInterstitialCreative(), loadMeta().toString());
            if (load != 1) {
                startFixedFallback("Core rejected normalized Interstitial: " + load);
                return;
            }
            // present touches the Activity, so it is posted back to the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable e) {
            startFixedFallback("Core Interstitial preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        Activity activity = activityRef.get();
        if (disposed.get() || instance.isDisposed() || !isUsable(activity)) {
            failBeforeShow("Interstitial Activity ended before present");
            return;
        }
        try {
            runtime.registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
            // Reported before the present call, so the host sees presentation start even if Core
            // then rejects it.
            reportCodebitShowOnce(activity);
            instance.module().callInt(FN_PRESENT, code -> {
                // An admission rejection becomes a render failure, any other non-positive code
                // starts the fallback, and positive codes need nothing. Both branches are ignored
                // once shown or disposed.
                if (ShowHostFacts.isAdmissionRejection(code) && !shown && !disposed.get()) {
                    failBeforeShow(BundleUri.format(
                            "Core rejected Interstitial presentation: ", code));
                } else if (code <= 0 && !shown && !disposed.get()) {
                    startFixedFallback(BundleUri.format(
                            "Core Interstitial attach failed: ", code));
                }
            }, instance.instanceId(), ShowHostFacts.forFullscreen(activity, false));
        } catch (Throwable e) {
            startFixedFallback("Provider Interstitial presentation could not start");
        }
    }

    @Override
    public void onCallback(String name, String payloadJson) {
        // The release request is still honoured after dispose, because releaseProvider is guarded
        // by its own once-only flag.
        if (disposed.get() && !"onProviderInterstitialRelease".equals(name)) {
            return;
        }
        if ("onProviderInterstitialRelease".equals(name)) {
            releaseProvider();
            return;
        }
        if ("onProviderInterstitialClickRequest".equals(name)) {
            // A missing or non-positive trigger is ignored; a positive one runs the shake on the
            // main thread.
            int motionTrigger = json(payloadJson).optInt("trigger", 0);
            if (motionTrigger > 0) {
                performProviderMotionAction(motionTrigger);
            }
            return;
        }
        JSONObject payload = json(payloadJson);
        if ("onFallbackTerminal".equals(name)) {
            // A missing outcome defaults to 2. Outcomes 1 and 3, or any outcome after show, close
            // the ad; anything else before show, including the default, starts the fixed fallback.
            int outcome = payload.optInt("outcome", 2);
            if (outcome == 1
                    || outcome == 3
                    || shown) {
                closeAfterCoreFailure(payload.optString("detail", "Core fallback closed"));
            } else {
                startFixedFallback(payload.optString("detail", "Core fallback failed"));
            }
            return;
        }
        // Both notices are consumed here without action.
        if ("onCoreRuntimeFatal".equals(name) || "onFallbackTakeoverStarted".equals(name)) {
            return;
        }
        switch (name) {
            case "onAdShow":
                // From this point, errors close the ad rather than switching to the fallback.
                shown = true;
                hostEvents.onShow(latestClickView);
                break;
            case "onAdClick":
                hostEvents.onClick(latestClickView);
                break;
            case "onAdClose":
                // finally makes sure teardown happens even if the host's onClose throws.
                try {
                    hostEvents.onClose();
                } finally {
                    dispose();
                }
                break;
            case "onVideoPrepared":
                hostEvents.onVideoPrepared();
                break;
            case "onVideoPlay":
                hostEvents.onVideoStart();
                break;
            case "onVideoPause":
                hostEvents.onVideoPause();
                break;
            case "onVideoResume":
                hostEvents.onVideoResume();
                break;
            case "onVideoComplete":
                hostEvents.onVideoComplete(payload.optLong("argument", 0));
                break;
            case "onProviderDownloadStart":
                hostEvents.onDownloadStart(payload.optLong("app_size"),
                        payload.optString("app_name"), payload.optString("file_name"));
                break;
            case "onProviderDownloadPause":
                hostEvents.onDownloadPause(payload.optLong("app_size"), payload.optLong("total_bytes"),
                        payload.optLong("current_bytes"), payload.optString("app_name"),
                        payload.optString("file_name"));
                break;
            case "onProviderDownloadError":
                hostEvents.onDownloadFailure(payload.optLong("app_size"), payload.optLong("total_bytes"),
                        payload.optLong("current_bytes"), payload.optString("app_name"),
                        payload.optString("file_name"), payload.optInt("argument", -1),
                        payload.optString("message"));
                break;
            case "onProviderDownloadComplete":
                hostEvents.onDownloadComplete(payload.optLong("app_size"), payload.optLong("total_bytes"),
                        payload.optString("app_name"), payload.optString("file_name"));
                break;
            case "onProviderInstalled":
                hostEvents.onInstalled(payload.optLong("app_size"), payload.optString("app_name"),
                        payload.optString("file_name"));
                break;
            // Before show, the failure is hidden behind the fallback. After show, the ad is
            // closed.
            case "onError":
            case "onVideoError":
                if (shown) {
                    closeAfterCoreFailure(payload.optString("message", "Core Interstitial error"));
                } else {
                    startFixedFallback(payload.optString("message", "Core Interstitial error"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFullscreenCoreUnavailable() {
        if (shown) {
            closeAfterCoreFailure("Core became unavailable after Interstitial show");
        } else {
            startFixedFallback("Core became unavailable before Interstitial show");
        }
    }

    private void startFixedFallback(String reason) {
        mainHandler.post(() -> {
            // The guard makes the fallback start at most once and never over an ad already shown.
            // Because this runs later on the main thread, a show or dispose that happens first
            // wins.
            if (disposed.get() || fallbackActive || shown) {
                return;
            }
            Activity activity = activityRef.get();
            if (!isUsable(activity)) {
                failBeforeShow(reason);
                return;
            }
            // Core and the provider are torn down before the shell appears, so neither can send
            // further callbacks over it.
            disposeCore();
            releaseProvider();
            fallbackActive = true;
            // Marked shown before the shell attaches, so Core errors already queued close the ad
            // instead of starting another fallback.
            shown = true;
            reportCodebitShowOnce(activity);
            try {
                fallbackSession = AndroidInterstitialFallback.show(activity,
                        new AndroidInterstitialFallback.Listener() {
                            @Override
                            public void onShow() {
                                hostEvents.onShow(null);
                            }

                            @Override
                            public void onValidShow() {
                            }

                            @Override
                            public void onClose() {
                                // Cleared before notifying the host. dispose then releases the
                                // session and tears down any remaining state.
                                fallbackActive = false;
                                try {
                                    hostEvents.onClose();
                                } finally {
                                    ProviderInterstitialPresenter.this.dispose();
                                }
                            }
                        });
            } catch (RuntimeException e) {
                // If the shell cannot attach, the host is still closed out through the post-show
                // path, because shown is already true.
                fallbackActive = false;
                closeAfterCoreFailure("Fixed Interstitial shell could not be attached");
            }
        });
    }

    private void closeAfterCoreFailure(String reason) {
        // Posted and guarded by disposed, so several failures arriving together close the host at
        // most once.
        mainHandler.post(() -> {
            if (disposed.get()) {
                return;
            }
            try {
                hostEvents.onClose();
            } finally {
                dispose();
            }
        });
    }

    private void failBeforeShow(String reason) {
        // Reports LOAD_FAILED with the given reason and no view, then disposes. It runs at most
        // once because of the disposed check.
        mainHandler.post(() -> {
            if (disposed.get()) {
                return;
            }
            hostEvents.onRenderFailure(null, ErrorCodeEnum.LOAD_FAILED.getCode(), reason);
            dispose();
        });
    }

    private void reportCodebitShowOnce(Activity activity) {
        if (codebitShowReported) {
            return;
        }
        codebitShowReported = true;
        hostEvents.onPresentationStarted(activity);
    }

    /**
     * Events are dropped silently when no live instance exists, for example before creation or
     * after disposeCore. Otherwise they are sent asynchronously as JSON.
     */
    private void send(ProviderEvent event) {
        WasmAdInstance instance = instance();
        if (instance == null || event == null) {
            return;
        }
        instance.module().callInt(FN_EVENT, code -> {
            if (code < 0) {
                disposed.get();
            }
        }, instance.instanceId(), event.toJson());
    }

    private void releaseProvider() {
        if (providerReleased.compareAndSet(false, true)) {
            session.releaseInterstitialProvider();
        }
    }

    private void disposeCore() {
        // The reference is cleared before dispose, so a concurrent send finds no instance rather
        // than a disposed one.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    private void performProviderMotionAction(int motionTrigger) {
        // Posted because the shake touches views. Skipped if the presenter was disposed before the
        // runnable ran.
        mainHandler.post(() -> {
            if (!disposed.get()) {
                ProviderMotionAction.performShake(
                        motionTrigger, primaryActionView, providerClickCandidates);
            }
        });
    }

    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        // Treats an instance that Core has already disposed the same as a missing one.
        return instance == null || instance.isDisposed() ? null : instance;
    }

    /**
     * Null or malformed payloads become an empty object, so every optX lookup falls back to its
     * default.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text == null ? "{}" : text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private JSONObject loadMeta() throws JSONException {
        return session.interstitialLoadFacts().toJson();
    }

    private static boolean isUsable(Activity activity) {
        // Covers both the finishing and destroyed states, because a destroyed Activity may not
        // report isFinishing.
        return activity != null && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    private static List<View> immutableViews(List<View> views) {
        if (views == null || views.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(views));
    }

    /**
     * Returns the first visible non-null view, else the first non-null view, else null. For
     * example, [null, hiddenA, visibleB] gives visibleB, and [null, hiddenA] gives hiddenA.
     */
    private static View firstEffectivelyVisibleView(List<View> views) {
        if (views == null) {
            return null;
        }
        View firstNonNull = null;
        for (View view : views) {
            if (view == null) {
                continue;
            }
            if (firstNonNull == null) {
                firstNonNull = view;
            }
            if (isEffectivelyVisible(view)) {
                return view;
            }
        }
        return firstNonNull;
    }

    private static boolean isEffectivelyVisible(View view) {
        View current = view;
        // Walks up the parents until it reaches a parent that is not a View. Any ancestor that is
        // not VISIBLE makes the whole chain invisible.
        while (current != null) {
            if (current.getVisibility() != View.VISIBLE) {
                return false;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        ProviderInterstitialSession.LoadFacts facts =
                session == null ? null : session.interstitialLoadFacts();
        // Empty when there are no load facts. LoadFacts already turns a null request id into "".
        return facts == null ? "" : facts.requestId();
    }

    @Override
    public String ioniaWindowKey() {
        ProviderInterstitialSession.LoadFacts facts =
                session == null ? null : session.interstitialLoadFacts();
        // The window key is given only alongside a non-empty correlation id, so a track id never
        // appears without its request id.
        if (facts == null || TextUtils.isEmpty(ioniaTriggerCorrelationId())) {
            return "";
        }
        return facts.trackId();
    }

    @Override
    public String providerSurfaceFormat() {
        return "interstitial";
    }
}
