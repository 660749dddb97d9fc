/*
 * Drives the initialization of ad network adapters for a list of bindings, following command
 * batches returned by a native registry session. `replace` and `cancel` can be called from any
 * thread: they clear the published snapshot under a lock, then post the real work to the runtime
 * queue. On that queue a `Run` holds the bindings, the constructed initializers and the published
 * initializers. Each initialize command builds an initializer by reflection on an IO executor, and
 * its callback posts the result back to the queue. There the result is applied to the session and
 * the batch it returns is consumed, until a terminal batch is resolved and reported once to
 * `Completion`. `readyAdapters` gives callers a sorted, immutable snapshot of the published
 * network ids without blocking.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 广告联盟适配器注册协调器。 */
final class AdapterRegistryCoordinator {
    /**
     * Codes passed to Completion when the IO executor refuses an init task, or when the runtime
     * queue refuses a replace.
     */
    private static final int INIT_EXECUTOR_REJECTED = -9505;
    private static final int RUNTIME_UNAVAILABLE = -9502;
    /**
     * Values written to the "stage" field of each observation submitted in observe.
     */
    private static final int OBSERVATION_INITIALIZE_START = 1;
    private static final int OBSERVATION_INITIALIZE_RESULT = 2;
    private static final int OBSERVATION_PUBLISH = 3;
    private static final int OBSERVATION_SKIP = 4;
    private final Context context;
    private final Completion completion;
    /**
     * Read without locking by readyAdapters(); cancel and replace set it to EMPTY on the caller's
     * thread, and queued code replaces it in publishReadyNetworkIds.
     */
    private volatile ReadyAdapters readyAdapters = ReadyAdapters.EMPTY;
    private final Object snapshotLock = new Object();
    /** Count of queued clears not yet run; guarded by snapshotLock. */
    private int pendingClears;
    /**
     * Touched only by tasks running on the runtime queue; each queued callback compares its Run
     * with this field, so results from a replaced or failed run are dropped.
     */
    private Run current;

    /**
     * Keeps the application context rather than the given one, so the coordinator does not hold on
     * to a shorter-lived context.
     */
    public AdapterRegistryCoordinator(Context context, Completion completion) {
        this.context = context.getApplicationContext();
        this.completion = completion;
    }

    /** 取消当前 run，释放已构造的初始化器，并使后续回调失效。 */
    public void cancel() {
        // The snapshot is emptied at once so callers see EMPTY right away; the raised counter
        // stops any publish already queued from restoring a snapshot before the queued close has
        // run.
        synchronized (snapshotLock) {
            pendingClears++;
            readyAdapters = ReadyAdapters.EMPTY;
        }
        // If the queue refuses the task, the counter is still lowered so later publishes are not
        // blocked forever; the current run is then left as it was.
        if (!post(() -> {
            closeCurrent();
            clearDone();
        })) {
            clearDone();
        }
    }

    /**
     * Balances the increment made in cancel or replace once their queued work, or its refusal, is
     * handled.
     */
    private void clearDone() {
        synchronized (snapshotLock) {
            pendingClears--;
        }
    }

    /** 无阻塞返回当前已完成初始化的注册表快照。 */
    public ReadyAdapters readyAdapters() {
        return readyAdapters;
    }

    /** 复制绑定列表，并在共享运行时队列上启动新 run。 */
    public void replace(long requestEpoch, List<Binding> bindings) {
        // Same clearing step as cancel, so the old run's snapshot disappears before the new run
        // starts.
        synchronized (snapshotLock) {
            pendingClears++;
            readyAdapters = ReadyAdapters.EMPTY;
        }
        // Copied on the caller's thread so later changes to the caller's list cannot reach the
        // queued run; a null list becomes an empty run.
        List<Binding> copiedBindings = bindings == null ? new ArrayList<>() : new ArrayList<>(bindings);
        // The counter is lowered before the new run starts, so the new run's publishes can update
        // the snapshot unless another clear is still queued.
        if (!post(() -> {
            clearDone();
            replaceOnQueue(requestEpoch, copiedBindings);
        })) {
            // When the queue refuses the task, failure is reported immediately on the caller's
            // thread.
            clearDone();
            completion.onComplete(
                    requestEpoch,
                    false,
                    RUNTIME_UNAVAILABLE,
                    "共享 Rust AdapterRegistry 不可用"
            );
        }
    }

