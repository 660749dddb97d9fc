/*
 * Starts the core runtime under a delivery policy that decides which bundles must come from the
 * embedded package and which may be updated from remote manifests. A policy comes from
 * platform-effects JSON, which is also saved through RuntimeDeliveryStore, or from the saved copy.
 * It becomes a force-embedded set and a recovery baseline, which are pushed into DirichletRuntime
 * before init and again whenever a newer policy is applied. ensureRewardCoreInitialized does the
 * first start and evaluates the recovery session at most once. The refresh methods reapply later
 * policies under a lock: a disabled policy discards cached and staged copies of forced bundles,
 * and an enabled one hands its manifests to the update starter.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.runtime.bundle.BundleId;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManifest;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlotFiles;
import com.tapsdk.tapad.internal.runtime.bundle.BundleUpdater;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Production code reaches one shared instance through getInstance; the public constructors let the
 * update starter and the recovery evaluator be replaced.
 */
public final class WasmRuntimeController {

    private static final String TAG = "WasmRuntimeController";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile WasmRuntimeController sInstance;

    private final BundleUpdateStarter mBundleUpdateStarter;
    private final RecoverySessionEvaluator mRecoverySessionEvaluator;
    /**
     * Set only from runtime.isReady() after init. It is volatile so applyRuntimeDelivery on
     * another thread sees it before pushing sets to a running runtime.
     */
    private volatile boolean mCoreRuntimeStarted;
    /**
     * Guarded by this. It becomes true when kickoffCachedManifestUpdateOnce claims its single run
     * and goes back to false if that run throws.
     */
    private boolean mCachedManifestUpdateStarted;
    /**
     * Guarded by this. Together with the next field it caches the first recovery answer, so the
     * evaluator and its session side effects run at most once.
     */
    private boolean mRecoverySessionEvaluated;
    private boolean mRecoverySessionRequired;
    /**
     * 默认强制 core 使用内置包，直到拿到运行包发版策略。
     */
    private volatile Set<String> mForceEmbeddedBundleIds = Collections.singleton("core");
    /**
     * Holds {"core"} only when the recovery session was evaluated true and core is not
     * force-embedded; otherwise it is empty.
     */
    private volatile Set<String> mRecoveryBaselineBundleIds = Collections.emptySet();
    /**
     * Latest known Mediation policy seen in this process; the observed flag below makes
     * resolveRuntimeDelivery prefer it over the saved copy.
     */
    private volatile RuntimeDelivery mMediationRuntimeDelivery = RuntimeDelivery.unknown();
    private volatile boolean mMediationRuntimeDeliveryObserved;
    /**
     * Serializes the refresh methods, so parsing, saving and applying one policy never interleaves
     * with another.
     */
    private final Object mRuntimeDeliveryLock = new Object();

    /**
     * The default wiring sends manifests to BundleUpdater with a callback that activates each
     * downloaded bundle in DirichletRuntime, and it judges recovery with shouldRecoverDelivery.
     */
    private WasmRuntimeController() {
        this((context, manifests, forceEmbedded) -> BundleUpdater.get(context).maybeUpdate(
                manifests,
                forceEmbedded,
                DirichletRuntime.getInstance()::activateDownloadedBundle,
                null
        ));
    }

    public WasmRuntimeController(BundleUpdateStarter bundleUpdateStarter) {
        this(bundleUpdateStarter, context -> shouldRecoverDelivery(context));
    }

    public WasmRuntimeController(
            BundleUpdateStarter bundleUpdateStarter,
            RecoverySessionEvaluator recoverySessionEvaluator
    ) {
        mBundleUpdateStarter = bundleUpdateStarter;
        mRecoverySessionEvaluator = recoverySessionEvaluator;
    }

    /**
     * Uses the given context, or AppContextHolder when it is null, and returns its application
     * context, or the context itself when that is null. Returns null only when both sources are
     * null.
     */
    private static Context applicationContext(Context context) {
        Context appContext = context == null ? AppContextHolder.get() : context;
        if (appContext == null) {
            return null;
        }
        Context applicationContext = appContext.getApplicationContext();
        return applicationContext == null ? appContext : applicationContext;
    }

