/*
 * Coordinates an exit guard for a provider reward ad. It brings up a signed Core WebAssembly
 * module on the main thread, creates an instance on the runtime queue and hands it the load facts.
 * Once Core accepts the config and the provider ad has been shown, it starts a capsule host both
 * in-process and through the process bridge, and keeps the first host that attaches. Provider and
 * host events go to Core as JSON objects tagged with a "kind" code. Core callbacks come back
 * through a serial delivery queue that drives rendering, reward verification and closing.
 * Presenter state is touched on the main thread, and every failure path ends in dispose.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives events from the in-process capsule host and from the process bridge, and ignores any
 * event that does not come from the selected host process.
 */
final class ProviderExitGuardPresenter
        implements RewardCapsuleHost.Callback, RewardCapsuleProcessBridge.OwnerCallback {
    private static final String TAG = "ProviderExitGuardPresenter";
    /**
     * Kind codes written into the "kind" field of events sent through FN_EVENT; Core reads the
     * number, so these values must not change independently of the module.
     */
    private static final int EVENT_SHOWN = 3;
    private static final int EVENT_CLICKED = 4;
    private static final int EVENT_PROVIDER_CLOSED = 22;
    private static final int EVENT_EXIT_GUARD_CLICKED = 19;
    private static final int EVENT_EXIT_GUARD_CLOSE_RESULT = 20;
    private static final int EVENT_EXIT_GUARD_HOST_ATTACHED = 21;
    /**
     * Core callback whose payload is only forwarded to telemetry and never affects presenter
     * state.
     */
    private static final String CORE_MEDIATION_STATUS_CALLBACK = "onCoreMediationStatusEvent";
    /**
     * Both exports must exist in the module, or preparation is rejected before any instance is
     * created.
     */
    private static final String FN_LOAD = "ad_load_provider_exit_guard_instance";
    private static final String FN_EVENT = "ad_provider_reward_event_instance";

    /**
     * Reward delivery holds the callback queue, so an implementation must eventually run the
     * completion or every later Core callback stays blocked.
     */
    public interface OrderedHostEvents extends ProviderRewardSession.HostEvents {
        void onRewardVerified(
                boolean success,
                int rewardAmount,
                String rewardName,
                int code,
                String message,
                String rewardSource,
                Runnable completion
        );

        void onExitGuardClosed();
    }

    /**
     * Returns immediately; setup continues asynchronously and may end in self-disposal, so the
     * caller always gets a presenter even when Core is unavailable.
     */
    public static ProviderExitGuardPresenter prepare(
            Activity launchActivity,
            ProviderRewardLoadFacts loadFacts,
            OrderedHostEvents hostEvents
    ) {
        ProviderExitGuardPresenter presenter = new ProviderExitGuardPresenter(
                launchActivity,
                loadFacts,
                hostEvents
        );
        presenter.start();
        return presenter;
    }

    private final Context context;
    private final WeakReference<Activity> launchActivity;
    private final ProviderRewardLoadFacts loadFacts;
    private final OrderedHostEvents hostEvents;
    /**
     * Process id plus a random UUID, used as the key for host and bridge registration so sessions
     * stay distinct across processes.
     */
    private final String sessionId = android.os.Process.myPid() + "-" + UUID.randomUUID();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Serializes Core callbacks and event completions so they run one at a time and in arrival
     * order.
     */
    private final CallbackDeliveryQueue callbackDelivery = new CallbackDeliveryQueue();
    /**
     * Volatile because it is read on the runtime queue thread and from module callbacks, not only
     * on the main thread.
     */
    private volatile boolean disposed;
    /**
     * Stays -1 until a host attaches; any value of zero or below means no selection, and render
     * and close then target both hosts.
     */
    private int selectedHostPid = -1;
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private boolean coreReady;
    private boolean providerShown;
    private long providerShownAtMs;
    private boolean hostStarted;
    private boolean shownSent;
    private boolean closeRequested;
    /**
     * Only one provider-close evaluation can be pending; its completion is stored until Core
     * answers, the event call finishes, or dispose runs.
     */
    private boolean providerCloseEvaluationPending;
    private Runnable providerCloseCompletion;

    private ProviderExitGuardPresenter(
            Activity launchActivity,
            ProviderRewardLoadFacts loadFacts,
            OrderedHostEvents hostEvents
    ) {
        // A null activity yields a null context, which makes start dispose at once.
        this.context = launchActivity == null ? null : launchActivity.getApplicationContext();
        this.launchActivity = new WeakReference<>(launchActivity);
        this.loadFacts = loadFacts;
        this.hostEvents = hostEvents;
    }

    private void start() {
        // Missing inputs dispose quietly instead of throwing from prepare.
        if (context == null || loadFacts == null || hostEvents == null) {
            dispose();
            return;
        }
        runOnMain(() -> {
            // Core initialization and the runtime readiness check both have to pass before the
            // bundle is loaded.
            if (disposed || !WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context)) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (!runtime.isReady()) {
                failClosed("signed Core runtime is unavailable");
                return;
            }
            loadWasm(runtime);
        });
    }

    private void loadWasm(DirichletRuntime runtime) {
        runtime.loadModuleFromBundle(
                "core",
                "core/module.wasm",
                "core",
                new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        prepare(runtime, module);
                    }

                    @Override
                    public void onError(Exception error) {
                        failClosed("signed Core bundle could not be loaded");
                    }
                }
        );
    }

    /**
     * Picks a rejection reason; returning early means the work was queued on the runtime thread
     * and will report its own outcome.
     */
    private void prepare(DirichletRuntime runtime, WasmModule module) {
        final String rejection;
        if (disposed
                || !module.hasFunction(FN_LOAD)
                || !module.hasFunction(FN_EVENT)) {
            rejection = "provider exit-guard exports are unavailable";
        } else if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(module))) {
            rejection = "Core runtime queue is unavailable";
        } else {
            return;
        }
        failClosed(rejection);
    }

    /**
     * Runs on the runtime queue, not the main thread, so main-thread flags are only changed
     * through the post below.
     */
    private void prepareOnRuntime(WasmModule module) {
        try {
            WeakReference<WasmAdInstance> nextInstanceRef = WasmAdInstance.create(
                    module,
                    this::onCallback
            );
            WasmAdInstance instance = nextInstanceRef.get();
            if (instance == null || disposed) {
                if (instance != null) {
                    instance.dispose();
                }
                failClosed("Core exit-guard instance could not be created");
                return;
            }
            this.instanceRef = nextInstanceRef;
            // Checked again after storing the reference, because a dispose that ran between the
            // earlier check and the store saw no instance and could not release it.
            if (disposed) {
                instance.dispose();
                instanceRef = new WeakReference<>(null);
                return;
            }
            // Status 0 disposes quietly, 1 means Core accepted the config, and any other value
            // fails closed with the status in the reason.
            int status = module.callIntSync(
                    FN_LOAD,
                    instance.instanceId(),
                    loadMeta().toString()
            );
            if (status == 0) {
                dispose();
                return;
            }
            if (status != 1) {
                failClosed("Core rejected exit-guard config: " + status);
                return;
            }
            // coreReady and host start are main-thread state, so the ready signal is posted back
            // to the main looper.
            main.post(() -> {
                if (disposed) {
                    return;
                }
                coreReady = true;
                maybeStartHost();
            });
        } catch (Throwable error) {
            failClosed("Core exit-guard preparation failed");
        }
    }

    private JSONObject loadMeta() throws JSONException {
        return loadFacts.toJson();
    }

    /**
     * Does not check disposed itself; maybeStartHost is what ignores a shown signal after dispose.
     */
    public void onProviderShown() {
        runOnMain(() -> {
            providerShown = true;
            providerShownAtMs = SystemClock.elapsedRealtime();
            maybeStartHost();
        });
    }

    /**
     * Clicks before the host has started are dropped rather than queued.
     */
    public void onProviderClicked() {
        runOnMain(() -> {
            if (disposed || !hostStarted) {
                return;
            }
            sendEvent(EVENT_CLICKED);
        });
    }

    /**
     * The completion runs immediately unless a first evaluation can start. It runs later on
     * whichever comes first: Core's evaluated callback, the event call finishing, or dispose.
     */
    public void onProviderClosed(Runnable closeCompletion) {
        runOnMain(() -> {
            if (closeCompletion == null) {
                return;
            }
            // A second close while an evaluation is pending is released at once, so the provider
            // is never kept waiting twice.
            if (disposed || closeRequested || !coreReady || providerCloseEvaluationPending) {
                closeCompletion.run();
                return;
            }
            providerCloseEvaluationPending = true;
            providerCloseCompletion = closeCompletion;
            // With a null event, hostFact returns an empty object, so the payload carries only the
            // kind.
            JSONObject payload = hostFact(null);
            try {
                payload.put("kind", EVENT_PROVIDER_CLOSED);
            } catch (Exception ignored) {
                completeProviderCloseEvaluation();
                return;
            }
            sendEvent(payload, this::completeProviderCloseEvaluation);
        });
    }

    /**
     * Called from both the Core-ready and provider-shown paths; whichever happens second starts
     * the host, and hostStarted makes later calls no-ops.
     */
    private void maybeStartHost() {
        if (disposed || !coreReady || !providerShown || hostStarted) {
            return;
        }
        hostStarted = true;
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        // The owner is registered before the remote start so that bridge events for this session
        // can be routed back here.
        bridge.registerOwner(sessionId, this);
        if (!shownSent) {
            shownSent = true;
            JSONObject payload = new JSONObject();
            try {
                payload.put("kind", EVENT_SHOWN);
                // The shown time uses elapsedRealtime, a monotonic clock that keeps counting
                // during sleep.
                payload.put("monotonic_ms", Math.max(0L, providerShownAtMs));
            } catch (Exception ignored) {
                return;
            }
            sendEvent(payload, null);
        }
        // Both the local host and the remote bridge are started; selectHost later keeps the first
        // one that attaches.
        RewardCapsuleHost.getInstance().start(
                context,
                sessionId,
                launchActivity.get(),
                this
        );
        bridge.startRemote(context, sessionId);
    }

    /**
     * May be called off the main thread; the disposed check here only avoids posting, and the
     * queued delivery checks again.
     */
    private void onCallback(String callback, String json) {
        if (disposed) {
            return;
        }
        runOnMain(() -> callbackDelivery.enqueue(completion -> {
            if (disposed) {
                completion.run();
                return;
            }
            JSONObject data = json(json);
            if ("onRewardVerify".equals(callback)) {
                // The reward handler hands the completion to the host, which may run it on any
                // thread, so it is wrapped to release the queue on the main thread.
                handleRewardCallback(data, () -> runOnMain(completion));
                return;
            }
            // Every other callback is handled synchronously, and the finally block frees the queue
            // slot even if handling throws.
            try {
                handleCallback(callback, data);
            } finally {
                completion.run();
            }
        }));
    }

    /**
     * Queues the completion behind pending Core callbacks, so an event's follow-up never overtakes
     * earlier callbacks. After dispose it is skipped, but its slot is still released.
     */
    private void enqueueCompletion(Runnable completion) {
        if (completion == null) {
            return;
        }
        runOnMain(() -> callbackDelivery.enqueue(done -> {
            try {
                if (!disposed) {
                    completion.run();
                }
            } finally {
                done.run();
            }
        }));
    }

    private void handleCallback(String callback, JSONObject data) {
        if (disposed) {
            return;
        }
        if (CORE_MEDIATION_STATUS_CALLBACK.equals(callback)) {
            CoreMediationTelemetryBridge.report(data);
            return;
        }
        if ("onRewardFallbackCapsuleShow".equals(callback)
                || "onRewardFallbackCapsuleUpdate".equals(callback)
                || "onRewardFallbackCountdownComplete".equals(callback)) {
            render(data);
            return;
        }
        // Core's answer to the provider-close event; it releases the stored completion if the
        // event call has not already done so.
        if ("onRewardFallbackProviderCloseEvaluated".equals(callback)) {
            completeProviderCloseEvaluation();
            return;
        }
        // Only the first close is acted on. With no host selected, both hosts are closed;
        // otherwise only the local host or only the remote bridge, matching the selected pid.
        if ("onAdClose".equals(callback) && !closeRequested) {
            closeRequested = true;
            if (selectedHostPid <= 0
                    || selectedHostPid == android.os.Process.myPid()) {
                RewardCapsuleHost.getInstance().close(context, sessionId);
            }
            if (selectedHostPid <= 0
                    || selectedHostPid != android.os.Process.myPid()) {
                RewardCapsuleProcessBridge.getInstance().closeRemote(context, sessionId);
            }
        }
    }

    /**
     * Calls the host only when every field has the exact JSON type and both numbers fit in an int.
     * For example, amount 3000000000 is above Integer.MAX_VALUE, so the host is not called and the
     * completion runs at once.
     */
    private void handleRewardCallback(JSONObject data, Runnable completion) {
        try {
            Object successValue = data.opt("success");
            Object rewardValue = data.opt("amount");
            Object nameValue = data.opt("name");
            Object codeValue = data.opt("code");
            Object messageValue = data.opt("message");
            Object sourceValue = data.opt("reward_source");
            if (successValue instanceof Boolean
                    && rewardValue instanceof Number
                    && nameValue instanceof String
                    && codeValue instanceof Number
                    && messageValue instanceof String
                    && sourceValue instanceof String) {
                // longValue truncates fractions, so an amount of 2.5 arrives as 2.
                long rewardLong = ((Number) rewardValue).longValue();
                long codeLong = ((Number) codeValue).longValue();
                if (rewardLong >= Integer.MIN_VALUE
                        && rewardLong <= Integer.MAX_VALUE
                        && codeLong >= Integer.MIN_VALUE
                        && codeLong <= Integer.MAX_VALUE) {
                    hostEvents.onRewardVerified(
                            (Boolean) successValue,
                            (int) rewardLong,
                            (String) nameValue,
                            (int) codeLong,
                            (String) messageValue,
                            (String) sourceValue,
                            completion
                    );
                    return;
                }
            }
        } catch (Throwable ignored) {
            completion.run();
            return;
        }
        // Malformed or out-of-range reward data: release the delivery slot.
        completion.run();
    }

    /**
     * Same routing as close: no selection renders on both, otherwise only on the selected side.
     */
    private void render(JSONObject data) {
        if (selectedHostPid <= 0 || selectedHostPid == android.os.Process.myPid()) {
            RewardCapsuleHost.getInstance().render(context, sessionId, data);
        }
        if (selectedHostPid <= 0 || selectedHostPid != android.os.Process.myPid()) {
            RewardCapsuleProcessBridge.getInstance().renderRemote(context, sessionId, data);
        }
    }

    @Override
    public void onHostAttached(RewardCapsuleHost.HostEvent event) {
        // Only the first attaching process is selected; a later local attach after a remote
        // selection is ignored.
        if (!selectHost(android.os.Process.myPid())) {
            return;
        }
        JSONObject payload = hostFact(event);
        try {
            payload.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception ignored) {
            return;
        }
        sendEvent(payload, null);
    }

    @Override
    public void onRemoteHostAttached(RewardCapsuleProcessBridge.RemoteEvent event) {
        // A remote attach can win the selection, which also stops the local host inside
        // selectHost.
        if (event == null || !selectHost(event.remotePid)) {
            return;
        }
        JSONObject payload = remoteHostFact(event);
        try {
            payload.put("kind", EVENT_EXIT_GUARD_HOST_ATTACHED);
        } catch (Exception ignored) {
            return;
        }
        sendEvent(payload, null);
    }

    @Override
    public void onHostClick(RewardCapsuleHost.HostEvent ignoredEvent) {
        // Host clicks count only from the selected process, so a host that lost the selection
        // cannot report clicks.
        if (!isSelectedHost(android.os.Process.myPid())) {
            return;
        }
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    @Override
    public void onRemoteHostClick(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        sendEvent(EVENT_EXIT_GUARD_CLICKED);
    }

    /**
     * The local result is forwarded only when this process owns the selected host.
     */
    @Override
    public void onCloseResult(
            RewardCapsuleHost.HostEvent event,
            boolean closed,
            String reason
    ) {
        if (!isSelectedHost(android.os.Process.myPid())) {
            return;
        }
        sendCloseResult(hostFact(event), closed, reason);
    }

    @Override
    public void onRemoteCloseResult(
            RewardCapsuleProcessBridge.RemoteEvent event,
            boolean closed,
            String reason
    ) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        sendCloseResult(remoteHostFact(event), closed, reason);
    }

    /**
     * Pause and resume from the selected host are passed to the runtime for this instance, so
     * Core's timing follows the host's visibility.
     */
    @Override
    public void onHostResumed(RewardCapsuleHost.HostEvent event) {
        if (isSelectedHost(android.os.Process.myPid())) {
            WasmAdInstance instance = instance();
            if (instance != null) {
                DirichletRuntime.getInstance().triggerResume(instance.instanceId());
            }
        }
    }

    @Override
    public void onHostPaused(RewardCapsuleHost.HostEvent event) {
        if (isSelectedHost(android.os.Process.myPid())) {
            WasmAdInstance instance = instance();
            if (instance != null) {
                DirichletRuntime.getInstance().triggerPause(instance.instanceId());
            }
        }
    }

    @Override
    public void onRemoteHostResumed(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerResume(instance.instanceId());
        }
    }

    @Override
    public void onRemoteHostPaused(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (event == null || !isSelectedHost(event.remotePid)) {
            return;
        }
        WasmAdInstance instance = instance();
        if (instance != null) {
            DirichletRuntime.getInstance().triggerPause(instance.instanceId());
        }
    }

    /**
     * Safe to call from any thread; the work is moved to the main thread, and a second call does
     * nothing.
     */
    public void dispose() {
        runOnMain(this::disposeOnMain);
    }

    /**
     * The flag is set first so queued deliveries and in-flight callbacks see it. The pending close
     * completion is then released so the provider is not left waiting, and the Core instance is
     * disposed last.
     */
    private void disposeOnMain() {
        if (disposed) {
            return;
        }
        disposed = true;
        // Only waiting deliveries are dropped; the active one can still finish and free its slot.
        callbackDelivery.clearPending();
        completeProviderCloseEvaluation();
        RewardCapsuleHost.getInstance().stop(context, sessionId);
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.stopRemote(context, sessionId);
        bridge.unregisterOwner(sessionId);
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * After Core processes the result, a successful close is reported to the host; a refusal tears
     * the presenter down. If the presenter is disposed first, neither runs.
     */
    private void sendCloseResult(JSONObject payload, boolean closed, String reason) {
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("kind", EVENT_EXIT_GUARD_CLOSE_RESULT);
            // Core receives the close outcome as 1 or 0 in "argument".
            payload.put("argument", closed ? 1 : 0);
            payload.put("message", safe(reason));
        } catch (Exception ignored) {
            dispose();
            return;
        }
        sendEvent(payload, () -> {
            if (closed) {
                hostEvents.onExitGuardClosed();
            } else {
                dispose();
            }
        });
    }

    /**
     * Missing or negative pids are clamped to 0 and null names become empty strings, so Core
     * always sees the same keys when an event is present.
     */
    private static JSONObject hostFact(RewardCapsuleHost.HostEvent event) {
        JSONObject payload = new JSONObject();
        if (event == null) {
            return payload;
        }
        try {
            payload.put("remote_pid", Math.max(0, event.processId));
            payload.put("remote_process_name", safe(event.processName));
            payload.put("remote_activity_name", safe(event.activityName));
        } catch (Exception ignored) {
        }
        return payload;
    }

    private static JSONObject remoteHostFact(RewardCapsuleProcessBridge.RemoteEvent event) {
        JSONObject payload = new JSONObject();
        if (event == null) {
            return payload;
        }
        try {
            payload.put("remote_pid", Math.max(0, event.remotePid));
            payload.put("remote_process_name", safe(event.remoteProcessName));
            payload.put("remote_activity_name", safe(event.remoteActivityName));
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * The first positive pid wins and is announced to the bridge. Afterwards only that pid returns
     * true: with 1234 selected, an attach from 5678 returns false and is ignored.
     */
    private boolean selectHost(int hostPid) {
        if (disposed || hostPid <= 0) {
            return false;
        }
        if (selectedHostPid > 0) {
            return selectedHostPid == hostPid;
        }
        selectedHostPid = hostPid;
        RewardCapsuleProcessBridge.getInstance().selectHost(context, sessionId, hostPid);
        // When a remote process wins, the in-process host is stopped so only one capsule stays
        // active.
        if (hostPid != android.os.Process.myPid()) {
            RewardCapsuleHost.getInstance().stop(context, sessionId);
        }
        return true;
    }

    /**
     * A pid of zero or less never matches, even before any host is selected.
     */
    private boolean isSelectedHost(int hostPid) {
        return !disposed
                && hostPid > 0
                && selectedHostPid == hostPid;
    }

    private void sendEvent(int kind) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("kind", kind);
        } catch (Exception ignored) {
            return;
        }
        sendEvent(payload, null);
    }

    /**
     * The call is asynchronous, and its completion is queued whatever status Core returns. Without
     * a live instance the completion is still queued, so waiters are always released.
     */
    private void sendEvent(JSONObject event, Runnable completion) {
        WasmAdInstance instance = instance();
        if (instance == null) {
            enqueueCompletion(completion);
            return;
        }
        instance.module().callInt(
                FN_EVENT,
                ignored -> enqueueCompletion(completion),
                instance.instanceId(),
                event.toString()
        );
    }

    /**
     * A disposed instance counts as missing, so no events reach a torn-down Core.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        if (instance == null || instance.isDisposed()) {
            return null;
        }
        return instance;
    }

    /**
     * Every failure ends in dispose; the reason is not forwarded anywhere.
     */
    private void failClosed(String reason) {
        runOnMain(this::dispose);
    }

    /**
     * The flag makes this idempotent: Core's callback, the event completion and dispose may all
     * call it, and only the first runs the stored completion.
     */
    private void completeProviderCloseEvaluation() {
        if (!providerCloseEvaluationPending) {
            return;
        }
        providerCloseEvaluationPending = false;
        Runnable completion = providerCloseCompletion;
        providerCloseCompletion = null;
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Runs inline when already on the main thread, so ordering within one main-thread call stays
     * synchronous.
     */
    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    /**
     * Null or unparsable JSON becomes an empty object, so handlers see missing fields instead of
     * exceptions.
     */
    private static JSONObject json(String value) {
        try {
            return new JSONObject(value == null ? "{}" : value);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    // Runs deliveries one at a time; the next starts only after the current one signals completion.
    public static final class CallbackDeliveryQueue {
        /**
         * The implementation must call complete exactly once; the queue ignores extra calls, but
         * never calling it stalls the queue for good.
         */
        public interface Delivery {
            void deliver(Runnable complete);
        }

        /**
         * Not synchronized; the presenter only touches it on the main thread.
         */
        private final ArrayDeque<Delivery> pending = new ArrayDeque<>();
        private Delivery active;
        private boolean draining;

        public void enqueue(Delivery delivery) {
            pending.addLast(delivery);
            drain();
        }

        /**
         * Leaves the active delivery alone, so its completion can still free the queue.
         */
        public void clearPending() {
            pending.clear();
        }

        /**
         * The draining flag stops reentry: a complete called synchronously inside deliver only
         * clears active, and this loop then takes the next item, so no recursion builds up.
         */
        private void drain() {
            if (draining) {
                return;
            }
            draining = true;
            try {
                while (active == null && !pending.isEmpty()) {
                    active = pending.removeFirst();
                    Delivery current = active;
                    // A one-element array lets the lambda mark itself finished, so a repeated
                    // complete cannot clear a later delivery's slot.
                    boolean[] completed = new boolean[] {false};
                    Runnable complete = () -> {
                        if (completed[0]) {
                            return;
                        }
                        completed[0] = true;
                        active = null;
                        drain();
                    };
                    try {
                        current.deliver(complete);
                    } catch (RuntimeException | Error error) {
                        complete.run();
                        throw error;
                    }
                }
            } finally {
                draining = false;
            }
        }
    }
}