    /** 刷新已发布初始化器中的发布者设置。 */
    public void updatePublisherSettings(JSONObject settings, String globalKey, String globalValue) {
        // A null settings object is ignored; the settings are turned into a string here, and the
        // queued task parses its own object from it.
        if (settings == null) {
            return;
        }
        String settingsJson = settings.toString();
        post(() -> updatePublisherSettingsOnQueue(settingsJson, globalKey, globalValue));
    }

    /**
     * The previous run is closed before the new bindings are checked, so it is gone even if the
     * new list is then rejected.
     */
    private void replaceOnQueue(long requestEpoch, List<Binding> bindings) {
        closeCurrent();
        // The LinkedHashMap is keyed by network value and keeps the caller's order, which becomes
        // the order of facts sent to the native begin.
        Map<Integer, Binding> indexedBindings = new LinkedHashMap<>();
        for (Binding binding : bindings) {
            // A null binding, a null type, a negative id or a duplicate id rejects the whole list
            // and creates no run; for example, two bindings with network value 3 make the second
            // put return the first, so the list is rejected.
            if (binding == null || binding.networkType == null
                    || binding.networkType.getValue() < 0
                    || indexedBindings.put(binding.networkType.getValue(), binding) != null) {
                completion.onComplete(
                        requestEpoch,
                        false,
                        -9501,
                        "共享 Rust AdapterRegistry 不可用"
                );
                return;
            }
        }
        // current is set before begin, so the identity check in begin passes.
        current = new Run(requestEpoch, indexedBindings);
        begin(current);
    }

    private void begin(Run run) {
        if (current != run) {
            return;
        }
        ArrayList<AdapterRegistryNativeBridge.Fact> facts = new ArrayList<>(run.bindings.size());
        for (Binding binding : run.bindings.values()) {
            facts.add(binding.fact);
        }
        try {
            // The session is stored on the run before the initial commands are consumed, because
            // later results and closing need it; a RegistryException fails the run with its
            // status.
            run.session = AdapterRegistryNativeBridge.begin(facts);
            consume(run, run.session.initialCommands);
        } catch (AdapterRegistryNativeBridge.RegistryException exception) {
            failClosed(run, exception.status);
        }
    }

    private void closeCurrent() {
        // current is cleared first, so any callback still queued for the closing run sees current
        // != run and does nothing.
        Run closing = current;
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (closing == null) {
            return;
        }
        if (closing.session != null) {
            try {
                for (AdapterRegistryNativeBridge.Command command : closing.session.close().commands) {
                    closing.instances.remove(command.networkId);
                }
            } catch (AdapterRegistryNativeBridge.RegistryException ignored) {
                // A failed session close must not block local cleanup.
            }
        }
        closing.published.clear();
        closing.instances.clear();
    }