    /**
     * Does nothing for a null context or an empty set; otherwise drops the cached and staged files
     * of each listed bundle.
     */
    private static void discardForcedCachedBundles(Context context, Set<String> forceEmbedded) {
        if (context == null || forceEmbedded == null || forceEmbedded.isEmpty()) {
            return;
        }
        for (String bundleId : forceEmbedded) {
            new BundleManager(context, bundleId).discardCacheAndStaged();
        }
    }

    /**
     * Unites the policy's forced ids with "core" when the policy is known but disabled. Example:
     * known=true, enabled=false and forced {"ads"} give {"ads","core"}; an unknown policy with no
     * ids gives the empty set.
     */
    private static Set<String> effectiveForceEmbedded(RuntimeDelivery delivery) {
        Set<String> values = new LinkedHashSet<>();
        if (delivery != null) {
            values.addAll(delivery.forceEmbeddedBundleIds);
        }
        if (delivery != null && delivery.known && !delivery.enabled) {
            values.add("core");
        }
        return values.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(values);
    }

    private void ensurePlatformStateInitialized(Context context) {
        Context applicationContext = applicationContext(context);
        if (applicationContext != null) {
            AdnPlatformStateStore.get().init(applicationContext);
        }
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static WasmRuntimeController getInstance() {
        if (sInstance == null) {
            synchronized (WasmRuntimeController.class) {
                if (sInstance == null) {
                    sInstance = new WasmRuntimeController();
                }
            }
        }
        return sInstance;
    }

    /**
     * 判断接入模式是否使用 Mediation 下发的 runtime_delivery。
     *
     * @param source 接入模式；2 表示 Mediation。
     * @return true 表示使用 Mediation 的运行包发版策略。
     */
    public static boolean usesMediationRuntimeDelivery(int source) {
        return source == 2;
    }

    /**
     * 判断接入模式是否使用 ADN 平台状态中的 runtime_delivery。
     *
     * @param source 接入模式；1 表示 ADN。
     * @return true 表示使用 ADN 的运行包发版策略。
     */
    public static boolean usesAdnRuntimeDelivery(int source) {
        return source == 1;
    }

    /**
     * The new force-embedded set is stored before any early return, so it holds for the next start
     * even without a context. The sets reach the runtime only if it has already started. After
     * that, an unknown policy stops, a disabled one discards forced caches, and an enabled one
     * starts an update. Every throwable is swallowed.
     */
    public void applyRuntimeDelivery(Context context, RuntimeDelivery delivery) {
        RuntimeDelivery safeDelivery = delivery == null ? RuntimeDelivery.unknown() : delivery;
        Context applicationContext = applicationContext(context);
        Set<String> forceEmbedded = effectiveForceEmbedded(safeDelivery);
        mForceEmbeddedBundleIds = forceEmbedded;
        try {
            if (applicationContext == null) {
                return;
            }
            if (mCoreRuntimeStarted) {
                DirichletRuntime.getInstance().setForceEmbeddedBundleIds(forceEmbedded);
                DirichletRuntime.getInstance().setRecoveryBaselineBundleIds(mRecoveryBaselineBundleIds);
            }
            if (!safeDelivery.known) {
                return;
            }
            if (!safeDelivery.enabled) {
                discardForcedCachedBundles(applicationContext, forceEmbedded);
                return;
            }
            kickoffBundleUpdate(applicationContext, safeDelivery, forceEmbedded);
        } catch (Throwable ignored) {
            // 策略应用失败时静默忽略，不影响调用方。
        }
    }

    public boolean ensureAdCoreInitialized(Context context) {
        return ensureRewardCoreInitialized(context);
    }

    public boolean ensureInitializedForDebugSmoke(Context context) {
        return false;
    }

    /**
     * Fast path: if the runtime has started and is ready, it only pushes the current sets again.
     * Otherwise it resolves the policy, computes the sets, evaluates recovery once and runs init.
     * It returns whether the runtime is ready, and false when no context resolves or init throws.
     */
    public boolean ensureRewardCoreInitialized(Context context) {
        ensurePlatformStateInitialized(context);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (mCoreRuntimeStarted && runtime.isReady()) {
            runtime.setForceEmbeddedBundleIds(mForceEmbeddedBundleIds);
            runtime.setRecoveryBaselineBundleIds(mRecoveryBaselineBundleIds);
            return true;
        }
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return false;
        }
        RuntimeDelivery delivery = resolveRuntimeDelivery(applicationContext);
        Set<String> forceEmbedded = effectiveForceEmbedded(delivery);
        mForceEmbeddedBundleIds = forceEmbedded;
        // Example: recovery true with forced {"ads"} gives a baseline of {"core"}; if "core" is
        // forced, the baseline stays empty.
        boolean recoveryEvaluated = evaluateRecoverySessionOnce(applicationContext);
        // 恢复会话时，仅对未被强制内置的 core 使用内置基线。
        mRecoveryBaselineBundleIds = recoveryEvaluated
                && !forceEmbedded.contains("core")
                ? Collections.singleton("core")
                : Collections.emptySet();
        // Runs before init, so the forced bundles' cached and staged files are already gone when
        // the runtime loads.
        if (delivery.known && !delivery.enabled) {
            discardForcedCachedBundles(applicationContext, forceEmbedded);
        }
        boolean started;
        try {
            // Both sets are pushed before init so they are in place when it runs.
            runtime.setForceEmbeddedBundleIds(forceEmbedded);
            runtime.setRecoveryBaselineBundleIds(mRecoveryBaselineBundleIds);
            runtime.init(applicationContext);
            mCoreRuntimeStarted = runtime.isReady();
            started = mCoreRuntimeStarted;
        } catch (Throwable e) {
            // Even when init throws, an enabled policy still starts the one-time update before
            // false is returned.
            if (delivery.known && delivery.enabled) {
                kickoffCachedManifestUpdateOnce(applicationContext, delivery, forceEmbedded);
            }
            return false;
        }
        if (delivery.known && delivery.enabled) {
            kickoffCachedManifestUpdateOnce(applicationContext, delivery, forceEmbedded);
        }
        return started;
    }

