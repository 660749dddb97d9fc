/*
 * Runs a singleton security module that establishes device identity for ad requests. Startup
 * validates a stored security package, loads a WebAssembly module and opens a session; the manager
 * then resolves an EID once and uploads enrich requests whose responses carry a device token. Ad
 * callbacks (load, show, close, motion, click) open and close playback windows inside the module
 * and queue debounced enrich uploads on a single-thread scheduler. Separate monitors guard
 * startup, playback windows, the enrich slot and caps, the pending enrich trigger, and signal
 * profiles. Collection needs global config ready, an observed ad request, remote enablement and
 * the Android privacy policy.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.internal.utils.FinstallIdManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONObject;

/**
 * Ionia identity lifecycle: security module startup, EID resolve and device token enrich.
 */
public final class IoniaIdentityManager {

    private static final String TAG = "IoniaIdentity";
    private static final String SP_KEY_LAST_PROFILE_HASH = "last_profile_hash";
    /**
     * Number of request attempts made by one doResolve run; resolveAttempted then keeps any later
     * resolve from running in this process.
     */
    private static final int MAX_RESOLVE_RETRY = 3;
    /**
     * Caps how many distinct signal profiles applySignalProfileSync may apply per process;
     * re-applying the last profile is skipped and not counted.
     */
    private static final int MAX_SIGNAL_PROFILES_PER_PROCESS = 5;
    /**
     * Attempts per doEnrich call; the 1-based attempt number is written into each enrich body.
     */
    private static final int MAX_ENRICH_RETRY = 2;
    /**
     * Per-process cap on reserved baseline get_ads enrich uploads; a failed upload gives its slot
     * back in finishGetAdsEnrich.
     */
    private static final int MAX_BASELINE_GET_ADS_ENRICH_PER_PROCESS = 10;
    /**
     * Per-process cap on reserved behavior-lane get_ads enrich uploads, refunded on failure like
     * the baseline cap.
     */
    private static final int MAX_BEHAVIOR_GET_ADS_ENRICH_PER_PROCESS = 200;
    /**
     * Reason codes passed to toEnrichInput to tell a cold-start upload from a get_ads upload.
     */
    private static final int ENRICH_REASON_COLD_START = 1;
    private static final int ENRICH_REASON_GET_ADS = 2;
    /**
     * Command identifiers passed as the first argument to the module's exec and request-building
     * calls.
     */
    private static final int CMD_SESSION_INIT = 1;
    private static final int CMD_SET_EID = 2;
    private static final int CMD_SET_DEVICE_TOKEN = 3;
    private static final int CMD_RESOLVE = 16;
    private static final int CMD_ENRICH = 17;
    private static final int CMD_PENDING_BEHAVIOR_COUNT = 18;
    private static final int CMD_LAST_SENSOR_WINDOW_IDS = 19;
    private static final int CMD_STOP_AD_PLAYBACK_WINDOW = 21;
    private static final int CMD_CONFIRM_AD_PLAYBACK_WINDOW = 22;
    private static final int CMD_CONFIRM_SENSOR_WINDOWS = 145;
    private static final int CMD_APPLY_SIGNAL_PROFILE = 24;
    private static final int CMD_LAST_MOTION_WINDOW_IDS = 25;
    private static final int CMD_LAST_SIGNAL_PROFILE_STATUS = 26;
    private static final int CMD_SET_SIGNAL_MASK = 27;
    private static final int CMD_RECORD_AD_CLICK_MARKER = 28;
    private static final int CMD_START_AD_PLAYBACK_WINDOW = 30;
    private static final int CMD_RESTRICT_AD_PLAYBACK_WINDOW = 31;
    /**
     * 16 MiB limit on a response body; readPlaintextResponse rejects a larger declared length or
     * more buffered bytes than this.
     */
    private static final long MAX_SECURITY_RESPONSE_BYTES = 16 * 1024 * 1024;

    /**
     * Created eagerly, so the constructor's privacy-policy listener is registered once when the
     * class initializes.
     */
    private static final IoniaIdentityManager INSTANCE = new IoniaIdentityManager();

    /**
     * Guards started and starting transitions, pendingConfig and the deferred startup correlation
     * ids.
     */
    private final Object lock = new Object();

