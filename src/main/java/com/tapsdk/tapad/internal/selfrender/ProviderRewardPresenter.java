/*
 * Drives a reward ad through the Core wasm runtime and relays its callbacks to the host. show
 * builds the presenter and calls start, which moves to the main thread, makes sure the runtime is
 * initialized and loads the core module. prepare checks the three exports, then on the runtime
 * queue creates an instance, registers it and calls the load export synchronously before posting
 * present back to the main thread. Core answers through onCallback, which maps callback types to
 * HostEvents calls or to the intent adapter. Views report interactions through accept, which
 * forwards them to Core via send and queues them while a surface bind is in progress. Each failure
 * path and terminal callback ends in dispose, which an atomic flag limits to one run.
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

import com.tapsdk.tapad.CoreMessageFormatter;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.RewardProviderHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents a provider-backed Reward ad through the Core runtime and forwards its callbacks to the host.
 */
public final class ProviderRewardPresenter implements AdCallbackListener, RewardProviderHost,
        ProviderEventSink, IoniaPlaybackSource {
    /**
     * Callback type that goes to the mediation telemetry bridge instead of the host.
     */
    private static final String CORE_MEDIATION_STATUS_CALLBACK = "onCoreMediationStatusEvent";
    private static final String TAG = "ProviderRewardPresenter";
    /**
     * Core export names; prepare fails early unless the module exposes all three.
     */
    private static final String FN_LOAD = "ad_load_normalized_reward_instance";
    private static final String FN_EVENT = "ad_provider_reward_event_instance";
    private static final String FN_PRESENT = "ad_present_instance_v2";
    /**
     * Cap on events queued during a bind; reaching it clears the queue and sends one overflow
     * failure to Core instead.
     */
    private static final int MAX_BINDING_EVENTS = 64;

    private final Context context;
    private final WeakReference<Activity> launchActivity;
    private final ProviderRewardSession session;
    private final ProviderRewardSession.HostEvents hostEvents;
    private final ProviderRewardLoadFacts loadFacts;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets session.releaseRewardProvider run at most once, whether the release comes from Core,
     * from dispose or from an unavailable runtime.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Set once by dispose; entry points and callbacks check it and stop.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    private final SelfRenderRewardIntentAdapter intentAdapter;
    /**
     * Events that arrive while binding is set; they are replayed after the bind sends its kind 1
     * event, so Core sees them in arrival order.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();
    /**
     * True only while bindRewardSurface runs; accept queues instead of sending while it is set.
     */
    private boolean binding;
    /**
     * Written in prepareOnRuntime on the runtime queue and read by send and dispose; volatile
     * makes the new reference visible to those other threads.
     */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    /**
     * Anchor handed to the intent adapter on click requests; set on bind and replaced on update
     * only when a creative view is found.
     */
    private View primaryActionView;
    /**
     * View reported with onShow and onClick; starts as the first candidate or the capacity root
     * and then follows the source view of each accepted event.
     */
    private View latestClickView;
    private List<View> providerClickCandidates = Collections.emptyList();
    private ProviderInteractionViews providerInteractionViews = new ProviderInteractionViews(null, null, null);

    private ProviderRewardPresenter(Activity activity, ProviderRewardSession session,
                                    ProviderRewardSession.HostEvents hostEvents,
                                    ProviderRewardLoadFacts loadFacts) {
        // Only the application context is kept strongly; the Activity is held weakly, so the
        // presenter does not keep it alive after it ends.
        this.context = activity != null ? activity.getApplicationContext() : null;
        this.launchActivity = new WeakReference<>(activity);
        this.session = session;
        this.hostEvents = hostEvents;
        this.loadFacts = loadFacts;
        this.intentAdapter = new SelfRenderRewardIntentAdapter(this);
    }

    public static ProviderRewardPresenter show(Activity activity,
                                               ProviderRewardSession session,
                                               ProviderRewardSession.HostEvents hostEvents,
                                               ProviderRewardLoadFacts loadFacts) {
        ProviderRewardPresenter presenter = new ProviderRewardPresenter(
                activity, session, hostEvents, loadFacts);
        // start may finish asynchronously; failures reach the host through onVideoFailure, never
        // through an exception or a null return.
        presenter.start();
        return presenter;
    }

    public void start() {
        Activity activity = launchActivity.get();
        // Missing inputs fail before the thread hop; failBeforePresent posts to the main thread
        // itself.
        if (context == null || session == null || hostEvents == null
                || loadFacts == null || !isUsable(activity)) {
            failBeforePresent("Reward launch Activity is unavailable");
            return;
        }
        // Re-posts itself, so runtime init and every later step of start run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        if (!WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context)) {
            failBeforePresent("Core runtime is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            failBeforePresent("Core runtime is unavailable");
            return;
        }
        loadWasm(runtime);
    }

    private void loadWasm(DirichletRuntime runtime) {
        // Loading is asynchronous; on success prepare continues on the callback's thread, and any
        // load error becomes a pre-present failure.
        runtime.loadModuleFromBundle("core", "core/module.wasm", "core",
                new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        prepare(runtime, module);
                    }

                    @Override
                    public void onError(Exception error) {
                        failBeforePresent("Signed Core bundle could not be loaded");
                    }
                });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // A dispose during module load ends the chain here without reporting a second failure.
        if (disposed.get()) {
            return;
        }
        if (!module.hasFunction(FN_LOAD) || !module.hasFunction(FN_EVENT)
                || !module.hasFunction(FN_PRESENT)) {
            failBeforePresent("Core Reward provider exports are unavailable");
            return;
        }
        // Instance creation and the synchronous load call run on the runtime queue; if the queue
        // refuses the task, the host gets a failure.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failBeforePresent("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            WeakReference<WasmAdInstance> reference =
                    WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = reference.get();
            // Set before the disposed check, registration and load, so send() and dispose(), also
            // one that runs meanwhile, can reach the instance. instance() yields null once it is
            // collected or disposed, and send then drops events silently.
            instanceRef = reference;
            // An instance created after dispose is disposed at once.
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                failBeforePresent("Core Reward instance could not be created");
                return;
            }
            // First registration has no Activity; present registers again with the Activity once
            // it has checked that the Activity is still usable.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // Synchronous load with the normalized creative and the loadFacts JSON; only status 1
            // counts as success, and e.g. a status of 0 is reported as "Core rejected normalized
            // Reward: 0".
            int status = module.callIntSync(FN_LOAD, instance.instanceId(),
                    session.normalizedRewardCreative(), loadMeta().toString());
            if (status != 1) {
                failBeforePresent("Core rejected normalized Reward: " + status);
                return;
            }
            // Presentation needs the Activity, so it goes back to the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable error) {
            failBeforePresent("Core Reward preparation failed");
        }
    }

    private JSONObject loadMeta() throws JSONException {
        return loadFacts.toJson();
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        Activity activity = launchActivity.get();
        // The Activity may have finished while the runtime worked; then the host gets a failure
        // and dispose runs.
        if (disposed.get() || instance.isDisposed() || !isUsable(activity)) {
            failBeforePresent("Reward launch Activity ended before present");
            return;
        }
        try {
            runtime.registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
            // Asynchronous present: a positive result tells the host presentation started, while
            // zero or below fails only if dispose has not already run, so a late result does not
            // report twice.
            instance.module().callInt(FN_PRESENT, result -> {
                if (result > 0) {
                    hostEvents.onPresentationStarted(activity);
                    return;
                }
                if (!disposed.get()) {
                    failBeforePresent(CoreMessageFormatter.format(
                            "Core rejected Reward presentation: ", result));
                }
            }, instance.instanceId(), ShowHostFacts.forFullscreen(activity, false));
        } catch (Throwable error) {
            failBeforePresent("Reward presentation could not start");
        }
    }

    @Override
    public void onCallback(String type, String payloadJson) {
        // After dispose, only provider release gets through, so the provider is still freed when
        // Core sends the release late.
        if (disposed.get() && !"onProviderRelease".equals(type)) {
            return;
        }
        if ("onProviderRelease".equals(type)) {
            intentAdapter.release();
            releaseProvider();
            return;
        }
        // A null or malformed payload becomes an empty object, so the opt calls below fall back to
        // their defaults.
        JSONObject payload = json(payloadJson);
        if ("onFallbackTerminal".equals(type)) {
            finishFallback(payload);
            return;
        }
        if ("onProviderClickRequest".equals(type)) {
            intentAdapter.onProviderClickRequest(
                    payload.optInt("interaction_id", 0),
                    payload.optInt("source_type", Integer.MIN_VALUE),
                    primaryActionView,
                    providerClickCandidates);
            return;
        }
        if (CORE_MEDIATION_STATUS_CALLBACK.equals(type)) {
            CoreMediationTelemetryBridge.report(payload);
            return;
        }
        switch (type) {
            case "onAdShow":
                hostEvents.onShow(latestClickView);
                break;
            case "onAdClose":
                // onAdClose and onError are terminal; finally makes dispose run even if the host
                // callback throws.
                try {
                    hostEvents.onClose();
                } finally {
                    dispose();
                }
                break;
            case "onError":
                try {
                    hostEvents.onVideoFailure(
                            payload.optInt("code", ErrorCodeEnum.LOAD_FAILED.getCode()),
                            payload.optString("message", "Core Reward error"));
                } finally {
                    dispose();
                }
                break;
            case "onVideoError":
                // Unlike onError, a video error is forwarded without disposing, so the presenter
                // keeps running.
                hostEvents.onVideoFailure(payload.optInt("code", -1), payload.optString("message", ""));
                break;
            case "onProviderVideoStart":
                hostEvents.onVideoStart();
                break;
            case "onProviderVideoPause":
                hostEvents.onVideoPause();
                break;
            case "onProviderVideoResume":
                hostEvents.onVideoResume();
                break;
            case "onProviderVideoPrepared":
                hostEvents.onVideoPrepared();
                break;
            case "onProviderVideoPauseRequest":
                intentAdapter.onProviderVideoPauseRequest();
                break;
            case "onProviderVideoResumeRequest":
                intentAdapter.onProviderVideoResumeRequest();
                break;
            case "onProviderVideoMuteRequest":
                // A mute request is applied to the session directly and is not forwarded to the
                // host.
                session.setRewardVideoMuted(payload.optBoolean("muted", false));
                break;
            case "onVideoComplete":
                hostEvents.onVideoComplete(payload.optLong("duration_ms", 0L));
                break;
            case "onProviderDownloadStart":
                hostEvents.onDownloadStart(payload.optLong("app_size"),
                        payload.optString("app_name"), payload.optString("file_name"));
                break;
            case "onProviderDownloadComplete":
                hostEvents.onDownloadComplete(payload.optLong("app_size"),
                        payload.optLong("total_bytes"), payload.optString("app_name"),
                        payload.optString("file_name"));
                break;
            case "onProviderDownloadPause":
                hostEvents.onDownloadPause(payload.optLong("app_size"),
                        payload.optLong("total_bytes"), payload.optLong("current_bytes"),
                        payload.optString("app_name"), payload.optString("file_name"));
                break;
            case "onProviderDownloadError":
                hostEvents.onDownloadFailure(payload.optLong("app_size"),
                        payload.optLong("total_bytes"), payload.optLong("current_bytes"),
                        payload.optString("app_name"), payload.optString("file_name"),
                        payload.optInt("argument", -1), payload.optString("message"));
                break;
            case "onProviderInstalled":
                hostEvents.onInstalled(payload.optLong("app_size"),
                        payload.optString("app_name"), payload.optString("file_name"));
                break;
            case "onAdClick":
                hostEvents.onClick(latestClickView);
                break;
            case "onRewardVerify":
                forwardRewardVerify(payload);
                break;
            default:
                break;
        }
    }

    @Override
    public FrameLayout createRewardRoot(Activity activity) {
        return session.createRewardRoot(activity);
    }

    @Override
    public void onRewardSurfaceBindFailed(String reason) {
        // A surface bind failure is reported to Core as an event, not to the host.
        send(ProviderEvent.failed(2, -1, reason));
    }

    @Override
    public void onRewardCoreUnavailable() {
        // Releases the provider before dispose, so the release inside dispose finds the flag
        // already set and does nothing.
        releaseProvider();
        dispose();
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout videoRoot,
                                      ViewGroup capacityRoot, View clickView,
                                      ProviderInteractionViews interactionViews,
                                      ProviderAttributionSlots reservedSlots) {
        bindRewardSurface(activity, videoRoot, capacityRoot,
                clickView, interactionViews, reservedSlots);
    }

    @Override
    public void bindRewardSurface(Activity activity, FrameLayout videoRoot,
                                  ViewGroup capacityRoot, View clickView,
                                  List<View> shakeClickViews,
                                  ProviderAttributionSlots reservedSlots) {
        // The list overload passes its views as the second ProviderInteractionViews argument and
        // joins the same bind path.
        bindRewardSurface(activity, videoRoot, capacityRoot, clickView,
                new ProviderInteractionViews(null, shakeClickViews, null), reservedSlots);
    }

    private void bindRewardSurface(Activity activity, FrameLayout videoRoot,
                                   ViewGroup capacityRoot, View clickView,
                                   ProviderInteractionViews interactionViews,
                                   ProviderAttributionSlots reservedSlots) {
        // Set first, so events fired during session.bindReward are queued rather than sent ahead
        // of the kind 1 bind event.
        binding = true;
        try {
            intentAdapter.bind(activity);
            primaryActionView = clickView;
            providerInteractionViews = interactionViews != null
                    ? interactionViews : new ProviderInteractionViews(null, null, null);
            // Candidates are every view in the interaction set; with none, the capacity root
            // stands in as the click view.
            providerClickCandidates = providerInteractionViews.allViews();
            latestClickView = providerClickCandidates.isEmpty()
                    ? capacityRoot : providerClickCandidates.get(0);
            session.bindReward(activity, videoRoot, capacityRoot,
                    providerInteractionViews, reservedSlots, this);
            // The bind event goes out first, then queued events drain in arrival order; draining
            // stops if dispose runs partway.
            send(ProviderEvent.simple(1));
            binding = false;
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable error) {
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(2, -1, error.getMessage()));
            throw error;
        }
    }

    @Override
    public boolean updateFullscreenActionViews(List<View> views) {
        return updateFullscreenInteractionViews(new ProviderInteractionViews(null, views, null));
    }

    @Override
    public boolean updateFullscreenInteractionViews(ProviderInteractionViews interactionViews) {
        // Applies only on the main thread and before dispose; otherwise it returns false and
        // changes nothing.
        if (disposed.get() || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        ProviderInteractionViews views = interactionViews != null
                ? interactionViews : new ProviderInteractionViews(null, null, null);
        // Local state changes only when the session accepts the new views; a rejected update keeps
        // the old candidates and anchor.
        boolean updated = session.updateRewardInteractionViews(
                views.getClickViews(), views.getCreativeViews(), views.getDirectDownloadViews());
        if (updated) {
            providerInteractionViews = views;
            providerClickCandidates = views.allViews();
            // The anchor moves to the first creative view whose whole parent chain is VISIBLE, or
            // to the first non-null creative if none is visible; an empty creative list leaves the
            // old anchor.
            View visibleCreative = firstEffectivelyVisibleView(views.getCreativeViews());
            if (visibleCreative != null) {
                primaryActionView = visibleCreative;
            }
        }
        return updated;
    }

    @Override
    public void accept(ProviderEvent event) {
        if (event == null || disposed.get()) {
            return;
        }
        ProviderEvent rewardIntent = null;
        ProviderEvent actionIntent = null;
        // Click events (kind 4) are classified against the current interaction views and rebuilt,
        // possibly with extra intent events after them.
        if (event.kind == 4) {
            int actionClass = ProviderClickCallbacks.resolve(event.sourceView, providerInteractionViews,
                    214, 201);
            int rewardType = intentAdapter.onProviderClickObserved(actionClass);
            boolean complete = ProviderClickCallbacks.isCompleteTemplateAction(actionClass);
            // A complete-template action is sent with class 0 and its class moves to a separate
            // kind 26 event; a positive reward type from the adapter adds a kind 25 event.
            event = ProviderEvent.clicked(event.sourceView,
                    complete ? 0 : actionClass);
            if (complete) {
                rewardIntent = ProviderEvent.simple(26, actionClass);
            }
            if (rewardType > 0) {
                actionIntent = ProviderEvent.simple(25, rewardType);
            }
        }
        // Any event with a source view updates the view later reported by onShow and onClick.
        if (event.sourceView != null) {
            latestClickView = event.sourceView;
        }
        if (binding) {
            // Each add is checked against the cap, and overflow clears the whole queue, ends
            // binding and sends one failure; e.g. with 63 queued, a click fills slot 64 and its
            // reward intent then triggers the overflow.
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(13, -2,
                        "Reward provider event queue overflow"));
                return;
            }
            bindingEvents.addLast(event);
            if (rewardIntent != null) {
                if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                    bindingEvents.clear();
                    binding = false;
                    send(ProviderEvent.failed(13, -2,
                            "Reward provider event queue overflow"));
                    return;
                }
                bindingEvents.addLast(rewardIntent);
            }
            if (actionIntent != null) {
                if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                    bindingEvents.clear();
                    binding = false;
                    send(ProviderEvent.failed(13, -2,
                            "Reward provider event queue overflow"));
                    return;
                }
                bindingEvents.addLast(actionIntent);
            }
            return;
        }
        // Outside a bind, the event goes out first, followed by its reward intent and then its
        // action intent.
        send(event);
        if (rewardIntent != null) {
            send(rewardIntent);
        }
        if (actionIntent != null) {
            send(actionIntent);
        }
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        // Request id, or empty when no load facts were given.
        return loadFacts == null ? "" : loadFacts.requestId();
    }

    @Override
    public String ioniaWindowKey() {
        // A window key is returned only when a correlation id exists; e.g. an empty request id
        // gives an empty key even when a track id is set.
        if (loadFacts == null || TextUtils.isEmpty(ioniaTriggerCorrelationId())) {
            return "";
        }
        return loadFacts.trackId();
    }

    public void dispose() {
        // compareAndSet limits teardown to one run, though several terminal paths call dispose.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        intentAdapter.release();
        bindingEvents.clear();
        WasmAdInstance instance = instanceRef.get();
        // Cleared before the instance is disposed, so send finds no instance from here on.
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
        releaseProvider();
    }

    private void send(ProviderEvent event) {
        // Events are dropped once the instance is gone or disposed.
        WasmAdInstance instance = instance();
        if (instance == null || event == null) {
            return;
        }
        instance.module().callInt(FN_EVENT, result -> {
            if (result < 0) {
                disposed.get();
            }
        }, instance.instanceId(), event.toJson());
    }

    private void forwardRewardVerify(JSONObject payload) {
        // Each field must have the expected JSON type or nothing is forwarded; e.g. amount given
        // as the string "10" drops the callback.
        Object success = payload.opt("success");
        Object amount = payload.opt("amount");
        Object name = payload.opt("name");
        Object code = payload.opt("code");
        Object message = payload.opt("message");
        Object source = payload.opt("reward_source");
        if (!(success instanceof Boolean) || !(amount instanceof Number) ||
                !(name instanceof String) || !(code instanceof Number) ||
                !(message instanceof String) || !(source instanceof String)) {
            return;
        }
        long rewardCount = ((Number) amount).longValue();
        long statusCode = ((Number) code).longValue();
        // Values outside int range are dropped rather than truncated; e.g. an amount of 3000000000
        // fails this check.
        if (rewardCount < Integer.MIN_VALUE || rewardCount > Integer.MAX_VALUE ||
                statusCode < Integer.MIN_VALUE || statusCode > Integer.MAX_VALUE) {
            return;
        }
        hostEvents.onRewardVerified((Boolean) success, (int) rewardCount, (String) name,
                (int) statusCode, (String) message, (String) source);
    }

    private void finishFallback(JSONObject payload) {
        if (disposed.get()) {
            return;
        }
        // A missing outcome defaults to 2, which takes the failure path; only outcomes 1 and 3
        // close normally.
        int outcome = payload == null ? 2 : payload.optInt("outcome", 2);
        finishFallbackOnMain(outcome, payload == null ? "Reward fallback failed" : payload.optString("detail", "Reward fallback failed"));
    }

    private void finishFallbackOnMain(int outcome, String detail) {
        try {
            if (outcome == 1 || outcome == 3) {
                hostEvents.onClose();
                return;
            }
            hostEvents.onVideoFailure(ErrorCodeEnum.LOAD_FAILED.getCode(), detail);
        } finally {
            // The fallback always ends the presenter, whichever host callback ran and even if that
            // callback throws.
            dispose();
        }
    }

    /**
     * A candidate counts only if it and each View ancestor are VISIBLE; otherwise the result is
     * the first non-null candidate, or null for a null or all-null list.
     */
    private static View firstEffectivelyVisibleView(List<View> candidates) {
        View fallback = null;
        if (candidates == null) {
            return null;
        }
        for (View candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (fallback == null) {
                fallback = candidate;
            }
            boolean visible = true;
            View cursor = candidate;
            while (cursor != null) {
                if (cursor.getVisibility() != View.VISIBLE) {
                    visible = false;
                    break;
                }
                ViewParent parent = cursor.getParent();
                cursor = parent instanceof View ? (View) parent : null;
            }
            if (visible) {
                return candidate;
            }
        }
        return fallback;
    }

    private static List<View> immutableViews(List<View> views) {
        if (views != null && !views.isEmpty()) {
            return Collections.unmodifiableList(new ArrayList<>(views));
        }
        return Collections.emptyList();
    }

    private WasmAdInstance instance() {
        WasmAdInstance value = instanceRef.get();
        return value == null || value.isDisposed() ? null : value;
    }

    /**
     * Posts to the main thread, so the host hears failures there; the disposed check stops a
     * second failure report, and dispose runs either way.
     */
    private void failBeforePresent(String message) {
        mainHandler.post(() -> {
            if (!disposed.get()) {
                hostEvents.onVideoFailure(ErrorCodeEnum.LOAD_FAILED.getCode(), message);
            }
            dispose();
        });
    }

    private void releaseProvider() {
        // session may be null when start failed on missing inputs, so the release call is skipped
        // then.
        if (providerReleased.compareAndSet(false, true) && session != null) {
            session.releaseRewardProvider();
        }
    }

    private static boolean isUsable(Activity activity) {
        // Rejects an Activity that is gone, finishing or already destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static JSONObject json(String payload) {
        try {
            return new JSONObject(payload == null ? "{}" : payload);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