    /**
     * The first call asks the evaluator and treats a throw as false. Every later call returns that
     * stored answer, whatever context it passes.
     */
    public boolean evaluateRecoverySessionOnce(Context context) {
        synchronized (this) {
            if (mRecoverySessionEvaluated) {
                return mRecoverySessionRequired;
            }
            boolean recovery;
            try {
                recovery = mRecoverySessionEvaluator.shouldRecover(context);
            } catch (Throwable ignored) {
                recovery = false;
            }
            mRecoverySessionRequired = recovery;
            mRecoverySessionEvaluated = true;
            return recovery;
        }
    }

    /**
     * Claims the single run under the lock, then runs the update outside it. If the update throws,
     * the claim is released so a later call can try again.
     */
    public void kickoffCachedManifestUpdateOnce(
            Context context,
            RuntimeDelivery delivery,
            Set<String> forceEmbeddedBundleIds
    ) {
        synchronized (this) {
            if (mCachedManifestUpdateStarted) {
                return;
            }
            mCachedManifestUpdateStarted = true;
        }
        try {
            kickoffBundleUpdate(context, delivery, forceEmbeddedBundleIds);
        } catch (Throwable ignored) {
            synchronized (this) {
                mCachedManifestUpdateStarted = false;
            }
        }
    }

    public void refreshFromAdnPlatformEffects(Context context) {
        if (!usesAdnRuntimeDelivery(2)) {
            return;
        }
        synchronized (mRuntimeDeliveryLock) {
            recordFreshDeliveryCheck(context);
            applyRuntimeDelivery(context, resolveRuntimeDelivery(applicationContext(context)));
        }
    }