    /**
     * Set once by onGlobalConfigReady; collection masks, resolve, enrich and installed-app access
     * all stay off until it is true.
     */
    private volatile boolean globalConfigReady;
    /**
     * True after startInternal succeeded; cleared if a later startup attempt fails, since
     * finishStartupAttempt stores its result.
     */
    private volatile boolean started;
    /**
     * Reserved under lock by a startup attempt or a resolve run; while true, configs queue as
     * pendingConfig and get_ads enriches are deferred.
     */
    private volatile boolean starting;
    /**
     * Single in-flight slot shared by cold-start and get_ads enrich, guarded by getAdsLimitLock
     * and released by finishGetAdsEnrich.
     */
    private boolean getAdsEnrichInFlight;
    /**
     * Latest correlation ids recorded by executeGetAdsEnrich while starting is set;
     * finishStartupAttempt replays one of them, preferring the behavior entry.
     */
    private String deferredStartupBaselineCorrelationId;
    private String deferredStartupBehaviorCorrelationId;
    private String deferredStartupBehaviorAdId;
    /**
     * Latest correlation ids recorded while an enrich holds the in-flight slot; finishGetAdsEnrich
     * replays one of them, preferring behavior.
     */
    private String deferredBaselineCorrelationId;
    private String deferredBehaviorCorrelationId;
    private String deferredBehaviorAdId;
    /**
     * Ensures the cold-start enrich upload is attempted at most once per process.
     */
    private final AtomicBoolean coldStartEnrichAttempted = new AtomicBoolean();
    /**
     * Prevents a second cold-start dispatch while one is queued or waiting for a retry.
     */
    private final AtomicBoolean coldStartEnrichScheduled = new AtomicBoolean();
    /**
     * Set when a resolve run reserves startup, so the EID resolve runs at most once per process.
     */
    private final AtomicBoolean resolveAttempted = new AtomicBoolean();
    /**
     * Prevents queuing a second resolve task while one is queued or running.
     */
    private final AtomicBoolean resolveScheduled = new AtomicBoolean();
    /**
     * Newest config received while starting; consumed and applied by finishStartupAttempt.
     */
    private IoniaIdentityConfig pendingConfig;
    /**
     * Config with device ids in use by the running module; null until startup or a test sets it.
     */
    private volatile IoniaIdentityConfig activeConfig;
    /**
     * Set by applyDisabled when remote config turns the feature off after start; it zeroes the
     * behavior mask and blocks uploads.
     */
    private volatile boolean remotelyDisabled;
    /**
     * Bumped on every privacy, config or module change; installed-app results captured under an
     * older value are replaced by DENIED.
     */
    private final AtomicLong installedAppsPrivacyGeneration = new AtomicLong();
    /**
     * Module published after a successful session init; read through activeModule() where an
     * unloaded module must count as absent.
     */
    private volatile WasmModule activeModule;
    /**
     * Set by the first onAdLoadRequested; collection masks stay zero until both this and
     * globalConfigReady are set.
     */
    private volatile boolean adRequestObserved;
    /**
     * Set when an ad load arrives while cold-start prerequisites already hold; coldStartReady
     * requires it.
     */
    private volatile boolean coldStartLoadAccepted;
    /**
     * Output of the last applied signal profile, sent with each enrich attempt and cleared only
     * after an upload returns a device token.
     */
    private volatile byte[] pendingExtraData;
    /**
     * Latest profile from applySignalProfile, decoded and applied lazily by applySignalProfileSync
     * before each enrich.
     */
    private volatile String pendingSignalProfileBase64;
    private volatile String lastAppliedProfileBase64;
    private int signalProfileAppliedCount;
    private volatile String eid;
    private volatile String deviceToken;
    /**
     * Mask last accepted by the module; null means unknown, which forces the next refresh to send
     * the mask.
     */
    private volatile Long appliedSignalMask;
    private final Object signalProfileLock = new Object();
    private final Object getAdsLimitLock = new Object();
    private int baselineGetAdsEnrichUploadedCount;
    private int behaviorGetAdsEnrichUploadedCount;
    /**
     * Which per-process budget an in-flight enrich was charged to; COLD_START has no counter and
     * is never refunded.
     */
    public enum GetAdsEnrichLane {
        COLD_START,
        BASELINE,
        BEHAVIOR
    }
    /**
     * Call currently executing in sendRequest, cleared only by the thread that set it.
     */
    private volatile Call inFlightCall;
    private final Object playbackWindowLock = new Object();
    /**
     * Show ids seen before any module was active, in arrival order;
     * publishActiveModuleAndReplayWindows opens them and clears the set.
     */
    private final Set<String> pendingPlaybackWindows = new LinkedHashSet<>();
    /**
     * Open playback windows keyed by show id, mapped to the collection mask the window was opened
     * or restricted with.
     */
    private final Map<String, Long> activePlaybackWindows = new LinkedHashMap<>();
    /**
     * Latched on the first failed motion bridge call and never reset.
     */
    private final AtomicBoolean playbackMotionBridgeFailureLogged = new AtomicBoolean();
    /**
     * One worker runs show, close, motion, click and privacy tasks in submission order, so window
     * changes never race each other.
     */
    private final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TapAd-IoniaPlayback");
        return thread;
    });
    /**
     * Minimum delay before a behavior-priority enrich fires, letting closely spaced triggers
     * collapse into one upload.
     */
    private static final long BEHAVIOR_ENRICH_DEBOUNCE_MS = 2000L;
    /**
     * Retry delay used whenever the IO executor rejects a task.
     */
    private static final long IO_EXECUTOR_RETRY_MS = 1000L;
    /**
     * Longest wait for an asynchronous module load before awaitModule gives up and returns null.
     */
    private static final long MODULE_LOAD_TIMEOUT_MS = 8_000L;
    /**
     * After a baseline enrich has waited this long behind a live rendered surface, retries slow
     * from every 1000 ms to every 5000 ms.
     */
    private static final long ACTIVE_SURFACE_OVERDUE_MS = 30000L;
    private static final long ACTIVE_SURFACE_OVERDUE_RETRY_MS = 5000L;
    private static final long ACTIVE_SURFACE_RETRY_MS = 1000L;
    /**
     * Daemon scheduler used for debounced enrich triggers and for every delayed retry in this
     * class.
     */
    private final ScheduledExecutorService enrichTriggerExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TapAd-IoniaEnrichTrigger");
        thread.setDaemon(true);
        return thread;
    });
    private final Object enrichTriggerLock = new Object();
    /**
     * Single pending enrich slot guarded by enrichTriggerLock; the since-time marks when the slot
     * first filled and drives overdue backoff.
     */
    private String pendingEnrichCorrelationId;
    private String pendingEnrichAdId;
    private boolean pendingEnrichBehaviorPriority;
    private long pendingEnrichSinceElapsedMs;
    private boolean pendingEnrichOverdueLogged;
    /**
     * Incremented on each reschedule; a timer whose captured generation no longer matches does
     * nothing when it fires.
     */
    private long enrichTriggerGeneration;
    private ScheduledFuture<?> scheduledEnrichTrigger;

    /** Click marker kind: a provider-declared click. */
    public static final int CLICK_KIND_PROVIDER_DECLARED = 1;

    /** Click marker kind: a click on a provider-declared creative element. */
    public static final int CLICK_KIND_PROVIDER_DECLARED_CREATIVE = 2;

    /**
     * Registers for privacy changes so installed-app access is invalidated and playback windows
     * are restricted when the policy changes.
     */
    private IoniaIdentityManager() {
        AndroidPrivacyPolicy.addListener(this::onPrivacyPolicyChanged);
    }

    public static IoniaIdentityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Marks global config ready, then loads the remote config and starts or refreshes the security
     * module.
     */
    public void onGlobalConfigReady(Context context, long mediaId) {
        globalConfigReady = true;
        refreshFromPlatformState(context, mediaId);
    }

    /** Records an ordinary ad-load attempt as an identity trigger. */
    public void onAdLoadRequested() {
        // Readiness is sampled before this load marks adRequestObserved, so only a load arriving
        // after the prerequisites hold accepts cold start.
        boolean wasColdStartReady = coldStartPrerequisitesReady();
        try {
            // Refreshes cached identifiers before marking the request observed; failures are
            // ignored so the load path never breaks.
            AndroidEnvironmentHost.refreshAdRequestIdentifierCache(AppContextHolder.get());
        } catch (Throwable ignored) {
            // Foreground load observation must not depend on best-effort provider snapshots.
        }
        adRequestObserved = true;
        scheduleResolve();
        // Once accepted, coldStartLoadAccepted stays true, so later readiness changes can still
        // trigger the cold-start enrich via scheduleColdStartEnrich.
        if (wasColdStartReady) {
            coldStartLoadAccepted = true;
            scheduleColdStartEnrich();
        }
    }

    /**
     * Opens a playback window for the show, or queues it until a security module is active.
     */
    public void onAdPlaybackShow(String showId, String adId) {
        // Both ids are required; a blank one drops the event without touching any window.
        if (TextUtils.isEmpty(showId) || TextUtils.isEmpty(adId)) {
            return;
        }
        synchronized (playbackWindowLock) {
            // When behavior collection is off, any open window is stopped and queued shows are
            // discarded instead of opening a new one.
            if (!allowsBehaviorCollection()) {
                revokePlaybackWindows();
                return;
            }
            WasmModule module = activeModule();
            // Without a live module the show is remembered and opened later when startup publishes
            // the module.
            if (module == null) {
                pendingPlaybackWindows.add(showId);
                return;
            }
            // The guard lambda passed to the guarded call accepts the payload only if its first
            // u32 is 1 and the u64 at offset 4 still equals the current behavior mask, so a
            // privacy change after the payload was built makes it return false.
            startPlaybackWindow(
                    (code, payload) -> module.callGuardedSecurityExecSync(code, payload, () -> {
                        if (!allowsBehaviorCollection()) {
                            return false;
                        }
                        return new Codec.Reader(payload).readU32() == 1
                                && ByteBuffer.wrap(payload)
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .getLong(4) == behaviorCollectionMask();
                    }),
                    showId);
        }
    }

    /** Dispatches {@link #onAdPlaybackShow} on the playback worker. */
    public void onAdPlaybackShowAsync(String showId, String adId) {
        executePlaybackTask("show", () -> onAdPlaybackShow(showId, adId));
    }

    /** Reschedules a pending enrich immediately once a rendered surface has closed. */
    public void onSelfRenderedSurfaceClosed() {
        // Restarts the pending enrich with no delay; drainPendingEnrich still rechecks for other
        // live surfaces before sending a baseline.
        synchronized (enrichTriggerLock) {
            if (!TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                schedulePendingEnrichLocked(0L);
            }
        }
    }

    /** Closes the show's playback window and schedules a behavior enrich for it. */
    public void onAdPlaybackClose(String showId, String adId) {
        if (TextUtils.isEmpty(showId) || TextUtils.isEmpty(adId)) {
            return;
        }
        synchronized (playbackWindowLock) {
            // Removing the queued show first keeps a show that never opened from being replayed
            // after it closed.
            pendingPlaybackWindows.remove(showId);
            if (!allowsBehaviorCollection()) {
                revokePlaybackWindows();
                return;
            }
            WasmModule module = activeModule();
            if (module == null) {
                return;
            }
            // Only windows this manager opened are stopped; closing an unknown show schedules no
            // enrich.
            if (!activePlaybackWindows.containsKey(showId)) {
                return;
            }
            // If the stop call throws, the window stays tracked and the exception skips the
            // enrich; the async wrapper swallows it.
            module.callSecurityExecSync(CMD_STOP_AD_PLAYBACK_WINDOW, playbackWindowPayload(showId));
            activePlaybackWindows.remove(showId);
        }
        // Called after releasing the window lock; the ad id goes in as the correlation id and the
        // show id fills the ad-id slot.
        enrichAfterBehaviorWindow(adId, showId);
    }

    /** Dispatches {@link #onAdPlaybackClose} on the playback worker. */
    public void onAdPlaybackCloseAsync(String showId, String adId) {
        executePlaybackTask("close", () -> onAdPlaybackClose(showId, adId));
    }

    /**
     * Schedules a baseline enrich with no debounce for this ad response's correlation id.
     */
    public void enrichAfterGetAds(String correlationId) {
        scheduleGetAdsEnrich(correlationId, false);
    }

    private void enrichAfterBehaviorWindow(String correlationId, String adId) {
        scheduleGetAdsEnrich(correlationId, adId, true, 0L);
    }

    private void scheduleGetAdsEnrich(String correlationId, boolean behaviorPriority) {
        scheduleGetAdsEnrich(correlationId, "", behaviorPriority, 0L);
    }

    private void scheduleGetAdsEnrich(String correlationId, boolean behaviorPriority, long sequencingDelayMs) {
        scheduleGetAdsEnrich(correlationId, "", behaviorPriority, sequencingDelayMs);
    }

    private void scheduleGetAdsEnrich(String correlationId, String adId, boolean behaviorPriority,
            long sequencingDelayMs) {
        // A blank correlation id schedules nothing.
        if (TextUtils.isEmpty(correlationId)) {
            return;
        }
        // Delay is the larger of the behavior debounce and the sequencing delay; behavior with
        // 1000 ms gives 2000 ms, baseline with 1000 ms gives 1000 ms, negatives become 0.
        long delay = Math.max(
                behaviorPriority ? BEHAVIOR_ENRICH_DEBOUNCE_MS : 0L,
                Math.max(0L, sequencingDelayMs));
        synchronized (enrichTriggerLock) {
            long now = SystemClock.elapsedRealtime();
            // Only the first trigger into an empty slot sets the wait start, so overdue backoff
            // counts from the oldest unsent request.
            if (TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                pendingEnrichSinceElapsedMs = now;
                pendingEnrichOverdueLogged = false;
            }
            // A behavior request always replaces the pending ids, while a baseline replaces only a
            // baseline; the timer is still reset with this call's delay.
            if (behaviorPriority || !pendingEnrichBehaviorPriority) {
                pendingEnrichCorrelationId = correlationId;
                pendingEnrichAdId = behaviorPriority && adId != null ? adId : "";
            }
            // Priority is sticky: once a behavior request is pending, the slot keeps behavior
            // priority until drained.
            pendingEnrichBehaviorPriority |= behaviorPriority;
            schedulePendingEnrichLocked(delay);
        }
    }

    private void drainPendingEnrich(long generation) {
        String correlationId;
        String adId;
        boolean behaviorPriority;
        // While a rendered surface is live, a baseline enrich is rescheduled without consuming
        // its pending payload.
        synchronized (enrichTriggerLock) {
            // A stale generation means a newer timer replaced this one, and an empty slot means
            // another drain already took the request.
            if (generation != enrichTriggerGeneration || TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                return;
            }
            scheduledEnrichTrigger = null;
            // While a rendered surface is live, a baseline stays pending and is retried every 1000
            // ms, or every 5000 ms once it has waited 30000 ms; for example, 31000 ms waited gives
            // a 5000 ms retry.
            if (hasLiveRenderedSurface() && !pendingEnrichBehaviorPriority) {
                long waitedMs = Math.max(0L,
                        SystemClock.elapsedRealtime() - pendingEnrichSinceElapsedMs);
                if (waitedMs >= ACTIVE_SURFACE_OVERDUE_MS && !pendingEnrichOverdueLogged) {
                    pendingEnrichOverdueLogged = true;
                }
                schedulePendingEnrichLocked(
                        waitedMs >= ACTIVE_SURFACE_OVERDUE_MS
                                ? ACTIVE_SURFACE_OVERDUE_RETRY_MS
                                : ACTIVE_SURFACE_RETRY_MS);
                return;
            }
            // Takes and clears the slot under the lock, then runs the enrich outside it so a new
            // trigger can queue meanwhile.
            correlationId = pendingEnrichCorrelationId;
            adId = pendingEnrichAdId;
            behaviorPriority = pendingEnrichBehaviorPriority;
            pendingEnrichCorrelationId = null;
            pendingEnrichAdId = null;
            pendingEnrichBehaviorPriority = false;
            pendingEnrichSinceElapsedMs = 0L;
            pendingEnrichOverdueLogged = false;
        }
        executeGetAdsEnrich(correlationId, adId, behaviorPriority);
    }

    /**
     * Caller must hold enrichTriggerLock. cancel(false) lets a drain already running finish, but
     * the bumped generation makes a superseded drain exit early.
     */
    private void schedulePendingEnrichLocked(long delayMs) {
        ScheduledFuture<?> previous = scheduledEnrichTrigger;
        if (previous != null) {
            previous.cancel(false);
        }
        long generation = ++enrichTriggerGeneration;
        scheduledEnrichTrigger = enrichTriggerExecutor.schedule(
                () -> drainPendingEnrich(generation),
                Math.max(0L, delayMs),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Any failure reading surface state counts as no live surface, so enrich is not held back
     * indefinitely.
     */
    private static boolean hasLiveRenderedSurface() {
        try {
            return DirichletRuntime.getInstance().surfaceSessions().hasLiveRenderedSurface();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Forwards a sampled motion event into the show's active playback window. */
    public void recordAdPlaybackMotionEvent(String showId, String adId, MotionEvent event) {
        // Losing motion permission stops all windows even when this event would otherwise be
        // ignored.
        if (!allowsMotionCollection()) {
            revokePlaybackWindows();
            return;
        }
        // Only down, up, cancel and pointer down/up actions are forwarded; moves and other actions
        // are dropped.
        if (TextUtils.isEmpty(showId) || TextUtils.isEmpty(adId) || event == null
                || !shouldSampleMotionAction(event.getActionMasked())) {
            return;
        }
        synchronized (playbackWindowLock) {
            // Permission and the window are rechecked under the lock because the async path can
            // run long after the event arrived.
            if (!allowsMotionCollection() || !activePlaybackWindows.containsKey(showId)) {
                return;
            }
            WasmModule module = activeModule();
            if (module == null) {
                return;
            }
            // A failed bridge call only latches the flag; the window stays open.
            if (!module.recordSecurityMotionEvent(showId, event)) {
                playbackMotionBridgeFailureLogged.compareAndSet(false, true);
            }
        }
    }

    /**
     * Copies the motion event and forwards it on the playback worker; the copy is recycled there.
     */
    public void recordAdPlaybackMotionEventAsync(String showId, String adId, MotionEvent event) {
        // Cheap checks run on the caller thread so no copy is made for an event that would be
        // dropped.
        if (!allowsMotionCollection()) {
            return;
        }
        if (TextUtils.isEmpty(showId) || TextUtils.isEmpty(adId) || event == null
                || !shouldSampleMotionAction(event.getActionMasked())) {
            return;
        }
        // The copy outlives the original event's dispatch; it is recycled after the worker runs or
        // when the worker rejects the task, once in either case.
        MotionEvent copy = MotionEvent.obtain(event);
        try {
            playbackExecutor.execute(() -> {
                try {
                    recordAdPlaybackMotionEvent(showId, adId, copy);
                } catch (Throwable ignored) {
                    // Provider touch handling is independent of optional motion delivery.
                } finally {
                    copy.recycle();
                }
            });
        } catch (RejectedExecutionException ignored) {
            copy.recycle();
        }
    }

    /**
     * Records a click marker in an already-open playback window.
     */
    public void recordAdClickMarker(String showId, String adId, int clickKind) {
        // A marker is recorded only inside a window that is already open; clicks for unopened
        // shows are dropped.
        if (TextUtils.isEmpty(showId) || TextUtils.isEmpty(adId) || !isProviderClickMarkerEnabled()) {
            return;
        }
        synchronized (playbackWindowLock) {
            if (!allowsBehaviorCollection() || !activePlaybackWindows.containsKey(showId)) {
                return;
            }
            WasmModule module = activeModule();
            if (module == null) {
                return;
            }
            // Marker payload is the show id string followed by the click kind as u32.
            module.callSecurityExecSync(
                    CMD_RECORD_AD_CLICK_MARKER,
                    clickMarkerPayload(showId, clickKind));
        }
    }

    public void recordAdClickMarkerAsync(String showId, String adId, int clickKind) {
        if (TextUtils.isEmpty(showId) || TextUtils.isEmpty(adId) || !isProviderClickMarkerEnabled()) {
            return;
        }
        executePlaybackTask("click-marker", () -> recordAdClickMarker(showId, adId, clickKind));
    }

    /** Whether providers may open their own sensor windows. */
    public boolean isProviderSensorWindowEnabled() {
        // Requires a started module, non-zero behavior collection and the remote provider sensor
        // window switch.
        if (!started || !allowsBehaviorCollection()) {
            return false;
        }
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.enabled && config.providerSensorWindowEnabled;
    }

    /** Whether providers may forward touch events. */
    public boolean isProviderTouchObservationEnabled() {
        // Needs everything the sensor window check needs plus motion permission and the touch
        // switch.
        if (!started || !allowsBehaviorCollection()) {
            return false;
        }
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.enabled && allowsMotionCollection()
                && config.providerSensorWindowEnabled && config.providerTouchEnabled;
    }

    /** Whether providers may record click markers. */
    public boolean isProviderClickMarkerEnabled() {
        // Click markers need sensor windows enabled plus their own config switch.
        if (!isProviderSensorWindowEnabled()) {
            return false;
        }
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.providerClickMarkerEnabled;
    }

    /**
     * Returns the cached EID, otherwise loads it from device storage; an empty stored value is
     * re-read on the next call.
     */
    public String getEid(Context context) {
        if (!TextUtils.isEmpty(eid)) {
            return eid;
        }
        if (context == null) {
            return "";
        }
        eid = AdnDeviceManager.getInstance(context.getApplicationContext()).getEid();
        return eid;
    }

    /** Invalidates installed-app access and reapplies the privacy limits to playback windows. */
    private void onPrivacyPolicyChanged() {
        // Bumping the generation first turns any installed-app collection still in flight into a
        // DENIED result.
        installedAppsPrivacyGeneration.incrementAndGet();
        synchronized (playbackWindowLock) {
            // With no module and no windows there is nothing to restrict, so the worker task is
            // skipped.
            if (activeModule == null && pendingPlaybackWindows.isEmpty()
                    && activePlaybackWindows.isEmpty()) {
                return;
            }
        }
        // Sensor permission is sampled now; if it is denied, the task removes the 0x40000 bit from
        // every window before the full policy is reapplied.
        boolean stopMotionWindows = !AndroidPrivacyPolicy.allowsSensor();
        executePlaybackTask("privacy", () -> {
            if (stopMotionWindows) {
                restrictPlaybackWindows(behaviorCollectionMask() & ~0x40000L);
            }
            applyPrivacyPolicy();
        });
    }

    /**
     * Runs the task on the playback worker, swallowing its exceptions; a task the worker rejects
     * is dropped.
     */
    private void executePlaybackTask(String operation, Runnable task) {
        try {
            playbackExecutor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable ignored) {
                    // An asynchronous provider notification must not leak across the SDK boundary.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The playback worker no longer accepts tasks.
        }
    }

    private void refreshFromPlatformState(Context context, long mediaId) {
        // Without an application context nothing is loaded or started.
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            return;
        }
        AdnPlatformStateStore store = AdnPlatformStateStore.get();
        store.init(appContext);
        IoniaIdentityConfig config = IoniaIdentityConfig.fromPlatformState(mediaId, store.ioniaState());
        // The security update check runs on each refresh, before the startup decision.
        IoniaSecurityUpdater.get(appContext)
                .maybeUpdate(IoniaSecurityUpdate.fromPlatformState(store.ioniaState()));
        boolean initializeRuntime;
        synchronized (lock) {
            // A startup in progress keeps only the newest config; finishStartupAttempt applies it
            // afterwards.
            if (starting) {
                pendingConfig = config;
                return;
            }
            // Runtime work is needed when the config is disabled or nothing has started; starting
            // is reserved only for an enabled startup.
            initializeRuntime = !config.enabled || !started;
            if (config.enabled && initializeRuntime) {
                starting = true;
            }
        }
        if (!config.enabled) {
            applyDisabled();
            return;
        }
        // On an already running module, the refreshed config replaces the active one and the
        // signal mask is reapplied on the playback worker.
        remotelyDisabled = false;
        if (!initializeRuntime) {
            activeConfig = enrichConfig(appContext, config);
            installedAppsPrivacyGeneration.incrementAndGet();
            executePlaybackTask("signal-mask", this::applyPrivacyPolicy);
            scheduleResolve();
            scheduleColdStartEnrich();
            return;
        }

        // Startup can block up to the module load timeout, so it runs on the IO executor; the
        // finally always clears starting.
        if (AsyncExecutor.tryExecuteIO(() -> {
            boolean ready = false;
            try {
                IoniaIdentityConfig enrichedConfig = enrichConfig(appContext, config);
                ready = startInternal(appContext, enrichedConfig);
            } catch (Throwable t) {
                // Startup may block on module loading, so it runs off the caller thread.
            } finally {
                finishStartupAttempt(ready);
            }
        })) {
            return;
        }
        // When the IO executor rejects startup, starting is released and the refresh retries after
        // 1000 ms unless another attempt began meanwhile.
        finishStartupAttempt(false);
        enrichTriggerExecutor.schedule(() -> {
            if (!started && !starting) {
                refreshFromPlatformState(appContext, mediaId);
            }
        }, IO_EXECUTOR_RETRY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Publishes the startup result and collects queued work under the lock, then acts on it
     * outside the lock.
     */
    private void finishStartupAttempt(boolean ready) {
        IoniaIdentityConfig nextConfig;
        String coldStartCorrelationId;
        String startupCorrelationId;
        String startupAdId;
        synchronized (lock) {
            started = ready;
            starting = false;
            nextConfig = pendingConfig;
            pendingConfig = null;
            coldStartCorrelationId = deferredStartupBaselineCorrelationId;
            startupCorrelationId = deferredStartupBehaviorCorrelationId;
            startupAdId = deferredStartupBehaviorAdId;
            deferredStartupBaselineCorrelationId = null;
            deferredStartupBehaviorCorrelationId = null;
            deferredStartupBehaviorAdId = null;
        }
        if (nextConfig != null) {
            applyPendingConfig(nextConfig);
        }
        scheduleResolve();
        scheduleColdStartEnrich();
        // A deferred behavior enrich is replayed in preference to a baseline; when both were
        // deferred, the baseline id is dropped.
        if (!TextUtils.isEmpty(startupCorrelationId)) {
            scheduleGetAdsEnrich(startupCorrelationId, startupAdId, true, 0L);
        } else if (!TextUtils.isEmpty(coldStartCorrelationId)) {
            scheduleGetAdsEnrich(coldStartCorrelationId, false);
        }
    }

    /**
     * Applies a config that arrived during startup; without an application context, the active
     * config keeps its previous value.
     */
    private void applyPendingConfig(IoniaIdentityConfig config) {
        if (!config.enabled) {
            applyDisabled();
            return;
        }
        remotelyDisabled = false;
        Context context = AppContextHolder.get();
        if (context != null) {
            activeConfig = enrichConfig(context, config);
            installedAppsPrivacyGeneration.incrementAndGet();
        }
        executePlaybackTask("pending-privacy", this::applyPrivacyPolicy);
        scheduleResolve();
        scheduleColdStartEnrich();
    }

    /**
     * Acts only once after a successful start; before start there is nothing to turn off, and
     * repeated disables do nothing.
     */
    private void applyDisabled() {
        if (started && !remotelyDisabled) {
            remotelyDisabled = true;
            installedAppsPrivacyGeneration.incrementAndGet();
            executePlaybackTask("disabled", this::applyPrivacyPolicy);
        }
    }

    /**
     * Windows are narrowed to the current behavior mask first, then the module's signal mask is
     * set, to zero when remotely disabled.
     */
    private void applyPrivacyPolicy() {
        IoniaIdentityConfig config = activeConfig;
        restrictPlaybackWindows(behaviorCollectionMask());
        if (config != null) {
            refreshActiveSignalMask(remotelyDisabled ? 0L : config.signalMask);
        }
    }

    private void refreshActiveSignalMask(long configuredMask) {
        WasmModule module = activeModule;
        if (module == null) {
            return;
        }
        refreshActiveSignalMask(
                (code, payload) -> module.callSecurityExecSync(code, payload),
                configuredMask);
    }

    /**
     * The module gets the load-observed mask only after global config is ready and an ad request
     * was seen.
     */
    private boolean refreshActiveSignalMask(ExecFn exec, long configuredMask) {
        return refreshActiveSignalMask(
                exec,
                configuredMask,
                globalConfigReady && adRequestObserved);
    }

    private boolean refreshActiveSignalMask(
            ExecFn exec,
            long configuredMask,
            boolean adLoadObserved) {
        // The effective mask is skipped when it equals the last applied value, and it is recorded
        // only when the module returns a non-empty result, so a failed call is retried next time.
        long effectiveMask = IoniaIdentityConfig.collectionMask(
                configuredMask,
                adLoadObserved);
        Long previousMask = appliedSignalMask;
        if (previousMask != null && previousMask == effectiveMask) {
            // This mask is already applied in the module.
            return true;
        }
        try {
            byte[] result = exec.exec(CMD_SET_SIGNAL_MASK, signalMaskPayload(effectiveMask));
            if (result == null || result.length == 0) {
                return false;
            }
            appliedSignalMask = effectiveMask;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Stops every window through the active module, or just drops queued shows when no module is
     * loaded.
     */
    private void revokePlaybackWindows() {
        synchronized (playbackWindowLock) {
            WasmModule module = activeModule();
            revokePlaybackWindows(
                    module == null ? null : (code, payload) -> module.callSecurityExecSync(code, payload));
        }
    }

    private void revokePlaybackWindows(ExecFn exec) {
        // Queued shows are dropped even when no module can stop the open windows.
        pendingPlaybackWindows.clear();
        if (exec == null) {
            return;
        }
        // Iterates over a copy because windows are removed inside the loop; a window whose stop
        // throws stays tracked for a later revoke.
        for (String showId : new LinkedHashSet<>(activePlaybackWindows.keySet())) {
            try {
                exec.exec(CMD_STOP_AD_PLAYBACK_WINDOW, playbackWindowPayload(showId));
                activePlaybackWindows.remove(showId);
            } catch (Throwable ignored) {
                // A window stays tracked until its stop call succeeds.
            }
        }
    }

    private void restrictPlaybackWindows(long allowedMask) {
        synchronized (playbackWindowLock) {
            // An empty allowed mask closes every window instead of restricting them.
            if (allowedMask == 0L) {
                revokePlaybackWindows();
                return;
            }
            WasmModule module = activeModule();
            if (module == null) {
                return;
            }
            // Each window's mask is intersected with the allowed mask; a window 0xC0000 with
            // allowed 0x80000 is restricted to 0x80000, and one left at zero is stopped.
            for (Map.Entry<String, Long> window : new LinkedHashMap<>(activePlaybackWindows).entrySet()) {
                long restrictedMask = window.getValue() & allowedMask;
                if (restrictedMask == window.getValue()) {
                    continue;
                }
                try {
                    if (restrictedMask == 0L) {
                        module.callSecurityExecSync(
                                CMD_STOP_AD_PLAYBACK_WINDOW,
                                playbackWindowPayload(window.getKey()));
                        activePlaybackWindows.remove(window.getKey());
                    } else {
                        byte[] payload = new Codec.Writer()
                                .writeU32(1)
                                .writeU64(restrictedMask)
                                .writeStr(window.getKey())
                                .finish();
                        // The guard lambda passed here returns true only if the narrowed mask uses
                        // no bit outside the current behavior mask.
                        byte[] result = module.callGuardedSecurityExecSync(
                                CMD_RESTRICT_AD_PLAYBACK_WINDOW,
                                payload,
                                () -> (restrictedMask & ~behaviorCollectionMask()) == 0L);
                        // A restrict call that yields no result closes the window rather than
                        // leaving it at its old, wider mask.
                        if (result == null || result.length == 0) {
                            module.callSecurityExecSync(
                                    CMD_STOP_AD_PLAYBACK_WINDOW,
                                    playbackWindowPayload(window.getKey()));
                            activePlaybackWindows.remove(window.getKey());
                        } else {
                            activePlaybackWindows.put(window.getKey(), restrictedMask);
                        }
                    }
                } catch (Throwable ignored) {
                    // The window keeps its previous mask if the stop or restrict call failed.
                }
            }
        }
    }

    /**
     * Callers hold playbackWindowLock. Payload is version u32 1, the behavior mask as u64, then
     * the show id.
     */
    private void startPlaybackWindow(ExecFn exec, String adId) {
        if (!allowsBehaviorCollection()) {
            return;
        }
        byte[] payload = new Codec.Writer()
                .writeU32(1)
                .writeU64(behaviorCollectionMask())
                .writeStr(adId)
                .finish();
        byte[] result = exec.exec(CMD_START_AD_PLAYBACK_WINDOW, payload);
        if (result == null || result.length == 0) {
            return;
        }
        // The granted mask is read back from the sent payload's offset 4, which is the mask
        // written after the 4-byte version.
        long grantedMask = ByteBuffer.wrap(payload)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getLong(4);
        // Reopening an open window intersects masks, so it can only narrow; a previous 0x80000 and
        // a new 0xC0000 give 0x80000.
        Long previousMask = activePlaybackWindows.get(adId);
        activePlaybackWindows.put(
                adId,
                previousMask == null ? grantedMask : grantedMask & previousMask);
    }

    /**
     * Zero unless every gate holds; otherwise the configured load-observed collection mask limited
     * to bits 0xC0000.
     */
    private long behaviorCollectionMask() {
        IoniaIdentityConfig config = activeConfig;
        if (!globalConfigReady || !adRequestObserved || remotelyDisabled || config == null
                || !config.enabled) {
            return 0L;
        }
        return IoniaIdentityConfig.collectionMask(config.signalMask, true) & 0xC0000L;
    }

    private boolean allowsBehaviorCollection() {
        return behaviorCollectionMask() != 0L;
    }

    private boolean allowsMotionCollection() {
        // Motion collection follows the 0x80000 bit of the behavior mask.
        return (behaviorCollectionMask() & 0x80000L) != 0L;
    }

    /**
     * Resetting appliedSignalMask forces the next refresh to send the mask again.
     */
    public void setActiveConfigForTest(IoniaIdentityConfig config) {
        activeConfig = config;
        installedAppsPrivacyGeneration.incrementAndGet();
        appliedSignalMask = null;
    }

    /**
     * Uses a permission that is always allowed.
     */
    public void collectInstalledApps(IoniaInstalledApps.Callback callback) {
        collectInstalledApps(() -> true, callback);
    }

    /**
     * Collects installed apps on the runtime queue. The callback receives an empty denied result
     * when access changed meanwhile, or an unavailable one when the queue rejects the task.
     */
    public void collectInstalledApps(
            WasmModule.SecurityExecPermission permission,
            IoniaInstalledApps.Callback callback) {
        if (callback == null) {
            return;
        }
        // The generation captured at request time must still be current when the result is
        // delivered, or the callback gets DENIED instead.
        long generation = installedAppsPrivacyGeneration.get();
        boolean queued = DirichletRuntime.getInstance()
                .runOnRuntimeQueue(() -> {
                    IoniaInstalledApps.Result result =
                            collectInstalledAppsNow(generation, permission);
                    Runnable deliver = () -> callback.onResult(
                            permission.isAllowed()
                                    && generation == installedAppsPrivacyGeneration.get()
                                    && allowsInstalledApps(activeConfig)
                                    ? result
                                    : IoniaInstalledApps.empty(
                                    IoniaInstalledApps.Status.DENIED));
                    // Delivery moves off the runtime queue to the IO executor, or runs inline when
                    // the executor rejects it.
                    if (!AsyncExecutor.tryExecuteIO(deliver)) {
                        deliver.run();
                    }
                });
        // When the runtime queue refuses the task, the callback runs synchronously on the caller
        // with an UNAVAILABLE result.
        if (!queued) {
            callback.onResult(IoniaInstalledApps.empty(
                    IoniaInstalledApps.Status.UNAVAILABLE));
        }
    }

    public IoniaInstalledApps.Result collectInstalledAppsNow(long generation) {
        return collectInstalledAppsNow(generation, () -> true);
    }

    public IoniaInstalledApps.Result collectInstalledAppsNow(
            long generation,
            WasmModule.SecurityExecPermission permission) {
        IoniaIdentityConfig config = activeConfig;
        // DENIED means access is refused or changed; UNAVAILABLE, checked after, means access is
        // allowed but no usable module or readiness yet.
        if (!permission.isAllowed()
                || generation != installedAppsPrivacyGeneration.get()
                || !allowsInstalledApps(config)) {
            return IoniaInstalledApps.empty(IoniaInstalledApps.Status.DENIED);
        }
        WasmModule module = activeModule;
        if (!globalConfigReady || !adRequestObserved || starting || module == null) {
            return IoniaInstalledApps.empty(IoniaInstalledApps.Status.UNAVAILABLE);
        }
        IoniaInstalledApps.Result result;
        try {
            byte[] payload = new Codec.Writer()
                    .writeU32(1)
                    .writeU64(0x200000L)
                    .finish();
            // The guard lambda passed to the command 29 call repeats every access and readiness
            // check at call time; a thrown error becomes UNAVAILABLE.
            result = IoniaInstalledApps.decode(
                        module.callGuardedSecurityExecSync(
                                29,
                                payload,
                                () -> permission.isAllowed()
                                        && generation == installedAppsPrivacyGeneration.get()
                                        && config == activeConfig
                                        && allowsInstalledApps(config)
                                        && globalConfigReady
                                        && adRequestObserved
                                        && !starting));
        } catch (Throwable ignored) {
            result = IoniaInstalledApps.empty(IoniaInstalledApps.Status.UNAVAILABLE);
        }
        // Rechecked after the module call so a privacy or config change during collection still
        // replaces the result with DENIED.
        return permission.isAllowed()
                && generation == installedAppsPrivacyGeneration.get()
                && config == activeConfig
                && allowsInstalledApps(config)
                ? result
                : IoniaInstalledApps.empty(IoniaInstalledApps.Status.DENIED);
    }

    /** Non-blocking installed-app access version; 0 while collection is unavailable. */
    public long installedAppsAccessVersion() {
        // Generation is read before and compared after the checks, so a concurrent change returns
        // 0; adding 1 keeps generation 0 distinct from unavailable.
        long generation = installedAppsPrivacyGeneration.get();
        return globalConfigReady
                && adRequestObserved
                && !starting
                && activeModule != null
                && allowsInstalledApps(activeConfig)
                && generation == installedAppsPrivacyGeneration.get()
                ? generation + 1L
                : 0L;
    }

    /**
     * Requires remote enablement, the 0x200000 bit in the configured signal mask and Android's
     * installed-apps permission.
     */
    private boolean allowsInstalledApps(IoniaIdentityConfig config) {
        return !remotelyDisabled && config != null && config.enabled
                && (config.signalMask & 0x200000L) != 0L
                && AndroidPrivacyPolicy.allowsInstalledApps();
    }

    private WasmModule awaitModule(
            CountDownLatch latch,
            AtomicReference<WasmModule> moduleRef,
            AtomicReference<Throwable> errorRef,
            String path) {
        boolean completed;
        try {
            // A timeout or interruption yields null; interruption restores the thread's interrupt
            // flag.
            completed = latch.await(MODULE_LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (completed) {
            // A load error leaves the module reference empty, so the caller sees null.
            return moduleRef.get();
        }
        return null;
    }

    private LoadedSecurityModule loadModuleBlocking(
            DirichletRuntime runtime,
            IoniaIdentityConfig config,
            IoniaSecurityStore store,
            IoniaSecurityStore.Slot slot,
            DirichletRuntime.IoniaSecurityPackage pkg) {
        // A module already registered under the configured name is reused, with nothing left to
        // activate.
        WasmModule existing = runtime.getModule(config.moduleName);
        if (existing != null) {
            return LoadedSecurityModule.of(existing, 0L);
        }
        WasmModule loaded;
        if (slot != null && pkg != null) {
            loaded = loadModuleFromBytes(
                    runtime,
                    pkg.wasm,
                    config.moduleName,
                    "ionia-update/" + slot.version);
            // Only a candidate slot is left pending activation; a loaded current slot reports
            // version 0.
            if (loaded != null) {
                return LoadedSecurityModule.of(
                        loaded,
                        slot.candidate ? slot.version : 0L);
            }
            // A failed non-candidate slot has no fallback.
            if (!slot.candidate) {
                return null;
            }
            // A failed candidate is rejected, then loading falls back to the current slot,
            // reinitializing the host with that slot's dex.
            long candidateVersion = slot.version;
            store.rejectCandidate(candidateVersion);
            IoniaSecurityStore.Slot old = store.currentForLoad();
            if (old != null) {
                DirichletRuntime.IoniaSecurityPackage oldPkg = runtime
                        .extractIoniaSecurityPackage(old.bytes, store.rollbackFloor());
                if (oldPkg == null || oldPkg.version != old.version
                        || !runtime.reinitializeSecurityHost(oldPkg.dex)) {
                    return null;
                }
                loaded = loadModuleFromBytes(
                        runtime,
                        oldPkg.wasm,
                        config.moduleName,
                        "ionia-current/" + old.version);
            } else {
                // With no current slot, the bundled asset is allowed only while the rollback floor
                // is 0 and the host reinitializes without a dex.
                if (store.rollbackFloor() > 0L || !runtime.reinitializeSecurityHost(null)) {
                    return null;
                }
                loaded = loadModuleFromAsset(runtime, config.assetPath, config.moduleName);
            }
        } else {
            // Without a package, the bundled asset loads only if no rollback floor has been
            // recorded.
            if (store.rollbackFloor() > 0L) {
                return null;
            }
            loaded = loadModuleFromAsset(runtime, config.assetPath, config.moduleName);
        }
        return LoadedSecurityModule.of(loaded, 0L);
    }

    /**
     * Pairs a loaded module with the candidate version to mark activated after session init; 0
     * means none.
     */
    public static final class LoadedSecurityModule {
        final WasmModule module;
        final long pendingActivationVersion;

        public LoadedSecurityModule(
                WasmModule module,
                long pendingActivationVersion) {
            this.module = module;
            this.pendingActivationVersion = pendingActivationVersion;
        }

        public static LoadedSecurityModule of(
                WasmModule module,
                long pendingActivationVersion) {
            // A null module yields null, so callers treat a failed load and no module alike.
            return module == null ? null
                    : new LoadedSecurityModule(
                            module,
                            pendingActivationVersion);
        }
    }

    private WasmModule loadModuleFromAsset(
            DirichletRuntime runtime,
            String assetPath,
            String moduleName) {
        // Bridges the asynchronous asset load to a blocking result: either callback counts the
        // latch down, and awaitModule waits up to 8000 ms.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<WasmModule> moduleRef = new AtomicReference<>();
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        runtime.loadSecurityModuleFromAsset(assetPath, moduleName, new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                moduleRef.set(module);
                latch.countDown();
            }

            @Override
            public void onError(Exception error) {
                errorRef.set(error);
                latch.countDown();
            }
        });
        return awaitModule(latch, moduleRef, errorRef, assetPath);
    }

    private WasmModule loadModuleFromBytes(
            DirichletRuntime runtime,
            byte[] wasm,
            String moduleName,
            String source) {
        // Same latch bridge as the asset load, for module bytes taken from a security package.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<WasmModule> moduleRef = new AtomicReference<>();
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        runtime.loadSecurityModule(wasm, moduleName, source, new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                moduleRef.set(module);
                latch.countDown();
            }

            @Override
            public void onError(Exception error) {
                errorRef.set(error);
                latch.countDown();
            }
        });
        return awaitModule(latch, moduleRef, errorRef, source);
    }

    private boolean startInternal(Context ctx, IoniaIdentityConfig config) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        IoniaSecurityStore store = new IoniaSecurityStore(ctx);
        // The selected slot is usable only if its package extracts and its embedded version
        // matches the slot version.
        IoniaSecurityStore.Slot slot = store.selectForLoad();
        DirichletRuntime.IoniaSecurityPackage pkg = null;
        if (slot != null) {
            pkg = runtime.extractIoniaSecurityPackage(slot.bytes, store.rollbackFloor());
            if (pkg == null || pkg.version != slot.version) {
                // A bad candidate is rejected and the current slot is tried; a current slot that
                // also fails validation aborts startup.
                if (slot.candidate) {
                    store.rejectCandidate(slot.version);
                    slot = store.currentForLoad();
                    pkg = slot == null ? null
                            : runtime.extractIoniaSecurityPackage(slot.bytes, store.rollbackFloor());
                }
                if (slot != null && (pkg == null || pkg.version != slot.version)) {
                    return false;
                }
            }
        }
        if (pkg != null) {
            // When initializing the runtime with a candidate's dex fails, the candidate is
            // rejected and the host is reinitialized from the current slot or, with no rollback
            // floor, without a dex.
            if (!runtime.initRuntimeOnly(ctx, pkg.dex)) {
                if (slot == null || !slot.candidate) {
                    return false;
                }
                store.rejectCandidate(slot.version);
                slot = store.currentForLoad();
                pkg = slot == null ? null
                        : runtime.extractIoniaSecurityPackage(slot.bytes, store.rollbackFloor());
                if (pkg != null && pkg.version == slot.version) {
                    if (!runtime.reinitializeSecurityHost(pkg.dex)) {
                        return false;
                    }
                } else if (store.rollbackFloor() != 0L) {
                    return false;
                } else if (!runtime.reinitializeSecurityHost(null)) {
                    return false;
                } else {
                    // Clearing slot and package makes the module load fall back to the bundled
                    // asset.
                    slot = null;
                    pkg = null;
                }
            }
        } else {
            // Without a package, startup proceeds only when no rollback floor exists; the init
            // result is judged by the checks below.
            if (store.rollbackFloor() > 0L) {
                return false;
            }
            runtime.initRuntimeOnly(ctx);
        }
        if (!runtime.isInitialized()) {
            return false;
        }
        if (!runtime.isSecurityHostInitialized()) {
            return false;
        }
        LoadedSecurityModule loaded = loadModuleBlocking(runtime, config, store, slot, pkg);
        if (loaded == null) {
            return false;
        }
        WasmModule module = loaded.module;
        // The config is active before session init, but the module is published only after init
        // succeeds.
        activeConfig = config;
        installedAppsPrivacyGeneration.incrementAndGet();
        byte[] initResult = module.callSecurityExecSync(CMD_SESSION_INIT, config.toInitBytes());
        // A new session starts without a known signal mask, so the next refresh always sends one.
        appliedSignalMask = null;
        // An empty init result fails startup and rejects a candidate that was pending activation.
        if (initResult == null || initResult.length == 0) {
            long pendingActivationVersion = loaded.pendingActivationVersion;
            if (pendingActivationVersion > 0L) {
                store.rejectCandidate(pendingActivationVersion);
            }
            return false;
        }
        long pendingActivationVersion = loaded.pendingActivationVersion;
        if (pendingActivationVersion > 0L) {
            store.markActivated(pendingActivationVersion);
        }
        // Published only after session init succeeded, so replayed windows reach an initialized
        // session.
        publishActiveModuleAndReplayWindows(module);

        // Only stores the framework profile as pending; it is applied before the next enrich.
        applySignalProfile(AdnPlatformStateStore.get().frameworkProfile());

        // A previously stored EID is pushed into the new session; without one, resolve can later
        // fetch it.
        String savedEid = AdnDeviceManager.getInstance(ctx).getEid();
        if (!TextUtils.isEmpty(savedEid)) {
            eid = savedEid;
            module.callSecurityExecSync(CMD_SET_EID, savedEid.getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private void publishActiveModuleAndReplayWindows(WasmModule module) {
        synchronized (playbackWindowLock) {
            activeModule = module;
            // If behavior collection is off, queued shows are discarded and nothing is replayed.
            if (!allowsBehaviorCollection()) {
                revokePlaybackWindows();
                return;
            }
            for (String adId : pendingPlaybackWindows) {
                try {
                    // Each queued show is opened with a guard checking its payload mask against
                    // the current behavior mask; failures are swallowed.
                    startPlaybackWindow(
                            (code, payload) -> module.callGuardedSecurityExecSync(code, payload, () ->
                                    allowsBehaviorCollection()
                                            && ByteBuffer.wrap(payload)
                                                    .order(ByteOrder.LITTLE_ENDIAN)
                                                    .getLong(4) == behaviorCollectionMask()),
                            adId);
                } catch (Throwable ignored) {
                    // A window that fails to open is dropped with the pending set.
                }
            }
            // The queue is cleared after the loop whether each window opened or not.
            pendingPlaybackWindows.clear();
        }
    }

    private void attemptColdStartEnrich(Context context) {
        // Requires cold-start readiness, remote enrich enablement, a known EID and a live module.
        if (!coldStartReady() || context == null) {
            return;
        }
        IoniaIdentityConfig config = activeConfig;
        if (config == null || !config.enrichEnabled) {
            return;
        }
        if (TextUtils.isEmpty(eid)) {
            return;
        }
        WasmModule module = activeModule();
        if (module == null) {
            return;
        }
        IoniaIdentityConfig enriched = enrichConfig(context, config);
        // The attempt flag flips after all checks, so only one upload runs per process even if it
        // fails.
        if (!coldStartEnrichAttempted.compareAndSet(false, true)) {
            return;
        }
        String token = doEnrich(module, enriched);
        if (!TextUtils.isEmpty(token)) {
            deviceToken = token;
            // A returned token is stored, pushed into the module, and the last delivered sensor
            // and motion windows are confirmed.
            module.callSecurityExecSync(CMD_SET_DEVICE_TOKEN, token.getBytes(StandardCharsets.UTF_8));
            confirmDeliveredWindows(module);
        }
    }

    /**
     * Treats an unloaded module as no module.
     */
    private WasmModule activeModule() {
        WasmModule module = activeModule;
        if (module != null && !module.isUnloaded()) {
            return module;
        }
        return null;
    }

    private boolean coldStartReady() {
        return coldStartLoadAccepted && coldStartPrerequisitesReady();
    }

    /**
     * Unlike resolve, cold start does not need an observed ad request here; onAdLoadRequested
     * supplies that through coldStartLoadAccepted.
     */
    private boolean coldStartPrerequisitesReady() {
        IoniaIdentityConfig config = activeConfig;
        return globalConfigReady
                && started
                && !starting
                && !remotelyDisabled
                && !coldStartEnrichAttempted.get()
                && config != null
                && config.enabled
                && config.enrichEnabled
                && eid != null
                && eid.length() != 0
                && activeModule != null;
    }

    private void scheduleColdStartEnrich() {
        if (!coldStartReady()) {
            return;
        }
        // The scheduled flag lets only one dispatch exist at a time.
        if (coldStartEnrichScheduled.compareAndSet(false, true)) {
            dispatchColdStartEnrich();
        }
    }

    private void dispatchColdStartEnrich() {
        // If readiness was lost, the schedule flag is released and readiness is checked again
        // immediately.
        if (!coldStartReady()) {
            releaseColdStartSchedule();
            return;
        }
        // A rejected IO task is retried after 1000 ms on the trigger scheduler.
        if (!AsyncExecutor.tryExecuteIO(this::runScheduledColdStartEnrich)) {
            retryScheduledColdStartEnrich();
        }
    }

    private void runScheduledColdStartEnrich() {
        if (!coldStartReady()) {
            releaseColdStartSchedule();
            return;
        }
        Context context = AppContextHolder.get();
        if (context == null) {
            // Without an application context the schedule is dropped with no retry.
            coldStartEnrichScheduled.set(false);
            return;
        }
        // Cold start shares the get_ads in-flight slot and retries later while that slot is busy
        // or a rendered surface is live.
        if (hasLiveRenderedSurface()) {
            retryScheduledColdStartEnrich();
            return;
        }
        // Cold start takes the same in-flight slot as get_ads enrich but is charged to no budget;
        // a busy slot means retry in 1000 ms.
        synchronized (getAdsLimitLock) {
            if (getAdsEnrichInFlight) {
                retryScheduledColdStartEnrich();
                return;
            }
            getAdsEnrichInFlight = true;
        }
        try {
            // Applies any pending signal profile so its output travels with the cold-start upload.
            applySignalProfileSync(pendingSignalProfileBase64);
            attemptColdStartEnrich(context);
        } catch (Throwable ignored) {
            // Cold-start enrich is best-effort.
        } finally {
            coldStartEnrichScheduled.set(false);
            // Released as success, so no budget is refunded; the release also replays any enrich
            // deferred behind this one.
            finishGetAdsEnrich(GetAdsEnrichLane.COLD_START, true);
        }
    }

    /**
     * Retries dispatch after the IO retry delay; dispatchColdStartEnrich rechecks readiness first.
     */
    private void retryScheduledColdStartEnrich() {
        enrichTriggerExecutor.schedule(
                this::dispatchColdStartEnrich,
                IO_EXECUTOR_RETRY_MS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Clearing the flag then rescheduling lets a cold start that became ready again be dispatched.
     */
    private void releaseColdStartSchedule() {
        coldStartEnrichScheduled.set(false);
        scheduleColdStartEnrich();
    }

    /**
     * Resolve runs only while no EID is known, after an observed ad request, and before any
     * resolve was attempted.
     */
    private boolean resolveReady() {
        IoniaIdentityConfig config = activeConfig;
        return globalConfigReady
                && adRequestObserved
                && started
                && !starting
                && !remotelyDisabled
                && !resolveAttempted.get()
                && config != null
                && config.enabled
                && config.resolveEnabled
                && (eid == null || eid.length() == 0)
                && activeModule() != null;
    }

    private void scheduleResolve() {
        Context context = AppContextHolder.get();
        if (context == null || !resolveReady()) {
            return;
        }
        // A rejected IO task clears the flag after 1000 ms and tries scheduling again.
        if (resolveScheduled.compareAndSet(false, true)
                && !AsyncExecutor.tryExecuteIO(() -> runScheduledResolve(context))) {
            enrichTriggerExecutor.schedule(() -> {
                resolveScheduled.set(false);
                scheduleResolve();
            }, IO_EXECUTOR_RETRY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void runScheduledResolve(Context context) {
        boolean reserved = false;
        try {
            // Readiness is rechecked under lock, then starting is set, which defers get_ads enrich
            // and blocks signal profiles and enrich uploads while resolving.
            synchronized (lock) {
                if (!resolveReady()) {
                    return;
                }
                starting = true;
                reserved = true;
                // The attempt is consumed before any request, so a failed resolve is not retried
                // in this process.
                resolveAttempted.set(true);
            }
            WasmModule module = activeModule();
            if (module == null) {
                return;
            }
            String resolved = doResolve(module, enrichConfig(context, activeConfig));
            if (resolved == null || resolved.length() == 0) {
                return;
            }
            // The resolved EID goes into the module, then device storage, then the cached field.
            module.callSecurityExecSync(CMD_SET_EID, resolved.getBytes(StandardCharsets.UTF_8));
            AdnDeviceManager.getInstance(context).saveEid(resolved);
            eid = resolved;
        } catch (Throwable ignored) {
            // Resolve is best-effort.
        } finally {
            if (reserved) {
                // Releases the starting reservation, marks the runtime started and replays enrich
                // deferred during resolve.
                finishStartupAttempt(true);
            }
            resolveScheduled.set(false);
            // Reschedules after the flag clears; resolveAttempted keeps this from starting another
            // resolve.
            scheduleResolve();
        }
    }

    private String doResolve(WasmModule module, IoniaIdentityConfig base) {
        OkHttpClient client = newHttpClient();
        for (int attempt = 0; attempt < MAX_RESOLVE_RETRY; attempt++) {
            try {
                // Every attempt rechecks the gates and sends the signal mask for the
                // not-load-observed state; a failing mask refresh ends resolve.
                if (!globalConfigReady || !adRequestObserved || remotelyDisabled
                        || !refreshActiveSignalMask(module::callSecurityExecSync, base.signalMask, false)) {
                    return "";
                }
                // The OAID is re-read on each attempt so a late OAID reaches a retry.
                IoniaIdentityConfig config = withCurrentCachedOaid(base);
                byte[] body = config.toResolveJson().getBytes(StandardCharsets.UTF_8);
                Request request = module.buildSecurityHttpRequestSync(
                        CMD_RESOLVE,
                        body,
                        config.baseUrl,
                        config.resolvePath,
                        config.mediaId);
                // A null request, empty response or response without an EID moves on to the next
                // attempt; exceptions are swallowed the same way.
                if (request == null) {
                    continue;
                }
                String json = sendRequest(client, request, "resolve");
                if (TextUtils.isEmpty(json)) {
                    continue;
                }
                JSONObject object = new JSONObject(json);
                String resolvedEid = object.optString("eid", "");
                if (!TextUtils.isEmpty(resolvedEid)) {
                    return resolvedEid;
                }
            } catch (Throwable ignored) {}
        }
        return "";
    }

    private String sendRequest(OkHttpClient client, Request request, String operation) throws IOException {
        // The call is published before execution so other code can cancel it; it is cancelled
        // right away if remote disable is already set.
        Call call = client.newCall(request);
        inFlightCall = call;
        if (remotelyDisabled) {
            call.cancel();
        }
        try (Response response = call.execute()) {
            // A non-2xx response yields an empty string, which callers treat as a failed attempt.
            if (!response.isSuccessful()) {
                return "";
            }
            return readPlaintextResponse(response.body());
        } finally {
            // Clears the field only if no later call replaced it.
            if (inFlightCall == call) {
                inFlightCall = null;
            }
        }
    }

    private void applySignalProfileSync(String profileBase64) {
        // Profiles are not applied before global config and an ad request, during startup or
        // resolve, or when remotely disabled.
        if (!globalConfigReady || !adRequestObserved || starting || remotelyDisabled
                || profileBase64 == null) {
            return;
        }
        String normalized = profileBase64.trim();
        if (normalized.isEmpty()) {
            return;
        }
        WasmModule module = activeModule;
        if (module == null) {
            return;
        }
        // Dedupe and cap are checked before and again after the module call, since the lock is not
        // held across the call.
        synchronized (signalProfileLock) {
            if (normalized.equals(lastAppliedProfileBase64)) {
                return;
            }
            if (signalProfileAppliedCount >= MAX_SIGNAL_PROFILES_PER_PROCESS) {
                return;
            }
        }
        byte[] cmdlessInput;
        try {
            // Invalid Base64 is dropped silently; the profile stays pending and is retried before
            // the next enrich.
            cmdlessInput = Base64.decode(normalized, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return;
        }
        byte[] result;
        try {
            result = module.callSecurityExecSync(CMD_APPLY_SIGNAL_PROFILE, cmdlessInput);
        } catch (Throwable ignored) {
            return;
        }
        // A status query follows each module call, success or empty result; its value is not used
        // here.
        if (result == null || result.length == 0) {
            queryLastSignalProfileStatus(module);
            return;
        }
        queryLastSignalProfileStatus(module);
        synchronized (signalProfileLock) {
            if (normalized.equals(lastAppliedProfileBase64)
                    || signalProfileAppliedCount >= MAX_SIGNAL_PROFILES_PER_PROCESS) {
                return;
            }
            // Counts as one of the five profiles allowed per process and replaces any unsent extra
            // data.
            lastAppliedProfileBase64 = normalized;
            signalProfileAppliedCount++;
            // Held until a successful enrich upload consumes it.
            pendingExtraData = result;
        }
    }

    /**
     * Maps the first status byte, read unsigned, to a status; an empty reply or exception gives
     * UNKNOWN.
     */
    private SignalProfileStatus queryLastSignalProfileStatus(WasmModule module) {
        try {
            byte[] status = module.callSecurityExecSync(CMD_LAST_SIGNAL_PROFILE_STATUS, new byte[0]);
            return status == null || status.length == 0
                    ? SignalProfileStatus.UNKNOWN
                    : SignalProfileStatus.fromCode(status[0] & 0xff);
        } catch (Throwable ignored) {
            return SignalProfileStatus.UNKNOWN;
        }
    }

    private String doEnrich(WasmModule module, IoniaIdentityConfig base) {
        return doEnrich(module, base, ENRICH_REASON_COLD_START, "", "");
    }

    private String doGetAdsEnrich(WasmModule module, IoniaIdentityConfig base, String correlationId, String adId) {
        return doEnrich(module, base, ENRICH_REASON_GET_ADS, correlationId, adId);
    }

    private String doEnrich(
            WasmModule module,
            IoniaIdentityConfig base,
            int reason,
            String correlationId,
            String adId) {
        OkHttpClient client = newHttpClient();
        for (int attempt = 0; attempt < MAX_ENRICH_RETRY; attempt++) {
            try {
                // Each attempt rechecks the gates and refreshes the module's signal mask; failing
                // either ends the enrich with no token.
                if (!globalConfigReady || !adRequestObserved || starting || remotelyDisabled
                        || !refreshActiveSignalMask(module::callSecurityExecSync, base.signalMask)) {
                    return "";
                }
                IoniaIdentityConfig config = withCurrentCachedOaid(base);
                long nowElapsed = SystemClock.elapsedRealtime();
                // Extra data is only peeked here, so a failed attempt resends the same data on the
                // next attempt or upload.
                byte[] extra = peekPendingExtraData();
                // The body carries reason, 1-based attempt number, elapsed time, extra data,
                // correlation id, wall-clock time and ad id.
                byte[] body = config.toEnrichInput(
                        reason,
                        attempt + 1,
                        nowElapsed,
                        extra,
                        correlationId,
                        System.currentTimeMillis(),
                        adId);

                Request request = module.buildSecurityHttpRequestSync(
                        CMD_ENRICH,
                        body,
                        config.baseUrl,
                        config.enrichPath,
                        config.mediaId);
                if (request == null) {
                    continue;
                }
                String json = sendRequest(client, request, "enrich");
                if (TextUtils.isEmpty(json)) {
                    continue;
                }
                // Only a non-empty device_token counts as success; anything else falls through to
                // the next attempt.
                JSONObject object = new JSONObject(json);
                String token = object.optString("device_token", "");
                if (!TextUtils.isEmpty(token)) {
                    // Pending extra data is consumed only after a successful upload.
                    consumePendingExtraData();
                    return token;
                }
            } catch (Throwable ignored) {}
        }
        return "";
    }

    private void executeGetAdsEnrich(
            String startupCorrelationId,
            String startupAdId,
            boolean behaviorPriority) {
        // During startup or resolve only the latest id per lane is remembered;
        // finishStartupAttempt replays it.
        synchronized (lock) {
            if (starting) {
                if (behaviorPriority) {
                    deferredStartupBehaviorCorrelationId = startupCorrelationId;
                    deferredStartupBehaviorAdId = startupAdId;
                } else {
                    deferredStartupBaselineCorrelationId = startupCorrelationId;
                }
                return;
            }
        }
        // Requests are dropped when remote config disabled the feature, enrich is off or no EID is
        // known yet.
        if (remotelyDisabled) {
            return;
        }
        IoniaIdentityConfig config = activeConfig;
        if (config == null || !config.enrichEnabled || TextUtils.isEmpty(eid)) {
            return;
        }
        boolean scheduled = AsyncExecutor.tryExecuteIO(() -> {
            GetAdsEnrichLane lane = null;
            boolean success = false;
            boolean reserved = false;
            try {
                // A baseline arriving while a rendered surface is live goes back to the debounced
                // trigger instead of uploading.
                if (hasLiveRenderedSurface() && !behaviorPriority) {
                    // A live rendered surface defers the baseline enrich.
                    scheduleGetAdsEnrich(
                            startupCorrelationId,
                            startupAdId,
                            behaviorPriority,
                            0L);
                    return;
                }
                WasmModule module = activeModule();
                if (module == null) {
                    return;
                }
                // Null means the slot is busy, in which case the id was deferred, or the lane's
                // budget is used up, in which case the request is dropped.
                lane = inspectAndReserveGetAdsEnrich(
                        module,
                        behaviorPriority,
                        startupCorrelationId,
                        startupAdId);
                if (lane == null) {
                    return;
                }
                reserved = true;
                Context context = AppContextHolder.get();
                if (context == null) {
                    return;
                }
                IoniaIdentityConfig enriched = enrichConfig(context, config);
                // Apply a pending signal profile before the upload.
                applySignalProfileSync(pendingSignalProfileBase64);
                // Run a still-pending cold-start enrich before the get_ads enrich.
                attemptColdStartEnrich(context);
                String token = doGetAdsEnrich(module, enriched,
                        startupCorrelationId, startupAdId);
                if (!TextUtils.isEmpty(token)) {
                    deviceToken = token;
                    module.callSecurityExecSync(
                            CMD_SET_DEVICE_TOKEN,
                            token.getBytes(StandardCharsets.UTF_8));
                    // Confirms windows only after a token arrives, so windows from a failed upload
                    // stay unconfirmed.
                    confirmDeliveredWindows(module);
                    success = true;
                }
            } catch (Throwable ignored) {
                // Enrich is best-effort.
            } finally {
                // Releases only a slot this task reserved, refunding the budget on failure.
                if (reserved) {
                    finishGetAdsEnrich(lane, success);
                }
            }
        });
        // Rejected by the IO executor, the request returns to the trigger with a 1000 ms delay.
        if (!scheduled) {
            // The IO executor rejected the task; retry after a delay.
            scheduleGetAdsEnrich(
                    startupCorrelationId,
                    startupAdId,
                    behaviorPriority,
                    IO_EXECUTOR_RETRY_MS);
        }
    }

    private GetAdsEnrichLane inspectAndReserveGetAdsEnrich(
            WasmModule module,
            boolean behaviorPriority,
            String correlationId,
            String adId) {
        synchronized (getAdsLimitLock) {
            // While the slot is busy, the newest id per lane is kept; a behavior request with a
            // blank id is not deferred.
            if (getAdsEnrichInFlight) {
                // Defer the request until the in-flight enrich finishes.
                if (behaviorPriority && !TextUtils.isEmpty(correlationId)) {
                    deferredBehaviorCorrelationId = correlationId;
                    deferredBehaviorAdId = adId;
                } else if (!behaviorPriority) {
                    deferredBaselineCorrelationId = correlationId;
                }
                return null;
            }
            // Pending behavior windows in the module move a baseline request into the behavior
            // lane; a failed count (-1) leaves it baseline.
            int pendingBehaviorWindows = pendingBehaviorWindowCount(
                    (code, payload) -> module.callSecurityExecSync(code, payload));
            return tryReserveGetAdsEnrich(
                    behaviorPriority || pendingBehaviorWindows > 0,
                    correlationId,
                    adId);
        }
    }

    private void finishGetAdsEnrich(GetAdsEnrichLane lane, boolean success) {
        String behaviorCorrelationId;
        String behaviorAdId;
        String baselineCorrelationId;
        synchronized (getAdsLimitLock) {
            // A failed upload refunds one unit of its lane's budget, never going below zero.
            if (!success) {
                if (lane == GetAdsEnrichLane.BEHAVIOR && behaviorGetAdsEnrichUploadedCount > 0) {
                    behaviorGetAdsEnrichUploadedCount--;
                } else if (lane == GetAdsEnrichLane.BASELINE
                        && baselineGetAdsEnrichUploadedCount > 0) {
                    baselineGetAdsEnrichUploadedCount--;
                }
            }
            getAdsEnrichInFlight = false;
            // Both deferred ids are taken and cleared; a behavior id wins, and the baseline id is
            // dropped then.
            behaviorCorrelationId = deferredBehaviorCorrelationId;
            behaviorAdId = deferredBehaviorAdId;
            deferredBehaviorCorrelationId = null;
            deferredBehaviorAdId = null;
            baselineCorrelationId = deferredBaselineCorrelationId;
            deferredBaselineCorrelationId = null;
        }
        // Lets a cold start that was waiting for the slot retry before the deferred get_ads
        // replay.
        scheduleColdStartEnrich();
        if (!TextUtils.isEmpty(behaviorCorrelationId)) {
            enrichAfterBehaviorWindow(behaviorCorrelationId, behaviorAdId);
        } else if (!TextUtils.isEmpty(baselineCorrelationId)) {
            scheduleGetAdsEnrich(baselineCorrelationId, false);
        }
    }

    private GetAdsEnrichLane tryReserveGetAdsEnrich(
            boolean behaviorCorrelated,
            String correlationId,
            String adId) {
        synchronized (getAdsLimitLock) {
            if (getAdsEnrichInFlight) {
                if (behaviorCorrelated && !TextUtils.isEmpty(correlationId)) {
                    deferredBehaviorCorrelationId = correlationId;
                    deferredBehaviorAdId = adId;
                }
                return null;
            }
            if (behaviorCorrelated) {
                // Once a lane reaches its cap, for example a tenth baseline already counted,
                // further requests in that lane are refused for the process.
                if (behaviorGetAdsEnrichUploadedCount >= MAX_BEHAVIOR_GET_ADS_ENRICH_PER_PROCESS) {
                    return null;
                }
                // The budget is charged at reservation; finishGetAdsEnrich gives it back if the
                // upload fails.
                behaviorGetAdsEnrichUploadedCount++;
                getAdsEnrichInFlight = true;
                return GetAdsEnrichLane.BEHAVIOR;
            }
            if (baselineGetAdsEnrichUploadedCount >= MAX_BASELINE_GET_ADS_ENRICH_PER_PROCESS) {
                return null;
            }
            baselineGetAdsEnrichUploadedCount++;
            getAdsEnrichInFlight = true;
            return GetAdsEnrichLane.BASELINE;
        }
    }

    /**
     * Looks up OAID, install id and device id independently; any failing lookup leaves its value
     * empty instead of failing the config.
     */
    private IoniaIdentityConfig enrichConfig(Context context, IoniaIdentityConfig config) {
        String oaid = "";
        String oaidStatus = "";
        try {
            oaid = OaidHelper.getInstance().getOaid();
            if (!TextUtils.isEmpty(oaid)) {
                // OAID status is "ok" only when an OAID was found, otherwise empty.
                oaidStatus = "ok";
            }
        } catch (Throwable ignored) {}
        String installId = "";
        String adnId = "";
        try {
            installId = FinstallIdManager.getInstance(context).getFinstallId();
        } catch (Throwable ignored) {}
        try {
            adnId = AdnDeviceManager.getInstance(context).getAdnDid();
        } catch (Throwable ignored) {}
        return config.withDeviceIds(oaid, oaidStatus, installId, adnId);
    }

    /**
     * Refreshes only the OAID and its status, keeping the install and device ids captured earlier.
     */
    private IoniaIdentityConfig withCurrentCachedOaid(IoniaIdentityConfig config) {
        String oaid = OaidHelper.getInstance().getOaid();
        String status = oaid != null && !oaid.isEmpty() ? "ok" : "";
        return config.withDeviceIds(oaid, status, config.installId, config.adnId);
    }

    public byte[] peekPendingExtraData() {
        return pendingExtraData;
    }

    /**
     * Read and clear happen under signalProfileLock, so a profile applied concurrently is not lost
     * between them.
     */
    public byte[] consumePendingExtraData() {
        synchronized (signalProfileLock) {
            byte[] data = pendingExtraData;
            pendingExtraData = null;
            return data;
        }
    }

    /**
     * Blank input is ignored; otherwise the trimmed profile replaces any pending one and is
     * applied before the next enrich.
     */
    public void applySignalProfile(String profileBase64) {
        if (profileBase64 == null || profileBase64.trim().isEmpty()) {
            return;
        }
        // Decoding and applying the profile is deferred to the next enrich task.
        pendingSignalProfileBase64 = profileBase64.trim();
    }

    /**
     * Fresh client per resolve or enrich run, with no connection retries or redirects; connect
     * times out after 12 s, reads and writes after 25 s.
     */
    public static OkHttpClient newHttpClient() {
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Show id as UTF-8 bytes; null or empty gives an empty payload.
     */
    private static byte[] playbackWindowPayload(String showId) {
        if (showId == null || showId.isEmpty()) {
            return new byte[0];
        }
        return showId.getBytes(StandardCharsets.UTF_8);
    }

    private void confirmDeliveredWindows(WasmModule module) {
        confirmDeliveredWindows(module::callSecurityExecSync);
    }

    /**
     * Reads the ids of the last delivered sensor and motion windows and sends each non-empty list
     * back to confirm it.
     */
    private static void confirmDeliveredWindows(ExecFn exec) {
        byte[] sensor = exec.exec(CMD_LAST_SENSOR_WINDOW_IDS, new byte[0]);
        if (sensor != null && sensor.length > 0) {
            exec.exec(CMD_CONFIRM_SENSOR_WINDOWS, sensor);
        }
        byte[] motion = exec.exec(CMD_LAST_MOTION_WINDOW_IDS, new byte[0]);
        if (motion != null && motion.length > 0) {
            exec.exec(CMD_CONFIRM_AD_PLAYBACK_WINDOW, motion);
        }
    }

    /**
     * Parses the module's decimal text reply; an empty reply or parse failure returns -1.
     */
    private static int pendingBehaviorWindowCount(ExecFn exec) {
        try {
            byte[] result = exec.exec(CMD_PENDING_BEHAVIOR_COUNT, new byte[0]);
            return result == null || result.length == 0
                    ? -1
                    : Integer.parseInt(new String(result, StandardCharsets.UTF_8).trim());
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static byte[] clickMarkerPayloadForTest(String showId, int clickKind) {
        return clickMarkerPayload(showId, clickKind);
    }

    /**
     * Field order is show id then kind, the reverse of window payloads, which put the u32 first.
     */
    private static byte[] clickMarkerPayload(String showId, int clickKind) {
        return new Codec.Writer().writeStr(showId).writeU32(clickKind).finish();
    }

    /**
     * Eight-byte little-endian mask; mask 1 becomes 01 followed by seven zero bytes.
     */
    private static byte[] signalMaskPayload(long signalMask) {
        return ByteBuffer.allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(signalMask)
                .array();
    }

    public static byte[] signalMaskPayloadForTest(long signalMask) {
        return signalMaskPayload(signalMask);
    }

    /**
     * Only press, release, cancel and secondary-pointer press/release actions are sampled.
     */
    private static boolean shouldSampleMotionAction(int action) {
        return action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP;
    }

    public static boolean shouldSampleMotionActionForTest(int action) {
        return shouldSampleMotionAction(action);
    }

    /**
     * Sends a command with its payload and returns the reply bytes; lets callers route through
     * plain or guarded module calls, and tests substitute their own.
     */
    public interface ExecFn {
        byte[] exec(int cmd, byte[] payload);
    }

    public static String readPlaintextResponse(ResponseBody body) throws IOException {
        // A missing body reads as an empty string.
        if (body == null) {
            return "";
        }
        // A declared length above the limit is rejected before reading; an unknown length of -1
        // passes to the buffered check.
        if (body.contentLength() > MAX_SECURITY_RESPONSE_BYTES) {
            throw new IOException("Ionia response exceeds size limit");
        }
        BufferedSource source = body.source();
        // request(limit + 1) succeeding means over 16 MiB is available, so the body is rejected;
        // exactly 16 MiB still reads.
        if (source.request(MAX_SECURITY_RESPONSE_BYTES + 1L)) {
            throw new IOException("Ionia response exceeds size limit");
        }
        return new String(source.readByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Status codes reported by the module after a profile apply; UNKNOWN stands for replies that
     * match no code.
     */
    public enum SignalProfileStatus {
        OK(0),
        DECODE_ERROR(1),
        SCHEMA_MISMATCH(2),
        TTL_EXPIRED(3),
        AGE_CAP_EXCEEDED(4),
        TOO_MANY_PROBES(5),
        SIGNATURE_INVALID(6),
        OUTPUT_TOO_SMALL(7),
        REPLAY_CAP_EXCEEDED(8),
        PROBE_ISSUE(9),
        CLOCK_UNAVAILABLE(10),
        UNKNOWN(-1);

        final int code;

        SignalProfileStatus(int code) {
            this.code = code;
        }

        /**
         * Linear search over the values; since callers pass an unsigned byte, UNKNOWN's -1 can
         * only come from the fallback.
         */
        public static SignalProfileStatus fromCode(int code) {
            for (SignalProfileStatus status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Exposes the active config for assertions.
     */
    public IoniaIdentityConfig activeConfigForTest() {
        return activeConfig;
    }

    public int activePlaybackWindowCountForTest() {
        // Reads the window count under the same lock the playback worker uses.
        synchronized (playbackWindowLock) {
            return activePlaybackWindows.size();
        }
    }

    public Long appliedSignalMaskForTest() {
        return appliedSignalMask;
    }

    /** Waits until the playback worker has run all previously queued tasks; for tests. */
    public void awaitPlaybackForTest()
            throws InterruptedException, ExecutionException, TimeoutException {
        // The worker is single-threaded and first in, first out, so this empty task completes only
        // after every earlier task; waits up to 5 s.
        playbackExecutor.submit(() -> {}).get(5, TimeUnit.SECONDS);
    }

    /** Completes a behavior enrich stage; for tests. */
    public void finishBehaviorGetAdsEnrichForTest(boolean success) {
        // Releases the slot as the behavior lane, refunding on failure and replaying deferred
        // work.
        finishGetAdsEnrich(GetAdsEnrichLane.BEHAVIOR, success);
    }

    public void finishBaselineGetAdsEnrichForTest(boolean success) {
        finishGetAdsEnrich(GetAdsEnrichLane.BASELINE, success);
    }

    public void refreshActiveSignalMaskForTest(ExecFn exec, long configuredMask) {
        refreshActiveSignalMask(exec, configuredMask);
    }

    /**
     * Resets the readiness gates and one-shot flags, and clears all windows while swapping in the
     * module.
     */
    public void setActiveModuleForTest(WasmModule module) {
        adRequestObserved = false;
        coldStartLoadAccepted = false;
        globalConfigReady = false;
        coldStartEnrichAttempted.set(false);
        resolveAttempted.set(false);
        resolveScheduled.set(false);
        synchronized (playbackWindowLock) {
            activeModule = module;
            pendingPlaybackWindows.clear();
            activePlaybackWindows.clear();
        }
    }

    /**
     * Takes the window lock that startPlaybackWindow expects its callers to hold.
     */
    public void startPlaybackWindowForTest(ExecFn exec, String adId) {
        synchronized (playbackWindowLock) {
            startPlaybackWindow(exec, adId);
        }
    }

    public static int pendingBehaviorWindowCountForTest(ExecFn exec) {
        return pendingBehaviorWindowCount(exec);
    }

    public static void confirmDeliveredWindowsForTest(ExecFn exec) {
        confirmDeliveredWindows(exec);
    }

    public static byte[] playbackWindowPayloadForTest(String adId) {
        return playbackWindowPayload(adId);
    }

    /**
     * Sets extra data under the lock that consumePendingExtraData uses.
     */
    public void setPendingExtraDataForTest(byte[] data) {
        synchronized (signalProfileLock) {
            pendingExtraData = data;
        }
    }

    /**
     * Clears extra data, the last profile and the per-process profile count.
     */
    public void resetPendingExtraDataForTest() {
        synchronized (signalProfileLock) {
            pendingExtraData = null;
            lastAppliedProfileBase64 = null;
            signalProfileAppliedCount = 0;
        }
    }

    public void revokePlaybackWindowsForTest(ExecFn exec) {
        synchronized (playbackWindowLock) {
            revokePlaybackWindows(exec);
        }
    }

    /**
     * Restores both upload budgets, frees the slot and drops deferred ids.
     */
    public void resetGetAdsUploadCountForTest() {
        synchronized (getAdsLimitLock) {
            baselineGetAdsEnrichUploadedCount = 0;
            behaviorGetAdsEnrichUploadedCount = 0;
            getAdsEnrichInFlight = false;
            deferredBaselineCorrelationId = null;
            deferredBehaviorCorrelationId = null;
            deferredBehaviorAdId = null;
        }
    }

    /**
     * Charges a baseline slot, leaving it in flight until a finish call releases it.
     */
    public boolean tryReserveBaselineGetAdsEnrichForTest() {
        return tryReserveGetAdsEnrich(false, "baseline", "") != null;
    }

    /**
     * Uses the correlation id for both the correlation and ad id of a behavior reservation.
     */
    public boolean tryReserveBehaviorGetAdsEnrichForTest(String correlationId) {
        return tryReserveGetAdsEnrich(true, correlationId, correlationId) != null;
    }
}