    private void consume(Run run, AdapterRegistryNativeBridge.CommandBatch batch) {
        if (current != run) {
            return;
        }
        // Counts must agree with the bindings: the total settled count may not exceed the binding
        // count, and the batch is terminal exactly when every binding has settled. With 3
        // bindings, 2 ready plus 1 failed gives 3, so a non-terminal flag fails the run.
        int settledCount = batch.readyCount + batch.failedCount + batch.unavailableCount;
        if (settledCount > run.bindings.size()
                || batch.terminal != (settledCount == run.bindings.size())) {
            failClosed(run, -9504);
            return;
        }
        for (AdapterRegistryNativeBridge.Command command : batch.commands) {
            // A command naming a network id that is not in this run fails the run.
            Binding binding = run.bindings.get(command.networkId);
            if (binding == null) {
                failClosed(run, -9504);
                return;
            }
            if (command.command == 1) {
                // 初始化
                if (command.hasPartnerVersionAdvisory()) {
                    AdnVersionMismatchNotifier.notify(
                            context,
                            binding.networkType,
                            binding.fact.pinnedPartnerVersion,
                            binding.fact.actualPartnerVersion,
                            binding.showAdnVersionMismatchToast
                    );
                }
                // The lifecycle token is carried through the async init and handed back to
                // session.apply in postResult.
                initialize(run, binding, command.lifecycleToken);
            } else if (command.command == 2) {
                // 发布
                AdapterInitializer initializer = run.instances.get(command.networkId);
                if (initializer == null) {
                    failClosed(run, -9504);
                    return;
                }
                run.published.put(command.networkId, initializer);
                // The snapshot is rebuilt after every change to published.
                publishReadyNetworkIds(run);
                observe(run, binding, OBSERVATION_PUBLISH, command.reason, false, 0, "", 0L);
            } else if (command.command == 4) {
                // 跳过
                observe(run, binding, OBSERVATION_SKIP, command.reason, false, 0, "", 0L);
            } else if (command.command == 3 || command.command == 5) {
                // 撤销发布并释放实例
                run.published.remove(command.networkId);
                run.instances.remove(command.networkId);
                publishReadyNetworkIds(run);
            } else {
                failClosed(run, -9504);
                return;
            }
        }
        // terminalDelivered limits this path to a single terminal Completion per run, even if a
        // later batch is also terminal.
        if (batch.terminal && !run.terminalDelivered) {
            completeTerminal(run, batch);
        }
    }

    private void completeTerminal(
            Run run,
            AdapterRegistryNativeBridge.CommandBatch batch
    ) {
        // The three counts are turned into succeeded, code and message by the core bridge; missing
        // output fields default to false, -1 and "".
        MediationRuntimeCoreBridge.Result outcome = MediationRuntimeCoreBridge.resolveAdapterRegistryTerminal(
                batch.readyCount,
                batch.failedCount,
                batch.unavailableCount
        );
        if (!outcome.isSuccess()) {
            failClosed(run, outcome.status);
            return;
        }
        run.terminalDelivered = true;
        completion.onComplete(
                run.requestEpoch,
                outcome.output.optBoolean("succeeded", false),
                outcome.output.optInt("code", -1),
                outcome.output.optString("message", "")
        );
    }

    private void failClosed(Run run, int status) {
        // Only the current run can be failed; this also stops a second failure from aborting an
        // already cleared session or reporting twice.
        if (current != run) {
            return;
        }
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (run.session != null) {
            run.session.abort();
            run.session = null;
        }
        run.published.clear();
        run.instances.clear();
        completion.onComplete(
                run.requestEpoch,
                false,
                status,
                "共享 Rust AdapterRegistry 不可用"
        );
    }

    private void initialize(Run run, Binding binding, int lifecycleToken) {
        // The start observation is sent on the queue; construction and the adapter call then move
        // to the IO executor.
        observe(run, binding, OBSERVATION_INITIALIZE_START, 0, false, 0, "", 0L);
        boolean accepted = AsyncExecutor.tryExecuteIO(() -> {
            long initializeStartedAt = SystemClock.elapsedRealtime();
            try {
                // The holder class is loaded by name and built with its no-argument constructor;
                // any Throwable, such as a missing class, a missing constructor or a wrong type,
                // is reported and posted as a failure with code -1.
                Class<?> holderClass = Class.forName(binding.managerHolderClassName);
                Constructor<?> constructor = holderClass.getDeclaredConstructor();
                Object instance = constructor.newInstance();
                if (!(instance instanceof AdapterInitializer)) {
                    throw new IllegalStateException(
                            binding.managerHolderClassName + " does not implement AdapterInitializer"
                    );
                }
                AdapterInitializer initializer = (AdapterInitializer) instance;
                // The instance is recorded on the queue, and only if this run is still current.
                post(() -> {
                    if (current == run) {
                        run.instances.put(binding.networkType.getValue(), initializer);
                    }
                });
                // The callbacks may arrive on any thread; both post the result with the time
                // elapsed since the IO task started.
                initializer.initialize(context, binding.adapterConfig, new AdapterInitCallback() {
                    @Override
                    public void onSuccess() {
                        long elapsedMs = SystemClock.elapsedRealtime() - initializeStartedAt;
                        postResult(run, binding, lifecycleToken, true, 0, "", elapsedMs);
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        long elapsedMs = SystemClock.elapsedRealtime() - initializeStartedAt;
                        postResult(run, binding, lifecycleToken, false, errCode, errMsg, elapsedMs);
                    }
                });
            } catch (Throwable throwable) {
                reportReflectionFailure(binding, throwable);
                long elapsedMs = SystemClock.elapsedRealtime() - initializeStartedAt;
                postResult(
                        run,
                        binding,
                        lifecycleToken,
                        false,
                        -1,
                        throwable.toString(),
                        elapsedMs
                );
            }
        });
        // If the executor refuses the task, a failure is posted right away with an elapsed time of
        // 0.
        if (!accepted) {
            postResult(
                    run,
                    binding,
                    lifecycleToken,
                    false,
                    INIT_EXECUTOR_REJECTED,
                    "adapter init executor is saturated",
                    0L
            );
        }
    }

