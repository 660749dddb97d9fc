/*
 * Loads mediated ads for one request. It checks the Activity and request, asks the composition
 * root for a runtime JSON plan, turns that plan into routes, binds each route to a reflectively
 * created adapter loader, and hands one AdapterAttempt per route to the native scheduler. Each
 * attempt runs its loader on a shared thread pool under a timeout wake, turns the sessions it gets
 * into candidates, and reports one outcome fact back to the scheduler. RequestHost holds the
 * per-request state and ends the request at most once through claimTerminal. That step closes the
 * scheduler, reports telemetry, releases the plan and posts the user callback to the main thread.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.ActivityUtil;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class MediationAdapterLoadHost {

    /**
     * Core size zero with a SynchronousQueue means every execute either hands the task to an idle
     * thread or starts a new one, and idle threads exit after 60 seconds. The AbortPolicy turns a
     * refused task into a RejectedExecutionException, which AdapterAttempt.load catches and
     * reports as a setup failure.
     */
    private static final ThreadPoolExecutor ADAPTER_EXECUTOR = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
            r -> new Thread(r, "dirichlet_adapter"), new ThreadPoolExecutor.AbortPolicy());

    /**
     * Public error code passed to ClientException for load failures, including every scheduler
     * failure through publicLoadErrorCodeForSchedulerFailure.
     */
    private static final int PUBLIC_ERROR_LOAD_FAILED = 200001;
    /**
     * Public error code for no fill, used when no route binds, when the scheduler completes
     * without candidates, and for the space-unavailable control error.
     */
    private static final int PUBLIC_ERROR_NO_FILL = 200002;
    /**
     * The only control error code that publicLoadErrorCodeForControlError maps to
     * PUBLIC_ERROR_NO_FILL; every other control code becomes PUBLIC_ERROR_LOAD_FAILED.
     */
    private static final int CONTROL_ERROR_SPACE_UNAVAILABLE = -9658;
    /**
     * Telemetry key under which routeTelemetryFields stores the route key.
     */
    private static final String ROUTE_KEY_FIELD = "__d_route_key";

    /**
     * Static holder; callers enter through load.
     */
    private MediationAdapterLoadHost() {
    }

    /**
     * Each call gets its own RequestHost, so no per-request state is shared between loads. The
     * result reaches the callback later, on the main thread, through succeed or fail.
     */
    static void load(Context context, AdType adType, DirichletAdRequest request,
                     Callback<List<DirichletAd>> callback) {
        new RequestHost(context, adType, request, callback).prepare();
    }

    /**
     * Typed loader step that compose pairs with a CandidateFactory. It delivers provider sessions
     * of type S, which compose then wraps into DirichletAd candidates.
     */
    public interface ProviderLoad<S extends AdapterAdSession> {
        void load(
                Context context,
                AdapterRoute route,
                DirichletAdRequest request,
                AdapterLoadCallback<S> callback
        );
    }

    /**
     * Wraps one loaded session as a candidate. A null return makes compose destroy that session
     * and leave it out.
     */
    public interface CandidateFactory<S extends AdapterAdSession> {
        DirichletAd create(S session);
    }

    /**
     * Type-erased loader that every AdapterAttempt calls, whatever the ad type. Instances are
     * built by loaderPort and cached per class name in ADAPTER_LOADERS.
     */
    public interface LoaderPort {
        void load(
                Context context,
                AdapterRoute route,
                DirichletAdRequest request,
                AttemptCallback callback
        );
    }

    /**
     * Result channel from a LoaderPort back to its AdapterAttempt. Both methods are forwarded
     * through dispatchResult.
     */
    public interface AttemptCallback {

        void onFailure(int errorCode, String errorMessage);

        void onSuccess(List<DirichletAd> ads);
    }

    /**
     * Immutable view of one route from the runtime plan. Its fields are package-private and read
     * directly by the request builders, the telemetry helpers and AdapterAttempt.
     */
    public static final class AdapterRoute {
        final int routeKey;
        final String networkSpaceId;
        final AdNetworkType adNetworkType;
        final boolean allowCached;
        final int biddingType;
        final int insertStyle;
        final long timeout;
        final int adsCount;
        final boolean preload;
        final boolean doubleWindow;
        final int nativeSplashClosePosition;
        final AdType adType;
        final int screenType;

        private AdapterRoute(
                int routeKey,
                String networkSpaceId,
                AdNetworkType adNetworkType,
                boolean allowCached,
                int biddingType,
                int insertStyle,
                long timeout,
                int adsCount,
                boolean preload,
                boolean doubleWindow,
                int nativeSplashClosePosition,
                AdType adType,
                int screenType
        ) {
            this.routeKey = routeKey;
            this.networkSpaceId = networkSpaceId;
            this.adNetworkType = adNetworkType;
            this.allowCached = allowCached;
            this.biddingType = biddingType;
            this.insertStyle = insertStyle;
            this.timeout = timeout;
            this.adsCount = adsCount;
            this.preload = preload;
            this.doubleWindow = doubleWindow;
            this.nativeSplashClosePosition = nativeSplashClosePosition;
            this.adType = adType;
            this.screenType = screenType;
        }

        /**
         * Any non-positive routeKey or adsCount, or a null item, throws IllegalArgumentException,
         * and missing JSON keys throw JSONException. materializeLoadPlan catches every throwable,
         * so one bad route discards the whole plan. For example, route_key 0 leads to a null plan
         * and the "invalid Rust load command" failure.
         */
        public static AdapterRoute fromCoreProjection(
                int routeKey,
                org.json.JSONObject item,
                int adsCount,
                boolean preload,
                boolean doubleWindow,
                int screenType
        ) throws org.json.JSONException {
            if (routeKey <= 0 || item == null || adsCount <= 0) {
                throw new IllegalArgumentException("missing adapter route projection");
            }
            AdNetworkType networkType = AdNetworkType.getAdNetworkForValue(item.getInt("network_type"));
            AdType adType = AdType.getAdTypeForValue(item.getInt("ad_type"));
            // Enum lookups fall back to the unknown values, so an unsupported network or ad type
            // is refused here instead of reaching createBindings.
            if (networkType == AdNetworkType.AD_UNKOWN || adType == AdType.UNKOWN) {
                throw new IllegalArgumentException("unsupported adapter route enum");
            }
            // adsCount, preload, doubleWindow and screenType come from the plan's shared load
            // object, so every route in one plan carries the same values for them.
            return new AdapterRoute(
                    routeKey,
                    item.getString("network_space_id"),
                    networkType,
                    item.getBoolean("is_cached"),
                    item.getInt("bidding_type"),
                    item.getInt("insert_style"),
                    item.getLong("timeout"),
                    adsCount,
                    preload,
                    doubleWindow,
                    item.getInt("native_splash_close_position"),
                    adType,
                    screenType
            );
        }
    }

    /**
     * Ties the runtime request id to the ordered, unmodifiable route list built by
     * materializeLoadPlan. RequestHost keeps it until claimTerminal releases it.
     */
    public static final class LoadPlan {
        private final String requestId;
        private final List<AdapterRoute> adapterRoutes;

        public LoadPlan(String requestId, List<AdapterRoute> routes) {
            this.requestId = requestId;
            this.adapterRoutes = routes;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<AdapterRoute> getRoutes() {
            return adapterRoutes;
        }

        /**
         * Gives an empty id for a route that is not in this plan; handleSuccess treats that as a
         * rejected candidate. AdapterRoute does not override equals, so contains matches only the
         * same route instance, which attempts share through AdapterBinding.
         */
        public String makeTrackId(AdapterRoute route, int candidateIndex) {
            if (!adapterRoutes.contains(route)) return "";
            // The current wall-clock time is passed in, so repeated calls for the same route and
            // index can give different ids.
            return MediationRuntimeCoreBridge.makeTrackId(
                    requestId, route.routeKey, candidateIndex, System.currentTimeMillis()
            );
        }

        /**
         * Failure path of claimTerminal. The success path releases through
         * MediationControlBridge.submitFillSummaryAndRelease instead.
         */
        public void release() {
            MediationRuntimeCoreBridge.releaseLoadPlan(requestId);
        }
    }

    /**
     * Pairs a route with the cached loader chosen for its network and the request's ad type.
     * createBindings creates one per route that resolves.
     */
    public static final class AdapterBinding {
        final AdapterRoute route;
        final LoaderPort loader;

        public AdapterBinding(AdapterRoute route, LoaderPort loader) {
            this.route = route;
            this.loader = loader;
        }
    }

    /**
     * One scheduler-driven load of one route. State goes from IDLE to ACTIVE in load, then from
     * ACTIVE to REPORTED on success, failure or setup failure, or to CANCELLED on cancel or
     * timeout. Only the path that wins the ACTIVE transition submits a fact. A callback that
     * arrives after a timeout therefore finds the state taken and destroys its candidates.
     */
    public static final class AdapterAttempt implements
            SchedulerMechanicalAdapterExecutor.Route,
            Runnable {
        private static final int IDLE = 0;
        private static final int ACTIVE = 1;
        private static final int REPORTED = 2;
        private static final int CANCELLED = 3;

        private final long schedulerRequestId;
        /**
         * Held weakly so a pending attempt does not keep the Activity alive; run and handleSuccess
         * recheck it.
         */
        private final WeakReference<Context> context;
        private final AdapterRoute route;
        private final LoaderPort loader;
        private final DirichletAdRequest request;
        private final LoadPlan loadPlan;
        private final RequestHost requestHost;
        /**
         * Stays 0 until load assigns the scheduler's id once; cancel compares against it.
         */
        private final AtomicLong attemptId = new AtomicLong(0L);
        private final AtomicInteger state = new AtomicInteger(IDLE);
        /**
         * Wake registered in run. It is cleared by cancelTimeout so later calls pass null.
         */
        private volatile Runnable timeoutTask;
        /**
         * Uptime-based deadline set in load and checked again in run before the wake is scheduled.
         */
        private volatile long deadlineMs;
        /**
         * Wall-clock start time set in run. While it is 0, telemetry reports a delay of 0 and
         * recordFailure reports a cost of 0.
         */
        private volatile long startedAtMs;

        public AdapterAttempt(
                long schedulerRequestId,
                Context context,
                AdapterBinding binding,
                DirichletAdRequest request,
                LoadPlan loadPlan,
                RequestHost requestHost
        ) {
            this.schedulerRequestId = schedulerRequestId;
            this.context = new WeakReference<>(context);
            this.route = binding.route;
            this.loader = binding.loader;
            this.request = request;
            this.loadPlan = loadPlan;
            this.requestHost = requestHost;
        }

        @Override
        public int routeKey() {
            return route.routeKey;
        }

        @Override
        public void load(long attemptId, long deadlineMs) {
            // A second load on the same attempt fails the attemptId compare-and-set and throws, so
            // each attempt runs at most once.
            if (attemptId <= 0L
                    || deadlineMs <= 0L
                    || !this.attemptId.compareAndSet(0L, attemptId)
                    || !state.compareAndSet(IDLE, ACTIVE)) {
                throw new IllegalStateException("invalid scheduler load identity");
            }
            // The scheduler's deadline is on the elapsedRealtime clock; only the remaining gap is
            // carried over to the uptime clock that run() and the timeout wake use.
            this.deadlineMs = SystemClock.uptimeMillis() + Math.max(0L, deadlineMs - SystemClock.elapsedRealtime());
            // Marks the start of this route's bidding phase before any outcome, so
            // finishLegacySchedulerTelemetry can measure it even when the attempt fails at once.
            requestHost.startLegacySchedulerPhase(route.biddingType);
            // this.deadlineMs is on the uptime clock, unlike the wall-clock startedAtMs used for cost.
            // A deadline that has already passed reports a timeout without touching the executor.
            if (this.deadlineMs <= SystemClock.uptimeMillis()) {
                timeout();
                return;
            }

            // Both setup problems, a collected context and a refused executor, end in
            // failBeforeStart. It submits outcome 3 because the state is ACTIVE at this point.
            String setupFailure = null;
            if (context.get() == null) {
                setupFailure = "adapter context unavailable";
            } else {
                try {
                    // On success run() continues on a pool thread, and this method returns without
                    // a result.
                    ADAPTER_EXECUTOR.execute(this);
                    return;
                } catch (RejectedExecutionException rejected) {
                    java.util.Map<String, Object> fields = attemptTelemetryFields();
                    addErrorFields(fields, -1, rejected.getMessage());
                    fields.put("extra", "adapter_load");
                    MediationTelemetryHost.report(64, fields);
                    setupFailure = "adapter executor rejected request";
                }
            }
            failBeforeStart(setupFailure);
        }

        /**
         * Moves only ACTIVE to CANCELLED; an attempt that already reported or timed out keeps its
         * state. No fact is submitted on this path.
         */
        @Override
        public void cancel(long attemptId) {
            if (attemptId <= 0L || this.attemptId.get() != attemptId) {
                throw new IllegalStateException("unknown scheduler attempt");
            }
            state.compareAndSet(ACTIVE, CANCELLED);
            cancelTimeout();
        }

        @Override
        public void run() {
            // The attempt may have been cancelled or timed out while it waited for a pool thread.
            if (state.get() != ACTIVE) return;
            Context loadContext = context.get();
            if (loadContext == null) {
                failBeforeStart("adapter execution unavailable");
                return;
            }
            // Set before the deadline check so that a timeout reported from here already carries
            // ad_request_time and a delay.
            startedAtMs = System.currentTimeMillis();
            if (deadlineMs <= SystemClock.uptimeMillis()) {
                timeout();
                return;
            }
            Runnable timeoutWake = () -> timeout();
            // The wake calls timeout() at the uptime deadline. A null return means no wake could
            // be queued, and the attempt fails instead of running with no time limit.
            timeoutTask = SchedulerNativeBridge.scheduleWakeAt(deadlineMs, timeoutWake);
            if (timeoutTask == null) {
                failBeforeStart("adapter timeout queue unavailable");
                return;
            }
            // cancel may have run after the first state check while timeoutTask was still null, so
            // it could not remove this wake. Checking again here removes the wake that was just
            // registered.
            if (state.get() != ACTIVE) {
                cancelTimeout();
                return;
            }
            MediationTelemetryHost.report(11,
                    attemptTelemetryFields());
            try {
                // Loader callbacks may arrive on any thread. Both of them go through
                // dispatchResult, so the result is handled on the runtime queue, not on the
                // caller's thread.
                loader.load(loadContext, route, request, new AttemptCallback() {
                    @Override
                    public void onSuccess(List<DirichletAd> candidates) {
                        dispatchResult(
                                () -> handleSuccess(candidates),
                                candidates,
                                "adapter success callback"
                        );
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        dispatchResult(
                                () -> handleFailure(errorCode, errorMessage),
                                Collections.<DirichletAd>emptyList(),
                                "adapter failure callback"
                        );
                    }
                });
            } catch (Throwable throwable) {
                dispatchResult(
                        () -> handleFailure(
                                3006,
                                "adapter load threw: " + throwable.getClass().getSimpleName()
                        ),
                        Collections.<DirichletAd>emptyList(),
                        "adapter throw"
                );
            }
        }

        /**
         * Losing the ACTIVE compare-and-set means a timeout, cancel or earlier report already
         * decided this attempt, so the loaded candidates are destroyed and nothing is submitted.
         */
        private void handleSuccess(List<DirichletAd> loaded) {
            if (!state.compareAndSet(ACTIVE, REPORTED)) {
                destroyCandidates(loaded);
                return;
            }
            cancelTimeout();
            Context loadContext = context.get();
            // An Activity that died during the load makes the attempt fail as outcome 3 without
            // recording a no-fill, and the loaded candidates are destroyed.
            if (!(loadContext instanceof Activity)
                    || ActivityUtil.isActivityNotAlive((Activity) loadContext)) {
                destroyCandidates(loaded);
                recordFailure(
                        3006,
                        "adapter activity unavailable after load",
                        false
                );
                submit(3, Collections.<DirichletAd>emptyList(), new byte[0]);
                return;
            }
            // Cost is measured from startedAtMs on the wall clock; the max keeps it non-negative
            // if the clock moves back.
            long cost = Math.max(0L, System.currentTimeMillis() - startedAtMs);
            long routeNonce = attemptId.get();
            List<DirichletAd> candidates = new ArrayList<>();
            try {
                if (loaded != null) {
                    for (DirichletAd candidate : loaded) {
                        if (candidate == null) continue;
                        // The index is the number of candidates accepted so far, so indices stay
                        // dense. For loaded [A, null, B] with A rejected, A is tried at index 0,
                        // null is skipped, and B is also tried at index 0.
                        int candidateIndex = candidates.size();
                        String priceTrackId = loadPlan.makeTrackId(route, candidateIndex);
                        // A candidate is kept only if it has a track id and bindLoadedCandidate
                        // accepts it. Otherwise fact 75 is reported with its index and the
                        // candidate is destroyed at once.
                        if (!priceTrackId.isEmpty() && MediationAdFactory.bindLoadedCandidate(
                                candidate,
                                loadPlan.getRequestId(),
                                route.adNetworkType,
                                route.doubleWindow,
                                route.nativeSplashClosePosition,
                                request,
                                priceTrackId,
                                route.routeKey,
                                routeNonce,
                                candidateIndex,
                                cost
                        )) {
                            candidates.add(candidate);
                        } else {
                            java.util.Map<String, Object> fields = attemptTelemetryFields();
                            fields.put("index", candidateIndex);
                            addErrorFields(fields, 3006, "candidate pricing item rejected");
                            MediationTelemetryHost.report(75, fields);
                            candidate.destroy();
                        }
                    }
                }
                // Pricing bytes are only projected when something was accepted; an empty list
                // sends empty bytes with outcome 2.
                byte[] pricingIngressBytes = candidates.isEmpty() ? new byte[0] : projectPricingIngress(candidates);
                if (candidates.isEmpty()) {
                    // The no-fill record uses the attempt id as the route nonce, the same value
                    // given to bindLoadedCandidate.
                    MediationRuntimeCoreBridge.recordNoFill(
                            loadPlan.getRequestId(), route.routeKey, routeNonce, 0, cost
                    );
                    java.util.Map<String, Object> fields = attemptTelemetryFields();
                    addErrorFields(fields, PUBLIC_ERROR_NO_FILL, "无填充广告");
                    fields.put("count", 0);
                    fields.put("delay", cost);
                    MediationTelemetryHost.report(10, fields);
                } else {
                    java.util.Map<String, Object> fields = attemptTelemetryFields();
                    fields.put("count", candidates.size());
                    fields.put("delay", cost);
                    MediationTelemetryHost.report(12, fields);
                }
                // Outcome 1 is sent when at least one candidate survived binding and outcome 2
                // when none did, whether the loader returned nothing or every candidate was
                // rejected.
                submit(
                        candidates.isEmpty() ? 2 : 1,
                        candidates,
                        pricingIngressBytes
                );
            } catch (Throwable throwable) {
                // Only accepted candidates are destroyed here, because rejected ones were
                // destroyed in the loop. The attempt is already REPORTED, so it still has to
                // submit outcome 3 itself.
                destroyCandidates(candidates);
                recordFailure(
                        3006,
                        "adapter result normalization failed: " + throwable.getClass().getSimpleName(),
                        false
                );
                submit(3, Collections.<DirichletAd>emptyList(), new byte[0]);
            }
        }

        /**
         * Collects the accepted candidates' track ids in list order and asks the core bridge for
         * the pricing payload that goes with outcome 1.
         */
        private byte[] projectPricingIngress(List<DirichletAd> candidates) {
            org.json.JSONArray adTrackIds = new org.json.JSONArray();
            for (DirichletAd candidate : candidates) {
                adTrackIds.put(candidate.getTrackId());
            }
            return MediationRuntimeCoreBridge.projectPricingIngress(
                    loadPlan.getRequestId(), route.routeKey, adTrackIds
            );
        }

        /**
         * When the runtime queue takes the invocation, that invocation owns the result. When the
         * queue refuses it and the attempt is still ACTIVE, the attempt is marked REPORTED and its
         * wake cancelled without submitting a fact. In every refused case the candidates passed in
         * are destroyed; failure paths pass an empty list.
         */
        private void dispatchResult(
                Runnable invocation,
                List<DirichletAd> ownedIfRejected,
                String source
        ) {
            if (DirichletRuntime.getInstance().runOnRuntimeQueue(invocation)) {
                return;
            }
            if (state.compareAndSet(ACTIVE, REPORTED)) {
                cancelTimeout();
                destroyCandidates(ownedIfRejected);
                return;
            }
            destroyCandidates(ownedIfRejected);
        }

        /**
         * Unlike the setup and Activity failures, an adapter-reported failure also records a
         * no-fill with the elapsed cost before outcome 3 is submitted.
         */
        private void handleFailure(int errorCode, String errorMessage) {
            if (!state.compareAndSet(ACTIVE, REPORTED)) return;
            cancelTimeout();
            recordFailure(errorCode, errorMessage, true);
            submit(
                    3,
                    Collections.<DirichletAd>emptyList(),
                    new byte[0]
            );
        }

        /**
         * Reached from the wake, from load, or from run. It takes the state to CANCELLED, not
         * REPORTED, and sends outcome 4 directly with no candidates and no pricing bytes.
         */
        private void timeout() {
            if (!state.compareAndSet(ACTIVE, CANCELLED)) return;
            cancelTimeout();
            MediationTelemetryHost.report(8, attemptTelemetryFields());
            SchedulerNativeBridge.acceptOwnedLoadFact(
                    schedulerRequestId, attemptId.get(), route.routeKey,
                    4, Collections.<DirichletAd>emptyList(),
                    new byte[0]
            );
        }

        /**
         * Cost is 0 when the load never started, so a failure before run does not report time
         * since the epoch.
         */
        private void recordFailure(int errorCode, String errorMessage, boolean reportNoFill) {
            java.util.Map<String, Object> fields = attemptTelemetryFields();
            addErrorFields(fields, errorCode, errorMessage);
            MediationTelemetryHost.report(10, fields);
            if (reportNoFill) {
                // Example: startedAtMs 1000 and now 1350 give a cost of 350; a clock that moved
                // back to 900 gives 0.
                long cost = startedAtMs == 0L ? 0L
                        : Math.max(0L, System.currentTimeMillis() - startedAtMs);
                MediationRuntimeCoreBridge.recordNoFill(
                        loadPlan.getRequestId(), route.routeKey, attemptId.get(), 0, cost
                );
            }
        }

        /**
         * Shared by setup errors in load and run. The compare-and-set keeps a late setup failure
         * from overriding an outcome that was already reported.
         */
        private void failBeforeStart(String errorMessage) {
            if (!state.compareAndSet(ACTIVE, REPORTED)) return;
            cancelTimeout();
            recordFailure(3006, errorMessage, false);
            submit(
                    3,
                    Collections.<DirichletAd>emptyList(),
                    new byte[0]
            );
        }

        private void cancelTimeout() {
            SchedulerNativeBridge.cancelWake(timeoutTask);
            timeoutTask = null;
        }

        // Outcome codes: 1 = filled, 2 = no fill, 3 = failed, 4 = timed out.
        private void submit(
                int outcome,
                List<DirichletAd> candidates,
                byte[] pricingIngressBytes
        ) {
            // Every outcome except a timeout goes through here with the attempt id and route key;
            // timeout calls the bridge itself with outcome 4.
            SchedulerNativeBridge.acceptOwnedLoadFact(
                    schedulerRequestId, attemptId.get(), route.routeKey, outcome, candidates,
                    pricingIngressBytes
            );
        }

        /**
         * Builds on routeTelemetryFields and adds the attempt id. Timing fields appear only after
         * run has set startedAtMs.
         */
        private java.util.Map<String, Object> attemptTelemetryFields() {
            java.util.Map<String, Object> fields = routeTelemetryFields(
                    loadPlan.getRequestId(), request, route
            );
            fields.put("attempt_id", attemptId.get());
            if (startedAtMs > 0L) {
                fields.put("ad_request_time", startedAtMs);
                fields.put("delay", Math.max(0L, System.currentTimeMillis() - startedAtMs));
            } else {
                fields.put("delay", 0L);
            }
            return fields;
        }
    }

    /**
     * Per-request coordinator. prepare validates the request and asks for a plan, open builds and
     * starts the scheduler, and succeed or fail end the request through claimTerminal. The
     * terminal flag makes the first ending win; later endings return without telemetry or a
     * callback.
     */
    public static final class RequestHost {
        private final WeakReference<Context> context;
        private final AdType adType;
        private final DirichletAdRequest request;
        private final Callback<List<DirichletAd>> callback;
        /**
         * Set once by claimTerminal. open also checks it to drop a plan that arrives after the
         * request already ended.
         */
        private final AtomicBoolean terminal = new AtomicBoolean(false);
        private final long startedAtMs = System.currentTimeMillis();
        /**
         * Empty until a runtime reply supplies an id. While it is empty, claimTerminal and
         * reportLegacySchedulerFact skip telemetry.
         */
        private volatile String requestId = "";
        private volatile LoadPlan loadPlan;
        private volatile long schedulerRequestId;
        /**
         * Set only by the scheduler's complete action. It decides whether
         * finishLegacySchedulerTelemetry treats the run as successful.
         */
        private volatile boolean schedulerCompleted;
        /**
         * Start time per bidding type. It is reached only through synchronized methods, because
         * attempts call in from the scheduler.
         */
        private final Map<Integer, Long> legacySchedulerPhases = new HashMap<>();

        public RequestHost(
                Context context,
                AdType adType,
                DirichletAdRequest request,
                Callback<List<DirichletAd>> callback
        ) {
            this.context = new WeakReference<>(context);
            this.adType = adType;
            this.request = request;
            this.callback = callback;
        }

        /**
         * The checks run before any control call, so these early failures happen with an empty
         * requestId and report no telemetry fact.
         */
        public void prepare() {
            Context loadContext = context.get();
            if (!(loadContext instanceof Activity)) {
                fail(-1, "context 必须是 Activity", false);
                return;
            }
            if (ActivityUtil.isActivityNotAlive((Activity) loadContext)) {
                fail(-1, "activity已被销毁", false);
                return;
            }
            if (adType == null || request == null || request.spaceId <= 0L) {
                fail(PUBLIC_ERROR_LOAD_FAILED, "invalid ad request", false);
                return;
            }
            // Notified only once the request has passed validation.
            IoniaIdentityManager.getInstance().onAdLoadRequested();
            MediationCompositionRoot.getInstance().prepareLoad(
                    loadContext, request, adType, new MediationControlBridge.Callback() {
                        @Override
                        public void onReady(JSONObject runtime) {
                            open(runtime);
                        }

                        @Override
                        public void onError(
                                int code,
                                String message,
                                Throwable throwable
                        ) {
                            handleControlError(null, code, message);
                        }

                        @Override
                        public void onError(
                                JSONObject runtime,
                                int code,
                                String message,
                                Throwable throwable
                        ) {
                            handleControlError(runtime, code, message);
                        }

                        // Takes the request id from the runtime when one is given, so the failure
                        // telemetry and message can name the request. The space-unavailable code
                        // gives a no-fill message; any other code gives "requestId,code,message".
                        private void handleControlError(
                                JSONObject runtime,
                                int code,
                                String message
                        ) {
                            if (runtime != null) {
                                requestId = runtime.optString("request_id", requestId);
                            }
                            int publicCode = publicLoadErrorCodeForControlError(code);
                            String detail = publicCode == PUBLIC_ERROR_NO_FILL
                                    ? "无填充广告 (" + code + "," + message + ")"
                                    : requestId + "," + code + "," + message;
                            fail(publicCode, detail, false);
                        }
                    }
            );
        }

        /**
         * A plan that arrives after the request has already ended is released here, because no
         * attempt or terminal path will release it.
         */
        private void open(JSONObject runtime) {
            if (terminal.get()) {
                MediationRuntimeCoreBridge.releaseLoadPlan(
                        runtime == null ? "" : runtime.optString("request_id", "")
                );
                return;
            }
            LoadPlan plan = materializeLoadPlan(runtime, request.spaceId);
            if (plan == null) {
                // The runtime was accepted but could not be turned into a plan, so the id it
                // carries is released here, since loadPlan was never set.
                MediationRuntimeCoreBridge.releaseLoadPlan(
                        runtime == null ? "" : runtime.optString("request_id", "")
                );
                fail(PUBLIC_ERROR_LOAD_FAILED, "invalid Rust load command", false);
                return;
            }
            // Stored before any later failure so that claimTerminal releases this plan on every
            // remaining path.
            loadPlan = plan;
            requestId = plan.getRequestId();

            List<AdapterRoute> routes = plan.getRoutes();
            Context loadContext = context.get();
            if (loadContext == null) {
                java.util.Map<String, Object> errorFields = requestTelemetryFields(
                        requestId, request, adType
                );
                addErrorFields(errorFields, -1, "context 已被回收，无法继续加载广告");
                MediationTelemetryHost.report(64, errorFields);
                fail(PUBLIC_ERROR_LOAD_FAILED, "adapter context unavailable", false);
                return;
            }
            // Routes whose loader cannot be created are dropped with telemetry. If none remain,
            // the request ends as no fill instead of a load failure.
            List<AdapterBinding> bindings = createBindings(routes);

            if (bindings.isEmpty()) {
                fail(PUBLIC_ERROR_NO_FILL, requestId + ", 无可执行代码位",
                        false);
                return;
            }

            // Route keys are gathered in binding order, which matches the order of the attempts
            // built below.
            ArrayList<Integer> routeKeys = new ArrayList<>(bindings.size());
            for (AdapterBinding binding : bindings) {
                int routeKey = binding.route.routeKey;
                if (routeKey <= 0) {
                    fail(publicLoadErrorCodeForSchedulerFailure(),
                            requestId + ", invalid adapter route", false);
                    return;
                }
                routeKeys.add(routeKey);
            }
            // An empty byte array from the core bridge means the route keys could not be bound to
            // the plan.
            byte[] schedulerPlan = MediationRuntimeCoreBridge.bindLoadPlan(requestId, routeKeys);
            if (schedulerPlan.length == 0) {
                fail(publicLoadErrorCodeForSchedulerFailure(),
                        requestId + ", Rust 调度计划绑定失败", false);
                return;
            }
            // A scheduler id of 0 means the scheduler could not be created.
            long schedulerId = SchedulerNativeBridge.begin(schedulerPlan);
            if (schedulerId == 0L) {
                fail(publicLoadErrorCodeForSchedulerFailure(),
                        requestId + ", Rust 调度初始化失败", false);
                return;
            }
            // Stored so that claimTerminal closes this scheduler whichever way the request ends.
            schedulerRequestId = schedulerId;
            List<SchedulerMechanicalAdapterExecutor.Route> adapterRoutes =
                    new ArrayList<>(bindings.size());
            for (AdapterBinding binding : bindings) {
                adapterRoutes.add(new AdapterAttempt(
                        schedulerId, loadContext, binding, request, plan, this
                ));
            }
            // A false return means the scheduler did not start; this failure passes false, so the
            // plan is released instead of being summarised.
            if (!SchedulerNativeBridge.start(schedulerId, adapterRoutes,
                    new SchedulerMechanicalAdapterExecutor.TerminalActions() {
                        @Override
                        public void complete(
                                boolean success,
                                java.util.List<DirichletAd> candidates
                        ) {
                            // Marked before ending the request so that
                            // finishLegacySchedulerTelemetry reports the run as successful.
                            schedulerCompleted = true;
                            // success with a null or empty list still ends as no fill. It passes
                            // true, so the plan is released through submitFillSummaryAndRelease.
                            if (success && candidates != null && !candidates.isEmpty()) {
                                succeed(new ArrayList<>(candidates));
                            } else {
                                RequestHost.this.fail(
                                        PUBLIC_ERROR_NO_FILL,
                                        requestId + ", 无填充广告",
                                        true
                                );
                            }
                        }

                        @Override
                        public void fail(String reason) {
                            RequestHost.this.fail(
                                    publicLoadErrorCodeForSchedulerFailure(),
                                    requestId + ", Rust 调度执行失败 (" + reason + ")",
                                    true
                            );
                        }
                    })) {
                fail(publicLoadErrorCodeForSchedulerFailure(),
                        requestId + ", Rust 调度启动失败", false);
            }
        }

        /**
         * The telemetry fields are built before claimTerminal, but they are reported only if this
         * call wins the terminal flag.
         */
        private void succeed(List<DirichletAd> ads) {
            java.util.Map<String, Object> fields = requestTelemetryFields(
                    requestId, request, adType
            );
            fields.put("count", ads == null ? 0 : ads.size());
            fields.put("delay", Math.max(0L, System.currentTimeMillis() - startedAtMs));
            if (!claimTerminal(true, 3, fields)) return;
            IoniaIdentityManager.getInstance().enrichAfterGetAds(requestId);
            // The callback field is read inside the main-thread task, and a null callback is
            // skipped.
            AsyncExecutor.runOnMain(() -> {
                Callback<List<DirichletAd>> userCallback = callback;
                if (userCallback != null) {
                    userCallback.onSuccess(ads);
                }
            });
        }

        /**
         * The success flag does not describe the user-facing result. It only picks how
         * claimTerminal releases the plan: scheduler completions and scheduler failures pass true,
         * and setup failures pass false.
         */
        private void fail(int errorCode, String errorMessage, boolean success) {
            java.util.Map<String, Object> fields = requestTelemetryFields(
                    requestId, request, adType
            );
            addErrorFields(fields, errorCode, errorMessage);
            fields.put("delay", Math.max(0L, System.currentTimeMillis() - startedAtMs));
            if (!claimTerminal(success, 2, fields)) return;
            AsyncExecutor.runOnMain(() -> {
                Callback<List<DirichletAd>> userCallback = callback;
                if (userCallback != null) {
                    userCallback.onFail(new ClientException(errorCode, errorMessage));
                }
            });
        }

        /**
         * The scheduler id and plan are read and cleared so they are closed or released once.
         * Telemetry runs inside try, so the plan is still released in finally if reporting throws.
         */
        private boolean claimTerminal(
                boolean success,
                int factId,
                java.util.Map<String, Object> fields
        ) {
            if (!terminal.compareAndSet(false, true)) return false;
            long schedulerId = schedulerRequestId;
            schedulerRequestId = 0L;
            if (schedulerId != 0L) {
                SchedulerNativeBridge.close(schedulerId);
            }
            LoadPlan plan = loadPlan;
            loadPlan = null;
            try {
                finishLegacySchedulerTelemetry(schedulerCompleted);
                if (!requestId.isEmpty()) {
                    MediationTelemetryHost.report(factId, fields);
                }
            } finally {
                if (plan != null) {
                    if (success) {
                        MediationControlBridge.submitFillSummaryAndRelease(
                                plan.getRequestId()
                        );
                    } else {
                        plan.release();
                    }
                }
            }
            return true;
        }

        /**
         * The loader class name is built from names. A network named N and an ad type named T give
         * the adapter package plus ".TapNTLoader". A failed lookup, construction or type match
         * reports fact 5 and skips only that route.
         */
        private List<AdapterBinding> createBindings(List<AdapterRoute> candidateRoutes) {
            if (candidateRoutes == null || candidateRoutes.isEmpty()) {
                return Collections.emptyList();
            }
            List<AdapterBinding> bindings = new ArrayList<>(candidateRoutes.size());
            for (AdapterRoute route : candidateRoutes) {
                AdNetworkType networkType = route.adNetworkType;
                String childClassName = "Tap" + networkType.getName() + adType.getName() + "Loader";
                String className = AdNetworkCapabilityDetector.getAdapterPackageName(networkType)
                        + "." + childClassName;
                try {
                    bindings.add(new AdapterBinding(
                            route, cachedLoaderPort(adType, className)
                    ));
                } catch (Exception exception) {
                    java.util.Map<String, Object> fields = routeTelemetryFields(
                            requestId, request, route
                    );
                    addErrorFields(fields, 3006, exception.getMessage());
                    MediationTelemetryHost.report(5, fields);
                } catch (LinkageError error) {
                    java.util.Map<String, Object> fields = routeTelemetryFields(
                            requestId, request, route
                    );
                    addErrorFields(fields, 3006, error.getMessage());
                    MediationTelemetryHost.report(5, fields);
                }
            }
            return bindings;
        }

        /**
         * Only bidding types 2, 3 and 4 have phases. The first attempt of each type records the
         * start time and reports the start fact, and later attempts of that type are ignored.
         */
        private synchronized void startLegacySchedulerPhase(int biddingType) {
            int phase = legacySchedulerPhaseStartFact(biddingType);
            if (phase <= 0 || legacySchedulerPhases.containsKey(biddingType)) return;
            legacySchedulerPhases.put(biddingType, System.currentTimeMillis());
            reportLegacySchedulerFact(phase, -1L);
        }

        /**
         * Reports each started phase's elapsed time; for example, a type 2 phase started at t and
         * finished at t + 150 reports fact 70 with delay 150. The summary facts appear only when
         * the scheduler completed or at least one phase started, so a request that failed during
         * setup reports none of them.
         */
        private synchronized void finishLegacySchedulerTelemetry(boolean success) {
            long completedAtMs = System.currentTimeMillis();
            boolean noStartedRoute = legacySchedulerPhases.isEmpty();
            for (Map.Entry<Integer, Long> phase : legacySchedulerPhases.entrySet()) {
                reportLegacySchedulerFact(
                        legacySchedulerPhaseCompleteFact(phase.getKey()),
                        Math.max(0L, completedAtMs - phase.getValue())
                );
            }
            legacySchedulerPhases.clear();
            if (success || !noStartedRoute) {
                reportLegacySchedulerFact(
                        65, -1L
                );
                reportLegacySchedulerFact(
                        success
                                ? 73
                                : 74,
                        -1L
                );
                reportLegacySchedulerFact(
                        66, 0L
                );
            }
        }

        /**
         * Skips bidding types that have no fact (0) and requests that have no id yet. A negative
         * delay means the delay field is left out.
         */
        private void reportLegacySchedulerFact(int factId, long delayMs) {
            if (factId <= 0 || requestId.isEmpty()) return;
            java.util.Map<String, Object> fields = requestTelemetryFields(
                    requestId, request, adType
            );
            fields.put("ad_request_time", startedAtMs);
            if (delayMs >= 0L) fields.put("delay", delayMs);
            MediationTelemetryHost.report(factId, fields);
        }

        // Maps a route's bidding type to the telemetry fact reported when its phase starts.
        private static int legacySchedulerPhaseStartFact(int biddingType) {
            if (biddingType == 2) {
                return 69;
            }
            if (biddingType == 3) {
                return 71;
            }
            if (biddingType == 4) {
                return 67;
            }
            return 0;
        }

        // Maps a route's bidding type to the telemetry fact reported when its phase completes.
        private static int legacySchedulerPhaseCompleteFact(int biddingType) {
            if (biddingType == 2) {
                return 70;
            }
            if (biddingType == 3) {
                return 72;
            }
            if (biddingType == 4) {
                return 68;
            }
            return 0;
        }
    }

    /**
     * The plan's space id is a string that must parse and equal the request's spaceId. A plan for
     * another space, an empty request id, no routes, or any thrown exception gives null, and open
     * then fails the load.
     */
    private static LoadPlan materializeLoadPlan(org.json.JSONObject runtime, long requestSpaceId) {
        if (runtime == null) return null;
        try {
            String requestId = runtime.getString("request_id");
            org.json.JSONObject load = runtime.getJSONObject("load");
            long routeSpaceId = Long.parseLong(load.getString("space_id"));
            if (routeSpaceId != requestSpaceId) return null;
            int adsCount = load.getInt("count");
            boolean preload = load.getBoolean("is_preload");
            boolean doubleWindow = load.getBoolean("double_window");
            int screenType = load.getInt("screen_type");
            org.json.JSONArray routes = runtime.getJSONArray("routes");
            ArrayList<AdapterRoute> projected = new ArrayList<>(routes.length());
            for (int index = 0; index < routes.length(); index++) {
                org.json.JSONObject item = routes.getJSONObject(index);
                // Each route keeps its array position, so routes later become bindings, route keys
                // and attempts in the runtime's order.
                projected.add(AdapterRoute.fromCoreProjection(
                        item.getInt("route_key"),
                        item.getJSONObject("code_bit"),
                        adsCount,
                        preload,
                        doubleWindow,
                        screenType
                ));
            }
            if (requestId.isEmpty() || projected.isEmpty()) return null;
            return new LoadPlan(requestId, Collections.unmodifiableList(projected));
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Used by handleControlError to choose the public code from the control error.
     */
    public static int publicLoadErrorCodeForControlError(int controlErrorCode) {
        return controlErrorCode == CONTROL_ERROR_SPACE_UNAVAILABLE
                ? PUBLIC_ERROR_NO_FILL
                : PUBLIC_ERROR_LOAD_FAILED;
    }

    /**
     * Every scheduler-side failure maps to the same public code.
     */
    public static int publicLoadErrorCodeForSchedulerFailure() {
        return PUBLIC_ERROR_LOAD_FAILED;
    }

    /**
     * The id, space and ad type are each written under two keys. Missing parts are left out
     * instead of being written as null.
     */
    private static java.util.Map<String, Object> requestTelemetryFields(
            String requestId,
            DirichletAdRequest request,
            AdType adType
    ) {
        java.util.Map<String, Object> fields = new java.util.HashMap<>();
        if (requestId != null && !requestId.isEmpty()) {
            fields.put("request_id", requestId);
            fields.put("ad_request_id", requestId);
        }
        if (request != null) {
            fields.put("ad_space_id", request.spaceId);
            fields.put("space_id", request.spaceId);
            fields.put("width", request.expressViewAcceptedWidth);
            fields.put("height", request.expressViewAcceptedHeight);
        }
        if (adType != null) {
            String name = adType.getName();
            fields.put("ad_space_type", name);
            fields.put("ad_type", name);
        }
        return fields;
    }

    /**
     * The ad type comes from the route, not from the request's AdType.
     */
    private static java.util.Map<String, Object> routeTelemetryFields(
            String requestId,
            DirichletAdRequest request,
            AdapterRoute route
    ) {
        java.util.Map<String, Object> fields = requestTelemetryFields(
                requestId, request, route == null ? null : route.adType
        );
        if (route != null) {
            fields.put(ROUTE_KEY_FIELD, route.routeKey);
        }
        return fields;
    }

    /**
     * Shared base for every loader type. The space id, ad count and preload flag come from the
     * route; size and query data come from the caller's request.
     */
    private static AdapterLoadRequest baseRequest(
            AdapterRoute route,
            DirichletAdRequest request
    ) {
        return new AdapterLoadRequest(
                route.networkSpaceId,
                request.expressViewAcceptedWidth,
                request.expressViewAcceptedHeight,
                route.adsCount,
                route.preload,
                request.minaId,
                request.query
        );
    }

    /**
     * The boolean passed here is true only when the route's own ad type is NativeFeedAd.
     */
    private static AdapterSplashLoadRequest splashRequest(
            AdapterRoute route,
            DirichletAdRequest request
    ) {
        return new AdapterSplashLoadRequest(
                baseRequest(route, request),
                request.expressImageAcceptedWidth,
                request.expressImageAcceptedHeight,
                route.screenType,
                route.adType == AdType.NativeFeedAd,
                route.allowCached,
                route.doubleWindow,
                route.timeout
        );
    }

    /**
     * Adds the image size, screen type and reward fields on top of the base request; the native
     * flag is computed as in splashRequest.
     */
    private static AdapterRewardLoadRequest rewardRequest(
            AdapterRoute route,
            DirichletAdRequest request
    ) {
        return new AdapterRewardLoadRequest(
                baseRequest(route, request),
                request.expressImageAcceptedWidth,
                request.expressImageAcceptedHeight,
                route.screenType,
                route.adType == AdType.NativeFeedAd,
                request.rewardAmount,
                request.rewardName,
                request.userId,
                request.extra1
        );
    }

    /**
     * Interstitial loads get the route's insert style and timeout on top of the base request.
     */
    private static AdapterInterstitialLoadRequest interstitialRequest(
            AdapterRoute route,
            DirichletAdRequest request
    ) {
        return new AdapterInterstitialLoadRequest(
                baseRequest(route, request),
                route.insertStyle,
                route.adType == AdType.NativeFeedAd,
                route.timeout
        );
    }

    /**
     * A null message is stored as an empty string. The hash is added only for a non-empty message.
     */
    private static void addErrorFields(
            java.util.Map<String, Object> fields,
            int errorCode,
            String errorMessage
    ) {
        fields.put("error_code", errorCode);
        String message = errorMessage == null ? "" : errorMessage;
        fields.put("error_msg", message);
        if (!message.isEmpty()) {
            fields.put("error_msg_hash", message.hashCode());
        }
    }

    /**
     * Each destroy is isolated, so one throwing candidate does not stop the rest from being
     * destroyed; null entries are skipped.
     */
    private static void destroyCandidates(List<DirichletAd> candidates) {
        if (candidates == null) return;
        for (DirichletAd candidate : candidates) {
            if (candidate == null) continue;
            try {
                candidate.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Same isolation as destroyCandidates, applied to raw sessions that are not wrapped.
     */
    private static void destroySessions(List<? extends AdapterAdSession> sessions) {
        if (sessions == null) return;
        for (AdapterAdSession session : sessions) {
            if (session == null) continue;
            try {
                session.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * One LoaderPort per loader class name. The name already contains the ad type name, and the
     * map is guarded by its own monitor.
     */
    private static final Map<String, LoaderPort> ADAPTER_LOADERS = new HashMap<>();

    private static LoaderPort cachedLoaderPort(
            AdType adType,
            String className
    ) throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException {
        // Holding the lock through reflection means concurrent first requests create a single
        // instance. A failed creation is not cached, so the next request tries again.
        synchronized (ADAPTER_LOADERS) {
            LoaderPort existing = ADAPTER_LOADERS.get(className);
            if (existing != null) return existing;
            // Needs a public or accessible no-argument constructor. Reflection errors reach
            // createBindings as checked exceptions or a LinkageError.
            Class<?> loaderClass = Class.forName(className);
            Object loader = loaderClass
                    .getDeclaredConstructor()
                    .newInstance();
            LoaderPort created = loaderPort(adType, loader);
            ADAPTER_LOADERS.put(className, created);
            return created;
        }
    }

    /**
     * The request's ad type and the loader's interface must both match; the first matching pair
     * decides. A loader of another SPI throws IllegalStateException, which createBindings catches
     * and reports for that route.
     */
    private static LoaderPort loaderPort(AdType adType, Object loader) {
        if (adType == AdType.Banner && loader instanceof AdapterBannerLoader) {
            return compose(
                    (context, route, request, callback) -> ((AdapterBannerLoader) loader).load(
                            context,
                            baseRequest(route, request),
                            callback
                    ),
                    MediationAdFactory::bannerCandidate
            );
        }
        if (adType == AdType.ExpressFeedAd && loader instanceof AdapterExpressFeedLoader) {
            return compose(
                    (context, route, request, callback) -> ((AdapterExpressFeedLoader) loader).load(
                            context,
                            baseRequest(route, request),
                            callback
                    ),
                    MediationAdFactory::expressFeedCandidate
            );
        }
        if (adType == AdType.NativeFeedAd && loader instanceof AdapterNativeFeedLoader) {
            return compose(
                    (context, route, request, callback) -> ((AdapterNativeFeedLoader) loader).load(
                            context,
                            baseRequest(route, request),
                            callback
                    ),
                    MediationAdFactory::nativeFeedCandidate
            );
        }
        if (adType == AdType.InterstitialAd && loader instanceof AdapterInterstitialLoader) {
            return compose(
                    (context, route, request, callback) -> ((AdapterInterstitialLoader) loader).load(
                            context,
                            interstitialRequest(route, request),
                            callback
                    ),
                    MediationAdFactory::interstitialCandidate
            );
        }
        if (adType == AdType.SplashAd && loader instanceof AdapterSplashLoader) {
            return compose(
                    (context, route, request, callback) -> ((AdapterSplashLoader) loader).load(
                            context,
                            splashRequest(route, request),
                            callback
                    ),
                    MediationAdFactory::splashCandidate
            );
        }
        if (adType == AdType.RewardedAd && loader instanceof AdapterRewardLoader) {
            return compose(
                    (context, route, request, callback) -> ((AdapterRewardLoader) loader).load(
                            context,
                            rewardRequest(route, request),
                            callback
                    ),
                    MediationAdFactory::rewardCandidate
            );
        }
        throw new IllegalStateException("loader does not implement the " + adType + " adapter SPI");
    }

    /**
     * Joins a typed provider load and a factory into a LoaderPort. Sessions are wrapped in order,
     * and the attempt callback receives either the wrapped candidates or one failure.
     */
    private static <S extends AdapterAdSession> LoaderPort compose(
            ProviderLoad<S> providerLoad,
            CandidateFactory<S> factory
    ) {
        return (context, route, request, callback) -> providerLoad.load(
                context,
                route,
                request,
                new AdapterLoadCallback<S>() {
                    @Override
                    public void onSuccess(List<S> sessions) {
                        // A null or empty session list becomes an empty success, which
                        // handleSuccess turns into outcome 2.
                        if (sessions == null || sessions.isEmpty()) {
                            callback.onSuccess(Collections.emptyList());
                            return;
                        }
                        List<DirichletAd> candidates = new ArrayList<>(sessions.size());
                        try {
                            for (S session : sessions) {
                                if (session == null) continue;
                                DirichletAd candidate = factory.create(session);
                                if (candidate == null) {
                                    // A session that the factory cannot wrap is destroyed here so
                                    // it is not leaked.
                                    session.destroy();
                                } else {
                                    candidates.add(candidate);
                                }
                            }
                            callback.onSuccess(candidates);
                        } catch (Throwable throwable) {
                            // On a throw, every session in the list is destroyed, including ones
                            // already wrapped, and the attempt gets failure 3006 instead of a
                            // partial list.
                            destroySessions(sessions);
                            callback.onFailure(
                                    3006,
                                    "adapter session normalization failed: "
                                            + throwable.getClass().getSimpleName()
                            );
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // Provider failures reach the attempt unchanged, keeping their own code
                        // and message.
                        callback.onFailure(errorCode, errorMessage);
                    }
                }
        );
    }
}
