/*
 * Connects Android ad-mediation calls to an auction module running in a wasm runtime.
 * initializeOrigin and prepareLoad gather platform facts as JSON and make sure the core is
 * initialized. Each then stores a Pending entry under a positive token, guarded by a 45-second
 * watchdog, loads the auction module and calls its export on the runtime queue. The core answers
 * later through handleCoreCallback, and whichever path removes the token's entry first delivers
 * the outcome to the caller's Callback. Report submissions call a separate export synchronously on
 * the runtime queue, and report callbacks only apply platform effects. The static PENDING map, the
 * token counter and the watchdog executor are shared by all requests.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediationControlBridge {
    /**
     * Export names must match functions the core module exposes. The callback names are registered
     * with the runtime, which passes them back to handleCoreCallback as the dispatch key.
     */
    private static final String EXPORT_INITIALIZE_ORIGIN = "mediation_runtime_initialize_origin_v1";
    private static final String EXPORT_PREPARE_LOAD = "mediation_runtime_prepare_load_v1";
    private static final String EXPORT_REPORT = "mediation_control_report_v1";
    private static final String CALLBACK_CONTROL = "onMediationRuntimeResult";
    private static final String CALLBACK_REPORT = "onMediationReport";
    /**
     * Report operation codes are passed as the first argument of the report export, and
     * submitReport accepts only these four.
     */
    static final int OP_FILL_REQUEST = 5;
    static final int OP_CANDIDATE_FACT = 6;
    static final int OP_REWARD_VERIFY_REQUEST = 9;
    private static final int REPORT_OP_ADAPTER_REGISTRY_OBSERVATION = 10;
    /**
     * Local error codes are negative. The core's prepare and initialize exports signal acceptance
     * with a positive result, so any result of zero or below is forwarded as a rejection code.
     */
    private static final int ERR_INVALID_INPUT = -9661;
    private static final int ERR_RUNTIME_UNAVAILABLE = -9662;
    private static final int ERR_EXPORT_MISSING = -9663;
    private static final int ERR_QUEUE_UNAVAILABLE = -9664;
    private static final int ERR_INVALID_COMMAND = -9665;
    /**
     * Bounds for the bundled prefetch config: at most 1024 space IDs are kept, and an asset larger
     * than 256 KiB yields no IDs at all.
     */
    private static final int MAX_PREFETCH_SPACE_IDS = 1024;
    private static final int MAX_PREFETCH_ASSET_BYTES = 256 * 1024;
    private static final String PREFETCH_CONFIG_ASSET = "dirichlet_ad_sdk_config.json";
    /**
     * Time a control request may wait for its core callback before the watchdog fails it with
     * core_callback_timeout.
     */
    private static final long CONTROL_CALLBACK_TIMEOUT_MS = 45_000L;
    /**
     * Source of request tokens; nextRequestToken only hands out values above zero, so zero can
     * serve as a "no token" marker.
     */
    private static final AtomicInteger NEXT_REQUEST_TOKEN = new AtomicInteger(1);
    /**
     * Requests still awaiting an answer, keyed by token. The watchdog, the core callback and the
     * failure paths all remove entries here, and only the remover receives the callback.
     */
    private static final Map<Integer, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * A single daemon thread runs all timeouts, so a pending watchdog never keeps the process
     * alive.
     */
    private static final java.util.concurrent.ScheduledThreadPoolExecutor CONTROL_WATCHDOG =
            new java.util.concurrent.ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "TapAd-MediationControlWatchdog");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Cancelled timeouts leave the executor queue at once instead of lingering for the full 45
        // seconds after every answered request.
        CONTROL_WATCHDOG.setRemoveOnCancelPolicy(true);
    }
    /**
     * One shared handler instance is registered under both callback names; handleCoreCallback
     * tells them apart by the name it receives.
     */
    private static final DirichletRuntime.NativeCallback CONTROL_CALLBACK = MediationControlBridge::handleCoreCallback;

    private MediationControlBridge() {
    }

    /**
     * The operation decides which fields a "ready" control command must carry before onReady is
     * called.
     */
    public enum Operation {
        ORIGIN,
        LOAD
    }

    /**
     * Bookkeeping for one in-flight control request: the caller's callback and the watchdog that
     * will time it out.
     */
    public static final class Pending {
        final Operation operation;
        final Callback callback;
        /**
         * Volatile because the watchdog is assigned after the entry is already visible in PENDING
         * and may be read by another thread in cancelWatchdog.
         */
        volatile java.util.concurrent.ScheduledFuture<?> watchdog;

        public Pending(Operation operation, Callback callback) {
            this.operation = operation;
            this.callback = callback;
        }

        /**
         * Passing false lets an already-running timeout task finish. If the watchdog has not been
         * assigned yet this does nothing, and putPending covers that window.
         */
        public void cancelWatchdog() {
            java.util.concurrent.Future<?> current = watchdog;
            if (current != null) {
                current.cancel(false);
            }
        }
    }

    /**
     * Receives the outcome of initializeOrigin or prepareLoad, normally once per request, on
     * whatever thread removed the pending entry.
     */
    public interface Callback {
        void onReady(JSONObject commands);

        void onError(int code, String reason, Throwable throwable);

        /**
         * handleCoreCallback uses this overload for failures reported by the core, so implementers
         * can inspect the command. By default the command is dropped.
         */
        default void onError(JSONObject command, int code, String reason, Throwable throwable) {
            onError(code, reason, throwable);
        }
    }

    /**
     * Starts origin setup for a media configuration. Failures before the pending entry exists call
     * the callback directly; later ones go through the token.
     */
    public static void initializeOrigin(Context context, long originId, DirichletAdConfig config,
                                        Callback callback) {
        // With a null callback, fail does nothing, so invalid input without a callback is silently
        // ignored.
        if (context == null || originId <= 0L || config == null || callback == null) {
            fail(callback, ERR_INVALID_INPUT, "invalid_input", null);
            return;
        }
        final Context appContext = context.getApplicationContext();
        // Uses the application context when one exists so no shorter-lived context is held by the
        // collectors; otherwise it falls back to the given context.
        final Context platformContext = appContext == null ? context : appContext;
        final JSONObject platformFacts;
        final String protocolContext;
        try {
            // Privacy policy and controller binding run before any fact collection. An exception
            // from any step in this block is reported as platform_facts.
            AndroidPrivacyPolicy.applyMediationCollectionPolicy(null);
            AdapterInitConfigFactory.bindPrivacyController(config.mCustomController);
            platformFacts = collectOriginFacts(platformContext, config.mMediaId);
            protocolContext = collectInitialProtocolContext(platformContext, config);
            // Turns an empty protocol context into an exception so it takes the same
            // platform_facts failure path.
            if (protocolContext.isEmpty()) {
                throw new IllegalStateException("missing protocol context");
            }
        } catch (Throwable throwable) {
            fail(callback, ERR_INVALID_INPUT, "platform_facts", throwable);
            return;
        }
        // Nothing is registered or queued if the core cannot be initialized.
        if (!WasmRuntimeController.getInstance().ensureAdCoreInitialized(platformContext)) {
            fail(callback, ERR_RUNTIME_UNAVAILABLE, "runtime_unavailable", null);
            return;
        }
        final DirichletRuntime runtime = DirichletRuntime.getInstance();
        final int requestToken = nextRequestToken();
        // putPending returns false only when the watchdog could not be scheduled, and in that case
        // it has already failed the callback.
        if (!putPending(requestToken, Operation.ORIGIN, callback)) {
            return;
        }
        // Both callback names are bound before the module load starts, so a core answer can be
        // dispatched as soon as the export is called.
        runtime.registerControlCallback(CALLBACK_CONTROL, CONTROL_CALLBACK);
        runtime.registerControlCallback(CALLBACK_REPORT, CONTROL_CALLBACK);
        WasmCoreModuleLoader.loadAuction(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                // The export call must run on the runtime queue. A rejected task fails the request
                // now instead of waiting 45 seconds for the watchdog.
                boolean accepted = runtime.runOnRuntimeQueue(() ->
                        startOriginInitialization(module, originId, config, protocolContext,
                                platformFacts, requestToken));
                if (!accepted) {
                    failPending(requestToken, ERR_QUEUE_UNAVAILABLE, "runtime_queue_unavailable", null);
                }
            }

            @Override
            public void onError(Exception exception) {
                failPending(requestToken, ERR_RUNTIME_UNAVAILABLE, "module_load", exception);
            }
        });
    }

    /**
     * Returns the space IDs listed for mediaId in the prefetch config, de-duplicated in first-seen
     * order. For example, {"media_config":[{"media_id":"42","space_id_list":[7,"7",-1,"x",8]}]}
     * with mediaId 42 gives [7,8]. Invalid JSON throws JSONException.
     */
    public static JSONArray parsePreloadSpaceIds(String config, long mediaId) throws org.json.JSONException {
        JSONArray spaceIds = new JSONArray();
        if (config == null || config.isEmpty() || mediaId <= 0L) {
            return spaceIds;
        }
        JSONObject root = new JSONObject(config);
        JSONArray mediaConfigs = root.optJSONArray("media_config");
        if (mediaConfigs == null) {
            return spaceIds;
        }
        // media_id is compared as text, so both 42 and "42" match.
        String targetMediaId = String.valueOf(mediaId);
        for (int index = 0; index < mediaConfigs.length(); index++) {
            JSONObject mediaConfig = mediaConfigs.optJSONObject(index);
            if (mediaConfig == null
                    || !targetMediaId.equals(String.valueOf(mediaConfig.opt("media_id")))) {
                continue;
            }
            // Only the first matching entry is used. If it has no list, the result is empty even
            // when a later entry matches.
            JSONArray configured = mediaConfig.optJSONArray("space_id_list");
            if (configured == null) {
                return spaceIds;
            }
            // Keep each positive ID once, up to MAX_PREFETCH_SPACE_IDS entries.
            LinkedHashSet<Long> uniqueSpaceIds = new LinkedHashSet<>();
            for (int spaceIndex = 0;
                 spaceIndex < configured.length()
                         && uniqueSpaceIds.size() < MAX_PREFETCH_SPACE_IDS;
                 spaceIndex++) {
                // String.valueOf lets numbers and numeric strings parse alike. A value such as 7.0
                // becomes "7.0", fails Long.parseLong and is skipped.
                Object raw = configured.opt(spaceIndex);
                if (raw == null || raw == JSONObject.NULL) {
                    continue;
                }
                try {
                    long spaceId = Long.parseLong(String.valueOf(raw));
                    if (spaceId > 0) {
                        uniqueSpaceIds.add(spaceId);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            for (Long spaceId : uniqueSpaceIds) {
                spaceIds.put(spaceId.longValue());
            }
            return spaceIds;
        }
        return spaceIds;
    }

    /**
     * Asks the core to plan a load for one ad request, using the same token, watchdog and queue
     * pipeline as initializeOrigin. The request is tagged LOAD, so a ready answer must carry load
     * routes.
     */
    public static void prepareLoad(Context context, DirichletAdRequest request, AdType format,
                                   long adapterRegistryEpoch,
                                   List<Integer> readyNetworks, Callback callback) {
        if (context == null || request == null || request.spaceId <= 0L || format == null
                || adapterRegistryEpoch <= 0L || callback == null) {
            fail(callback, ERR_INVALID_INPUT, "invalid_input", null);
            return;
        }
        final Context appContext = context.getApplicationContext();
        final Context platformContext = appContext == null ? context : appContext;
        final JSONObject facts;
        try {
            // Null strings become "" through safe. An exception from the publisher snapshot or the
            // identifier collection fails the request as platform_facts.
            facts = new JSONObject()
                    .put("space_id", request.spaceId)
                    .put("mina_id", request.minaId)
                    .put("ad_format", format.name())
                    .put("adapter_registry_epoch", adapterRegistryEpoch)
                    .put("request_facts", new JSONObject()
                            .put("query", safe(request.query))
                            .put("reward_user_id", safe(request.userId))
                            .put("reward_extra", safe(request.extra1))
                            .put("reward_name", safe(request.rewardName))
                            .put("reward_amount", request.rewardAmount)
                            .put("accepted_width", request.expressViewAcceptedWidth)
                            .put("accepted_height", request.expressViewAcceptedHeight))
                    .put("ready_networks", readyNetworks(readyNetworks))
                    .put("publisher_settings", PublisherSettingsBridge.snapshot())
                    .put("android_identifiers", AndroidEnvironmentHost.collectAdRequestIdentifiers(platformContext))
                    .put("event_time_ms", System.currentTimeMillis());
        } catch (Throwable throwable) {
            fail(callback, ERR_INVALID_INPUT, "platform_facts", throwable);
            return;
        }
        if (!WasmRuntimeController.getInstance().ensureAdCoreInitialized(platformContext)) {
            fail(callback, ERR_RUNTIME_UNAVAILABLE, "runtime_unavailable", null);
            return;
        }
        final DirichletRuntime runtime = DirichletRuntime.getInstance();
        final int requestToken = nextRequestToken();
        if (!putPending(requestToken, Operation.LOAD, callback)) {
            return;
        }
        // Only the control callback is bound here. The report callback is bound by
        // initializeOrigin and again before each report call.
        runtime.registerControlCallback(CALLBACK_CONTROL, CONTROL_CALLBACK);
        WasmCoreModuleLoader.loadAuction(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                boolean accepted = runtime.runOnRuntimeQueue(() ->
                        startLoadPreparation(module, facts, requestToken));
                if (!accepted) {
                    failPending(requestToken, ERR_QUEUE_UNAVAILABLE, "runtime_queue_unavailable", null);
                }
            }

            @Override
            public void onError(Exception exception) {
                failPending(requestToken, ERR_RUNTIME_UNAVAILABLE, "module_load", exception);
            }
        });
    }

    /**
     * Sends the fill summary for requestId and then releases its load plan. The release sits in
     * finally, so it also happens when building or sending the report fails.
     */
    public static void submitFillSummaryAndRelease(String requestId) {
        if (requestId == null || requestId.isEmpty()) {
            return;
        }
        final DirichletRuntime runtime = DirichletRuntime.getInstance();
        Runnable releaseRunnable = () -> {
            try {
                submitReport(OP_FILL_REQUEST, new JSONObject().put("request_id", requestId));
            } catch (Throwable ignored) {
            } finally {
                MediationRuntimeCoreBridge.releaseLoadPlan(requestId);
            }
        };
        // Already on the runtime queue, the work runs inline so it completes before this method
        // returns.
        if (runtime.isOnRuntimeQueue()) {
            releaseRunnable.run();
            return;
        }
        boolean accepted = runtime.runOnRuntimeQueue(releaseRunnable);
        // If the queue refuses the task, the plan is still released here, but no report is sent.
        if (!accepted) {
            MediationRuntimeCoreBridge.releaseLoadPlan(requestId);
        }
    }

    /**
     * Queues a reward-verification report. A null trackId is sent as "", and all failures are
     * swallowed.
     */
    public static void submitRewardVerification(String trackId) {
        try {
            submitReportAsync(OP_REWARD_VERIFY_REQUEST,
                    new JSONObject().put("track_id", trackId == null ? "" : trackId));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Non-positive fact codes are dropped. A null field map is sent as an empty "fields" object.
     */
    public static void submitCandidateFact(int factCode, Map<String, Object> fields) {
        if (factCode <= 0) {
            return;
        }
        try {
            submitReportAsync(OP_CANDIDATE_FACT, new JSONObject()
                    .put("fact_code", factCode)
                    .put("event_time_ms", System.currentTimeMillis())
                    .put("fields", new JSONObject(
                            fields == null ? Collections.<String, Object>emptyMap() : fields)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The observation is copied by re-parsing its text, so adding event_time_ms does not change
     * the caller's object.
     */
    public static void submitAdapterRegistryObservation(JSONObject observation) {
        if (observation == null) {
            return;
        }
        try {
            submitReportAsync(REPORT_OP_ADAPTER_REGISTRY_OBSERVATION,
                    new JSONObject(observation.toString())
                            .put("event_time_ms", System.currentTimeMillis()));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls the core report export synchronously and returns its integer result or a negative
     * local error. Every exception becomes ERR_RUNTIME_UNAVAILABLE, so callers can ignore the
     * outcome.
     */
    private static int submitReport(int operationCode, JSONObject payload) {
        if (payload == null
                || (operationCode != OP_FILL_REQUEST && operationCode != OP_CANDIDATE_FACT
                && operationCode != OP_REWARD_VERIFY_REQUEST
                && operationCode != REPORT_OP_ADAPTER_REGISTRY_OBSERVATION)) {
            return ERR_INVALID_INPUT;
        }
        // The report export is not called until AppContextHolder holds an application context.
        if (AppContextHolder.appContext == null) {
            return ERR_RUNTIME_UNAVAILABLE;
        }
        try {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            // Reports go to the module registered as "core". If it is missing or unloaded, nothing
            // is sent and nothing is queued for later.
            WasmModule core = runtime.getModule("core");
            if (core == null || core.isUnloaded()) {
                return ERR_RUNTIME_UNAVAILABLE;
            }
            if (!core.hasFunction(EXPORT_REPORT)) {
                return ERR_EXPORT_MISSING;
            }
            // The report callback is bound before every call, so report effects are dispatched
            // even when initializeOrigin never ran.
            runtime.registerControlCallback(CALLBACK_REPORT, CONTROL_CALLBACK);
            return core.callIntSync(EXPORT_REPORT, operationCode, payload.toString());
        } catch (Throwable ignored) {
            return ERR_RUNTIME_UNAVAILABLE;
        }
    }

    /**
     * Fire-and-forget form of submitReport. The result and any queue rejection are discarded.
     */
    private static void submitReportAsync(int operationCode, JSONObject payload) {
        if (payload == null) {
            return;
        }
        final JSONObject safePayload;
        try {
            // The payload is copied on the caller's thread, so later changes by the caller cannot
            // reach the queued task.
            safePayload = new JSONObject(payload.toString());
        } catch (Throwable ignored) {
            return;
        }
        final DirichletRuntime runtime = DirichletRuntime.getInstance();
        Runnable reportRunnable = () -> submitReport(operationCode, safePayload);
        if (runtime.isOnRuntimeQueue()) {
            reportRunnable.run();
            return;
        }
        runtime.runOnRuntimeQueue(reportRunnable);
    }

    /**
     * Runs on the runtime queue after the module loads. A positive result only means the core
     * accepted the work; the real answer arrives later through handleCoreCallback with the same
     * token.
     */
    private static void startLoadPreparation(WasmModule module, JSONObject facts, int requestToken) {
        // Skips the work when the request already timed out or failed while the module was
        // loading.
        if (!PENDING.containsKey(requestToken)) {
            return;
        }
        if (module == null || !module.hasFunction(EXPORT_PREPARE_LOAD)) {
            failPending(requestToken, ERR_EXPORT_MISSING, "missing_export", null);
            return;
        }
        try {
            int result = module.callIntSync(EXPORT_PREPARE_LOAD, facts.toString(), requestToken);
            // A zero or negative result is passed on as the error code with reason core_rejected,
            // and the pending entry is removed.
            if (result <= 0) {
                failPending(requestToken, result, "core_rejected", null);
            }
        } catch (Throwable throwable) {
            failPending(requestToken, ERR_RUNTIME_UNAVAILABLE, "core_invoke", throwable);
        }
    }

    /**
     * Same flow as startLoadPreparation. The core receives the origin ID, media ID, media key,
     * protocol context text, facts text and token.
     */
    private static void startOriginInitialization(WasmModule module, long originId,
                                                  DirichletAdConfig config, String initialContext,
                                                  JSONObject platformFacts, int requestToken) {
        if (!PENDING.containsKey(requestToken)) {
            return;
        }
        if (module == null || !module.hasFunction(EXPORT_INITIALIZE_ORIGIN)) {
            failPending(requestToken, ERR_EXPORT_MISSING, "missing_export", null);
            return;
        }
        try {
            int result = module.callIntSync(EXPORT_INITIALIZE_ORIGIN, originId, config.mMediaId,
                    safe(config.mMediaKey), initialContext, platformFacts.toString(), requestToken);
            if (result <= 0) {
                failPending(requestToken, result, "core_rejected", null);
            }
        } catch (Throwable throwable) {
            failPending(requestToken, ERR_RUNTIME_UNAVAILABLE, "core_invoke", throwable);
        }
    }

    /**
     * Returns the next positive token. After Integer.MAX_VALUE is handed out, the counter holds
     * MIN_VALUE. The next call reads that negative value, and compareAndSet(MIN_VALUE + 1, 1)
     * resets the counter so the loop returns 1. If another thread moved the counter in between,
     * the CAS fails and the loop simply tries again.
     */
    private static int nextRequestToken() {
        while (true) {
            int current = NEXT_REQUEST_TOKEN.getAndIncrement();
            if (current > 0) {
                return current;
            }
            NEXT_REQUEST_TOKEN.compareAndSet(current + 1, 1);
        }
    }

    /**
     * The entry is stored before the watchdog is scheduled, so the timeout can always find it. If
     * the entry was removed while scheduling, cancelWatchdog saw a null future, so the new
     * watchdog is cancelled here.
     */
    private static boolean putPending(int requestToken, Operation operation, Callback callback) {
        Pending pending = new Pending(operation, callback);
        PENDING.put(requestToken, pending);
        try {
            pending.watchdog = CONTROL_WATCHDOG.schedule(
                    () -> failPending(requestToken, ERR_RUNTIME_UNAVAILABLE,
                            "core_callback_timeout", null),
                    CONTROL_CALLBACK_TIMEOUT_MS,
                    java.util.concurrent.TimeUnit.MILLISECONDS);
            if (PENDING.get(requestToken) != pending) {
                pending.watchdog.cancel(false);
            }
            return true;
        } catch (Throwable throwable) {
            failPending(requestToken, ERR_QUEUE_UNAVAILABLE, "control_watchdog_unavailable",
                    throwable);
            return false;
        }
    }

    /**
     * Dispatches runtime callbacks by name. Report callbacks only apply effects. A control command
     * must carry a positive request_token, schema_version 1 and owner "shared_rust", or it goes to
     * rejectInvalidControlCommand.
     */
    private static void handleCoreCallback(String callbackName, String payloadJson) {
        if (CALLBACK_REPORT.equals(callbackName)) {
            applyReportEffects(payloadJson);
            return;
        }
        if (!CALLBACK_CONTROL.equals(callbackName)) {
            return;
        }
        JSONObject payload = null;
        int requestToken = 0;
        try {
            // A null payload is parsed as "", which throws, so it is rejected with no token and no
            // payload.
            payload = new JSONObject(payloadJson == null ? "" : payloadJson);
            requestToken = payload.getInt("request_token");
            if (requestToken <= 0 || payload.getInt("schema_version") != 1
                    || !"shared_rust".equals(payload.getString("owner"))) {
                throw new IllegalArgumentException("unsupported control command");
            }
        } catch (Throwable throwable) {
            rejectInvalidControlCommand(payload, requestToken, throwable);
            return;
        }
        // Late or duplicate answers for a token that already timed out or completed find no entry
        // and are ignored.
        Pending pending = removePending(requestToken);
        if (pending == null) {
            return;
        }
        Callback callback = pending.callback;
        try {
            // Effects are applied before the outcome is checked, so they take effect even when the
            // command is then treated as a failure.
            MediationPlatformEffects.apply(AppContextHolder.appContext, payload.optJSONObject("effects"));
            if ("ready".equals(payload.optString("outcome"))) {
                // A ready ORIGIN answer needs an adapter_commands array. A ready LOAD answer needs
                // a non-empty request_id, a load object and a routes array.
                if (pending.operation == Operation.ORIGIN) {
                    if (payload.optJSONArray("adapter_commands") == null) {
                        throw new IllegalArgumentException("missing adapter commands");
                    }
                } else if (payload.optString("request_id", "").isEmpty()
                        || payload.optJSONObject("load") == null
                        || payload.optJSONArray("routes") == null) {
                    throw new IllegalArgumentException("missing load commands");
                }
                callback.onReady(payload);
            } else {
                // For a non-ready outcome, the core's code and reason are forwarded, defaulting to
                // ERR_INVALID_COMMAND and core_failure.
                callback.onError(payload, payload.optInt("code", ERR_INVALID_COMMAND),
                        payload.optString("reason", "core_failure"), null);
            }
        } catch (Throwable throwable) {
            // Exceptions thrown by the effects, the checks or the callback's own onReady end up
            // here. A callback whose onReady throws therefore also receives onError.
            callback.onError(ERR_INVALID_COMMAND, "invalid_control_command", throwable);
        }
    }

    /**
     * Calling this again for the same token finds no entry and notifies nobody, so every failure
     * path can call it freely.
     */
    private static void failPending(int requestToken, int code, String reason, Throwable throwable) {
        Pending pending = removePending(requestToken);
        fail(pending == null ? null : pending.callback, code, reason, throwable);
    }

    /**
     * Fails the request an invalid control command belongs to, or every pending request when no
     * token can be found.
     */
    private static void rejectInvalidControlCommand(JSONObject payload, int requestToken,
                                                     Throwable throwable) {
        // If parsing stopped before a positive token was read, request_token is read again with
        // optInt, which yields 0 instead of throwing.
        if (requestToken <= 0 && payload != null) {
            requestToken = payload.optInt("request_token", 0);
        }
        if (requestToken > 0) {
            failPending(requestToken, ERR_INVALID_COMMAND, "invalid_control_command", throwable);
            return;
        }
        // Without a token the command cannot be matched to a request, so every
        // pending control request is failed.
        for (int pendingToken : new ArrayList<>(PENDING.keySet())) {
            Pending pending = removePending(pendingToken);
            if (pending != null) {
                try {
                    fail(pending.callback, ERR_INVALID_COMMAND, "invalid_control_command",
                            throwable);
                } catch (Throwable ignored) {
                    // A misbehaving callback must not prevent remaining cleanup.
                }
            }
        }
    }

    /**
     * ConcurrentHashMap.remove returns the entry to exactly one caller, which decides whether the
     * callback, the watchdog or a failure path gets to report. The winner also cancels the
     * watchdog.
     */
    private static Pending removePending(int requestToken) {
        Pending pending = PENDING.remove(requestToken);
        if (pending != null) {
            pending.cancelWatchdog();
        }
        return pending;
    }

    /**
     * Applies effects from a report callback. It requires schema_version 1, owner "shared_rust"
     * and kind "report_effects", and it touches no pending entry.
     */
    private static void applyReportEffects(String payloadJson) {
        try {
            JSONObject payload = new JSONObject(payloadJson == null ? "" : payloadJson);
            if (payload.optInt("schema_version", 0) != 1
                    || !"shared_rust".equals(payload.optString("owner"))
                    || !"report_effects".equals(payload.optString("kind"))) {
                return;
            }
            MediationPlatformEffects.apply(AppContextHolder.appContext, payload.optJSONObject("effects"));
        } catch (Throwable ignored) {
            // Report effects are best-effort.
        }
    }

    /**
     * Keeps network IDs 1 through 5 once each, in the order given. For example, [3,1,3,0,6,null,2]
     * becomes [3,1,2], and a null list gives an empty array.
     */
    private static JSONArray readyNetworks(List<Integer> readyNetworks) {
        JSONArray readyArray = new JSONArray();
        boolean[] seenNetworks = new boolean[6];
        if (readyNetworks == null) {
            return readyArray;
        }
        for (Integer readyNetwork : readyNetworks) {
            if (readyNetwork == null || readyNetwork <= 0 || readyNetwork >= seenNetworks.length
                    || seenNetworks[readyNetwork]) {
                continue;
            }
            seenNetworks[readyNetwork] = true;
            readyArray.put(readyNetwork.intValue());
        }
        return readyArray;
    }

    /**
     * Builds the platform facts for origin initialization: SDK versions, per-network capabilities
     * and the prefetch space IDs for mediaId.
     */
    private static JSONObject collectOriginFacts(Context context, long mediaId) throws org.json.JSONException {
        Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities =
                AdNetworkCapabilityDetector.detectAll();
        JSONObject sdkInfo = collectSdkInfo(capabilities);
        List<AdNetworkCapabilityDetector.Capability> ordered = new java.util.ArrayList<>(capabilities.values());
        // Sorting by network value makes the output order independent of the detector map's
        // iteration order.
        Collections.sort(ordered, new Comparator<AdNetworkCapabilityDetector.Capability>() {
            @Override
            public int compare(AdNetworkCapabilityDetector.Capability left,
                               AdNetworkCapabilityDetector.Capability right) {
                return Integer.compare(left.getNetworkType().getValue(),
                        right.getNetworkType().getValue());
            }
        });
        JSONArray networks = new JSONArray();
        for (AdNetworkCapabilityDetector.Capability capability : ordered) {
            AdNetworkType type = capability.getNetworkType();
            // Unknown and null network types are left out of the capability list.
            if (type == null || type == AdNetworkType.AD_UNKOWN) {
                continue;
            }
            networks.put(new JSONObject()
                    .put("network_type", type.getValue())
                    .put("adapter_present", capability.isAdapterPresent())
                    .put("sdk_present", capability.isSdkPresent())
                    .put("adapter_version", capability.getAdapterVersion())
                    .put("sdk_version", capability.getActualPartnerVersion())
                    .put("available", capability.isAvailable())
                    .put("unavailable_reason",
                            capability.isAvailable() ? "" : safe(capability.getUnavailableReason())));
        }
        JSONObject capabilityInfo = new JSONObject().put("schema_version", 1).put("networks", networks);
        return new JSONObject()
                .put("sdk_info", sdkInfo)
                .put("ad_network_capabilities", capabilityInfo)
                .put("preload_space_ids", readPreloadSpaceIds(context, mediaId));
    }

    /**
     * Serializes the protocol context passed to the initialize export. A null custom controller
     * turns every permission flag off.
     */
    private static String collectInitialProtocolContext(Context context,
                                                        DirichletAdConfig config) throws org.json.JSONException {
        DirichletAdCustomController privacy = config.mCustomController;
        boolean canUsePhoneState = privacy != null && privacy.isCanUsePhoneState();
        boolean canUseAndroidId = privacy != null && privacy.isCanUseAndroidId();
        // The phone-state and Android ID permissions also limit what the device fact collector
        // gathers.
        JSONObject androidFacts =
                AndroidDeviceFacts.collectInitialization(context, canUseAndroidId, canUsePhoneState);
        JSONObject platformFacts = new JSONObject()
                .put("is_can_use_phone_state", canUsePhoneState)
                .put("is_can_use_wifi_state", privacy != null && privacy.isCanUseWifiState())
                .put("is_can_use_write_external", privacy != null && privacy.isCanUseWriteExternal())
                .put("is_can_get_install_list", privacy != null && privacy.alist())
                .put("is_debug", config.mIsDebug)
                .put("is_can_use_android_id", canUseAndroidId)
                .put("is_can_use_location", privacy != null && privacy.isCanUseLocation())
                .put("enable_shake", config.shakeEnabled)
                .put("base_data", safe(config.data));
        return new JSONObject()
                .put("game_channel", safe(config.gameChannel))
                .put("media_global_settings", PublisherSettingsBridge.snapshot())
                .put("sdk_platform_facts", platformFacts)
                .put("android_facts", androidFacts)
                .put("response_facts", new JSONObject()
                        .put("adn_did", androidFacts.optString("adn_did", ""))
                        .put("event_time_ms", System.currentTimeMillis()))
                .toString();
    }

    /**
     * Per-network version fields use "" when the network is missing from the capability map.
     */
    private static JSONObject collectSdkInfo(Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities)
            throws org.json.JSONException {
        return new JSONObject()
                .put("sdk_version_code", 50300000)
                .put("sdk_version_name", safe("5.3.0.0"))
                .put("csj_sdk_version", providerVersion(AdNetworkType.AD_TT, capabilities))
                .put("csj_sdk_adapter_version", adapterVersion(AdNetworkType.AD_TT, capabilities))
                .put("gdt_sdk_version", providerVersion(AdNetworkType.AD_GDT, capabilities))
                .put("gdt_sdk_adapter_version", adapterVersion(AdNetworkType.AD_GDT, capabilities))
                .put("iqy_sdk_version", providerVersion(AdNetworkType.AD_IQY, capabilities))
                .put("iqy_sdk_adapter_version", adapterVersion(AdNetworkType.AD_IQY, capabilities))
                .put("bd_sdk_version", providerVersion(AdNetworkType.AD_BD, capabilities))
                .put("bd_sdk_adapter_version", adapterVersion(AdNetworkType.AD_BD, capabilities));
    }

    private static String providerVersion(AdNetworkType type,
                                           Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) {
        AdNetworkCapabilityDetector.Capability capability = capabilities.get(type);
        return capability == null ? "" : safe(capability.getActualPartnerVersion());
    }

    private static String adapterVersion(AdNetworkType type,
                                          Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) {
        AdNetworkCapabilityDetector.Capability capability = capabilities.get(type);
        return capability == null ? "" : safe(capability.getAdapterVersion());
    }

    /**
     * Reads the bundled prefetch asset as UTF-8 and parses it for mediaId. A missing asset, read
     * error or bad JSON all yield an empty array.
     */
    private static JSONArray readPreloadSpaceIds(Context context, long mediaId) {
        if (context == null || mediaId <= 0L) {
            return new JSONArray();
        }
        try (InputStream input = context.getAssets().open(PREFETCH_CONFIG_ASSET);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int totalRead = 0;
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                totalRead += bytesRead;
                // With full 4096-byte reads, 64 chunks reach exactly 262,144 bytes and are still
                // allowed; the 65th brings the total to 266,240, so the asset is rejected.
                if (totalRead > MAX_PREFETCH_ASSET_BYTES) {
                    return new JSONArray();
                }
                output.write(buffer, 0, bytesRead);
            }
            return parsePreloadSpaceIds(
                    new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8), mediaId);
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    /**
     * A null callback is ignored. This is used where no pending entry exists or where the entry
     * was already removed.
     */
    private static void fail(Callback callback, int code, String reason, Throwable throwable) {
        if (callback != null) {
            callback.onError(code, reason, throwable);
        }
    }

    /**
     * Null strings become "" so the JSON payloads never carry nulls for these fields.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

}