    private void postResult(
            Run run,
            Binding binding,
            int lifecycleToken,
            boolean succeeded,
            int code,
            String message,
            long elapsedMs
    ) {
        post(() -> {
            // Results for a run that was replaced, failed or closed are dropped.
            if (current != run || run.session == null) {
                return;
            }
            try {
                AdapterRegistryNativeBridge.CommandBatch batch =
                        run.session.apply(lifecycleToken, succeeded);
                // 成功必须对应发布命令，失败必须对应撤销命令
                if (batch.commands.size() != 1
                        || batch.commands.get(0).networkId
                        != binding.networkType.getValue()
                        || (
                                succeeded
                                        && (batch.commands.get(0).command != 2
                                                || batch.commands.get(0).reason != 0)
                        )
                        || (
                                !succeeded
                                        && (batch.commands.get(0).command != 3
                                                || batch.commands.get(0).reason != 10)
                        )) {
                    // The result must produce exactly one command for this binding's network, with
                    // the command and reason required by the outcome; any other shape fails the
                    // run.
                    failClosed(run, -9504);
                    return;
                }
                // The result observation is sent before consume, so it comes ahead of the publish
                // observation that consume emits.
                observe(
                        run,
                        binding,
                        OBSERVATION_INITIALIZE_RESULT,
                        batch.commands.get(0).reason,
                        succeeded,
                        code,
                        message == null ? "" : message,
                        elapsedMs
                );
                consume(run, batch);
            } catch (AdapterRegistryNativeBridge.RegistryException exception) {
                failClosed(run, exception.status);
            }
        });
    }

    private void observe(
            Run run,
            Binding binding,
            int stage,
            int reason,
            boolean succeeded,
            int code,
            String message,
            long elapsedMs
    ) {
        // Observations for stale runs or null bindings are dropped; the elapsed time below is
        // clamped to zero or more.
        if (current != run || binding == null) {
            return;
        }
        try {
            MediationControlBridge.submitAdapterRegistryObservation(new JSONObject()
                    .put("origin_id", run.requestEpoch)
                    .put("stage", stage)
                    .put("network_id", binding.networkType.getValue())
                    .put("reason", reason)
                    .put("succeeded", succeeded)
                    .put("code", code)
                    .put("message", message == null ? "" : message)
                    .put("elapsed_ms", Math.max(0L, elapsedMs)));
        } catch (Throwable ignored) {
            // 观察上报绝不能影响控制面状态推进。
        }
    }

    private void publishReadyNetworkIds(Run run) {
        if (current != run) {
            return;
        }
        // Ids are sorted ascending, so published keys {7, 2, 5} become [2, 5, 7].
        ArrayList<Integer> readyNetworkIds = new ArrayList<>(run.published.keySet());
        Collections.sort(readyNetworkIds);
        synchronized (snapshotLock) {
            // The snapshot is replaced only when no cancel or replace is still queued, so those
            // calls win over a publish that runs before them.
            if (pendingClears == 0) {
                readyAdapters = new ReadyAdapters(
                        run.requestEpoch,
                        Collections.unmodifiableList(readyNetworkIds)
                );
            }
        }
    }

    private boolean post(Runnable action) {
        // Returns false when the runtime queue refuses the action; callers use this to choose
        // their fallback.
        return DirichletRuntime.getInstance().runOnRuntimeQueue(action);
    }