    /**
     * Returns on null input or on JSON without an "enabled" key, which parses as unknown. A known
     * policy replaces the one in memory, is saved when toJson succeeds, may record a fresh
     * delivery check, and is then applied.
     */
    public void refreshFromMediationPlatformEffects(
            Context context,
            JSONObject platformEffects,
            boolean shouldRecordFreshDeliveryCheck
    ) {
        if (platformEffects == null || !usesMediationRuntimeDelivery(2)) {
            return;
        }
        synchronized (mRuntimeDeliveryLock) {
            RuntimeDelivery delivery = RuntimeDelivery.parse(platformEffects);
            if (!delivery.known) {
                return;
            }
            mMediationRuntimeDelivery = delivery;
            mMediationRuntimeDeliveryObserved = true;
            JSONObject stored = delivery.toJson();
            if (stored != null) {
                RuntimeDeliveryStore.write(context, stored);
            }
            if (shouldRecordFreshDeliveryCheck) {
                recordFreshDeliveryCheck(context);
            }
            applyRuntimeDelivery(context, mMediationRuntimeDelivery);
        }
    }

    /**
     * Order for Mediation: the policy seen in this process, else the saved copy if it parses as
     * known, else unknown.
     */
    public RuntimeDelivery resolveRuntimeDelivery(Context context) {
        if (usesMediationRuntimeDelivery(2)) {
            if (mMediationRuntimeDeliveryObserved) {
                return mMediationRuntimeDelivery;
            }
            RuntimeDelivery stored = RuntimeDelivery.parse(RuntimeDeliveryStore.read(context));
            if (stored.known) {
                return stored;
            }
            return RuntimeDelivery.unknown();
        }
        if (usesAdnRuntimeDelivery(2)) {
            return RuntimeDelivery.parse(
                    AdnPlatformStateStore.get().runtimeDelivery()
            );
        }
        return RuntimeDelivery.unknown();
    }

    /**
     * Does nothing for a null context or policy. Forced bundles are discarded even when no
     * manifests follow. The starter runs only when the policy says bundles are present and lists
     * at least one.
     */
    private void kickoffBundleUpdate(
            Context context,
            RuntimeDelivery delivery,
            Set<String> forceEmbedded
    ) {
        if (context == null || delivery == null) {
            return;
        }
        // 先清理强制内置 bundle 的 cache/staged，再启动远端更新。
        discardForcedCachedBundles(context, forceEmbedded);
        if (!delivery.bundlesPresent || delivery.bundles.isEmpty()) {
            return;
        }
        mBundleUpdateStarter.maybeUpdate(context, delivery.bundles, forceEmbedded);
    }