    private void updatePublisherSettingsOnQueue(
            String settingsJson,
            String globalKey,
            String globalValue
    ) {
        // Does nothing unless a run is current and has published initializers.
        Run run = current;
        if (run == null || run.published.isEmpty()) {
            return;
        }
        JSONObject settings;
        try {
            // Settings that fail to parse are ignored without notice.
            settings = new JSONObject(settingsJson);
        } catch (Exception ignored) {
            return;
        }
        for (Map.Entry<Integer, AdapterInitializer> published
                : new ArrayList<>(run.published.entrySet())) {
            Binding binding = run.bindings.get(published.getKey());
            if (binding == null || published.getValue() == null) {
                continue;
            }
            try {
                // The binding's config is refreshed in place before it is passed to the
                // initializer.
                AdapterInitConfigFactory.refreshPublisherSettings(binding.adapterConfig, settings);
                published.getValue().updateGlobalSettings(binding.adapterConfig, globalKey, globalValue);
            } catch (Throwable throwable) {
            }
        }
    }

    public static final class ReadyAdapters {
        /**
         * EMPTY has epoch 0, which isEmpty treats as empty whatever the list holds.
         */
        static final ReadyAdapters EMPTY = new ReadyAdapters(0L, Collections.emptyList());

        final long registryEpoch;
        final List<Integer> networkIds;

        private ReadyAdapters(long registryEpoch, List<Integer> networkIds) {
            this.registryEpoch = registryEpoch;
            this.networkIds = networkIds;
        }

        public boolean isEmpty() {
            // A snapshot is empty when its epoch is 0 or less, or when it has no ids, so a run
            // started with requestEpoch 0 never reports ready adapters.
            return registryEpoch <= 0L || networkIds.isEmpty();
        }
    }

    /**
     * Describes one network: its config, which is refreshed in place by settings updates, the
     * class to build, the fact sent to the native session, and whether to show a version-mismatch
     * notice.
     */
    public static final class Binding {
        final AdNetworkType networkType;
        final AdapterInitConfig adapterConfig;
        final String managerHolderClassName;
        final AdapterRegistryNativeBridge.Fact fact;
        final boolean showAdnVersionMismatchToast;

        public Binding(
                AdNetworkType networkType,
                AdapterInitConfig adapterConfig,
                String managerHolderClassName,
                AdapterRegistryNativeBridge.Fact fact,
                boolean showAdnVersionMismatchToast
        ) {
            this.networkType = networkType;
            this.adapterConfig = adapterConfig;
            this.managerHolderClassName = managerHolderClassName;
            this.fact = fact;
            this.showAdnVersionMismatchToast = showAdnVersionMismatchToast;
        }
    }

    /**
     * Sends the network type, media id and message to telemetry; String.valueOf turns a null
     * message into "null".
     */
    private static void reportReflectionFailure(Binding binding, Throwable throwable) {
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("ad_network_type", binding.networkType.getValue());
        extras.put("ad_network_media_id", binding.adapterConfig.getMediaId());
        extras.put("error_code", 3001);
        extras.put("error_msg", String.valueOf(throwable.getMessage()));
        MediationTelemetryHost.report(
                63,
                extras
        );
    }

    /**
     * Per-run state, changed only on the queue: instances holds the constructed initializers, and
     * published holds those the session has asked to publish.
     */
    public static final class Run {
        final long requestEpoch;
        final Map<Integer, Binding> bindings;
        final Map<Integer, AdapterInitializer> instances = new LinkedHashMap<>();
        final Map<Integer, AdapterInitializer> published = new LinkedHashMap<>();
        /**
         * Set in begin and set back to null in failClosed; postResult checks it before applying a
         * result.
         */
        AdapterRegistryNativeBridge.Session session;
        boolean terminalDelivered;

        public Run(long requestEpoch, Map<Integer, Binding> bindings) {
            this.requestEpoch = requestEpoch;
            this.bindings = bindings;
        }
    }

    /**
     * May be called on the caller's thread, when replace cannot be posted, or on the runtime
     * queue.
     */
    public interface Completion {
        void onComplete(long requestEpoch, boolean succeeded, int code, String message);
    }
}