    /**
     * Marks a successful delivery check for "core" in BundleRegistry; skipped when no context
     * resolves.
     */
    private static void recordFreshDeliveryCheck(Context context) {
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return;
        }
        BundleRegistry.get(applicationContext).recordDeliveryCheckSuccessful("core");
    }

    /**
     * Tells the registry a session is beginning and passes whether core is installed, meaning its
     * current or previous version code is above zero and the matching slot file exists. Example:
     * current 0 and previous 5 with the previous file present give true. The registry decides the
     * result.
     */
    private static boolean shouldRecoverDelivery(Context context) {
        BundleRegistry registry = BundleRegistry.get(context);
        BundleSlotFiles files = new BundleSlotFiles(context, "core");
        return registry.beginSessionAndShouldRecoverDelivery(
                "core",
                (registry.getCurrentBundleVersionCode("core") > 0L
                        && files.current().isFile())
                        || (registry.getPreviousBundleVersionCode("core") > 0L
                        && files.previous().isFile())
        );
    }

    /** 恢复会话判定器。 */
    public interface RecoverySessionEvaluator {
        boolean shouldRecover(Context context);
    }

    /**
     * Receives the manifests and the force-embedded set; the default passes them to BundleUpdater.
     */
    public interface BundleUpdateStarter {
        void maybeUpdate(Context context, List<BundleManifest> manifests, Set<String> forceEmbeddedBundleIds);
    }

    /**
     * One policy snapshot. known=false means no policy was found, and the constructor swaps null
     * lists and sets for empty ones.
     */
    public static final class RuntimeDelivery {
        final boolean known;
        final boolean enabled;
        final List<BundleManifest> bundles;
        final Set<String> forceEmbeddedBundleIds;
        final boolean bundlesPresent;

        public RuntimeDelivery(
                boolean known,
                boolean enabled,
                List<BundleManifest> bundles,
                Set<String> forceEmbeddedBundleIds,
                boolean bundlesPresent
        ) {
            this.known = known;
            this.enabled = enabled;
            this.bundles = bundles == null ? Collections.emptyList() : bundles;
            this.forceEmbeddedBundleIds = forceEmbeddedBundleIds == null
                    ? Collections.emptySet()
                    : forceEmbeddedBundleIds;
            this.bundlesPresent = bundlesPresent;
        }

        public static RuntimeDelivery unknown() {
            return new RuntimeDelivery(false, false, Collections.emptyList(), Collections.emptySet(), false);
        }

        /**
         * Known but disabled, so effectiveForceEmbedded adds "core" for it.
         */
        public static RuntimeDelivery embeddedOnly() {
            return new RuntimeDelivery(true, false, Collections.emptyList(), Collections.emptySet(), false);
        }

        /**
         * A null object or a missing "enabled" key gives unknown. A missing bundles array parses
         * as "[]". Forced ids are trimmed, kept only if BundleId.isValid accepts them, and
         * deduplicated in order. "bundles_present" defaults to false.
         */
        public static RuntimeDelivery parse(JSONObject object) {
            if (object == null || !object.has("enabled")) {
                return unknown();
            }
            JSONArray bundles = object.optJSONArray("bundles");
            List<BundleManifest> manifests = BundleManifest.parse(
                    bundles == null ? "[]" : bundles.toString()
            );
            Set<String> forceEmbedded = new LinkedHashSet<>();
            JSONArray forceArray = object.optJSONArray("force_embedded_bundle_ids");
            if (forceArray != null) {
                for (int i = 0; i < forceArray.length(); i++) {
                    String id = forceArray.optString(i, "").trim();
                    if (BundleId.isValid(id)) {
                        forceEmbedded.add(id);
                    }
                }
            }
            return new RuntimeDelivery(
                    true,
                    object.optBoolean("enabled", false),
                    manifests,
                    forceEmbedded.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(forceEmbedded),
                    object.optBoolean("bundles_present", false)
            );
        }

        /**
         * Writes the top-level keys that parse reads, so a saved policy can be read back. Returns
         * null for an unknown policy or when any put throws.
         */
        public JSONObject toJson() {
            if (!known) {
                return null;
            }
            try {
                JSONArray bundles = new JSONArray();
                for (BundleManifest manifest : this.bundles) {
                    bundles.put(new JSONObject()
                            .put("id", manifest.id)
                            .put("url", manifest.url)
                            .put("bundle_version_code", manifest.bundleVersionCode)
                            .put("sha256", manifest.sha256)
                            .put("size_bytes", manifest.sizeBytes)
                            .put("min_sdk_version_code", manifest.minSdkVersionCode)
                            .put("max_sdk_version_code", manifest.maxSdkVersionCode)
                            .put("host_compatibility_id", manifest.hostCompatibilityId));
                }
                JSONArray forceEmbedded = new JSONArray();
                for (String bundleId : forceEmbeddedBundleIds) {
                    forceEmbedded.put(bundleId);
                }
                return new JSONObject()
                        .put("enabled", enabled)
                        .put("bundles_present", bundlesPresent)
                        .put("bundles", bundles)
                        .put("force_embedded_bundle_ids", forceEmbedded);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

}
