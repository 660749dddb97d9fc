/*
 * Runs one process-wide native WASM runtime behind a lazily created singleton. Initialization
 * creates the native handle, the asset runtime and the security host, then mounts the eager "core"
 * bundle, after which the pricing module, its policy stores and the "style" bundle follow. Modules
 * are loaded on a dedicated HandlerThread queue, cached by name in a shared ModuleStore, and
 * reported back through ModuleLoadCallback. Embedder events are forwarded to native code as a
 * type, an int array and an optional string, and are dropped while the native pointer is 0.
 * Instance, callback and surface registries link native callbacks to Java listeners until release;
 * destroy clears them and resets the flags so init can run again.
 */
package com.tapsdk.tapad.internal.runtime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.BundleUri;
import com.tapsdk.tapad.MediaPreConversionHook;
import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManifest;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleUpdater;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Public runtime facade for the DirichletSDK WASM runtime.
 * DirichletSDK WASM runtime 的对外入口。
 */
public class DirichletRuntime {
    /**
     * Bundles that each full init tries to mount until one pass succeeds for all of them. With
     * only "core" listed, mEagerBundlesInstalled tracks that single bundle.
     */
    private static final List<String> EAGER_BUNDLES = Collections.singletonList("core");
    private static final String TAG = "DirichletRuntime";
    /**
     * Bundled security dex config that is read whenever a caller passes a null or empty config.
     */
    private static final String IONIA_DEX_ASSET = "dirichlet/security/ionia_dex_v1.dat";
    /**
     * Passed as the loaderAbi argument of nativeLoadBundle for every bundle loaded through
     * loaderFor.
     */
    private static final int CORE_LOADER_ABI = 1;
    private static final int BUNDLE_SOURCE_PREVIEW = 6;

    /**
     * Singleton instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile DirichletRuntime sInstance;
    /**
     * Handle returned by nativeInit. 0 means not created yet or already destroyed, and most native
     * paths test it before calling.
     */
    private long mNativePtr = 0;
    private Context mContext;
    private HostAPIImpl mHostAPI;
    /**
     * Volatile because loadModuleFromBundle, runOnRuntimeQueue and isReady read it without holding
     * the instance monitor.
     */
    private volatile boolean mInitialized = false;
    /**
     * Set only when every eager bundle mounted in one pass. While it is false, each init call
     * retries installation.
     */
    private boolean mEagerBundlesInstalled = false;
    private volatile boolean mPricingPolicyStoreInitialized = false;
    private volatile boolean mSchedulerPolicyStoreInitialized = false;
    private volatile boolean mAssetRuntimeInitialized = false;
    private volatile boolean mSecurityHostInitialized = false;
    /**
     * In-flight guard so a second eager-install pass does not queue another pricing module load.
     * The load callback clears it on success and on error.
     */
    private volatile boolean mPricingPolicyModulePreparing = false;
    /**
     * Name-keyed cache written from the runtime queue and read from caller threads. A name that is
     * present short-circuits every later load of that name.
     */
    private final ModuleStore mModules = new ModuleStore();
    /**
     * Module load results coming from the cache or the queue are posted here, so those callbacks
     * run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the queue thread and handler fields. It is separate from the instance monitor, so
     * queue checks do not wait on synchronized init or destroy.
     */
    private final Object mRuntimeQueueLock = new Object();
    /**
     * One BundleManager per bundle id, created on the first install or activation and cleared by
     * destroy.
     */
    private final Map<String, BundleManager> mBundles = new HashMap<>();
    /**
     * Ids of bundles mounted in native code. It is a synchronized set because unsynchronized
     * methods and the queue thread read it. Insertion order is kept.
     */
    private final Set<String> mInstalled = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Replaced as a whole by its setter with an unmodifiable copy, never mutated in place.
     */
    private Set<String> mForceEmbeddedBundleIds = Collections.emptySet();
    private Set<String> mRecoveryBaselineBundleIds = Collections.emptySet();
    private volatile Map<String, byte[]> mPreviewAssets = Collections.emptyMap();
    /**
     * Receives entries from retainInstance under instance ids and from registerCallback under
     * surface ids; both write into this one array.
     */
    private final SparseArray<NativeCallback> mCallbackMap = new SparseArray<>();
    /**
     * Callbacks keyed by control name, guarded by locking on the map itself.
     */
    private final Map<String, NativeCallback> mControlCallbackMap = new HashMap<>();
    /**
     * The same registry is handed to HostAPIImpl at init, so surfaces created here are visible to
     * the host API.
     */
    private final SurfaceSessionRegistry mSurfaceSessions = new SurfaceSessionRegistry();
    /**
     * Retained ad instances by id. Every access locks on the array itself.
     */
    private final SparseArray<WasmAdInstance> mInstances = new SparseArray<>();
    private volatile MediaPreConversionHook mMediaPreConversionHook;
    /**
     * Created lazily by ensureRuntimeQueueHandler and recreated if the thread has died.
     * stopRuntimeQueue sets it back to null.
     */
    private HandlerThread mRuntimeQueueThread;
    private Handler mRuntimeQueueHandler;

    static {
        // Loads the native library during class initialization, before any native method of this
        // class can run.
        NativeLibraryLoader.load();
    }

    /**
     * Legacy entry: only prepares Runtime/Asset and does not mount any Bundle.
     */
    public synchronized void initRuntimeOnly(Context context) {
        // No config is passed, so the bundled asset config is used. No bundle is mounted.
        initInternal(context, false, null);
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DirichletRuntime() {
    }

    /**
     * Get runtime singleton.
     * 获取 runtime 单例。
     */
    public static DirichletRuntime getInstance() {
        // Double-checked locking. The volatile field makes a second thread see a fully constructed
        // instance.
        if (sInstance == null) {
            synchronized (DirichletRuntime.class) {
                if (sInstance == null) {
                    sInstance = new DirichletRuntime();
                }
            }
        }
        return sInstance;
    }

    /**
     * Prepares the runtime without bundles and reports whether the security host is up. On a
     * repeat call, a non-empty config re-runs the security host setup; a null or empty config just
     * returns the current flag and does not fall back to the asset.
     */
    public synchronized boolean initRuntimeOnly(Context context, byte[] securityDexConfig) {
        if (mInitialized) {
            if (securityDexConfig != null && securityDexConfig.length > 0) {
                mSecurityHostInitialized = nativeInitSecurityHost(mNativePtr, mContext, securityDexConfig);
            }
            return mSecurityHostInitialized;
        }
        initInternal(context, false, securityDexConfig);
        // On a first call, true needs both a non-zero native handle and a working security host.
        // If nativeInit returned 0, mInitialized stays false and this returns false.
        return mInitialized && mSecurityHostInitialized;
    }

    /**
     * Full start: runtime, asset runtime, security host, the eager "core" bundle, the auction
     * core's module and stores, then the style bundle.
     */
    public synchronized void init(Context context) {
        // Repeat calls skip the native setup and go straight to installEagerBundles, which retries
        // failed bundles or prepares the pricing module.
        initInternal(context, true, null);
    }

    /**
     * Re-runs the security host setup with the given dex config, or with the bundled one when null
     * or empty. False before init or when the config cannot be read or is refused.
     */
    public synchronized boolean reinitializeSecurityHost(byte[] securityDexConfig) {
        if (!mInitialized || mNativePtr == 0) {
            return false;
        }
        byte[] config = securityDexConfig;
        if (config == null || config.length == 0) {
            try {
                config = readAsset(IONIA_DEX_ASSET);
            } catch (IOException e) {
                return false;
            }
        }
        // An empty asset yields false without calling native code. The flag is overwritten either
        // way, so a failed re-run clears a host that had succeeded before.
        mSecurityHostInitialized = config.length > 0 && nativeInitSecurityHost(mNativePtr, mContext, config);
        return mSecurityHostInitialized;
    }

    /**
     * Performs the native setup once, in a fixed order: context, host API, native handle,
     * old-cache cleanup, asset runtime, host binding, then security host. Every caller is a
     * synchronized method, so this runs under the instance monitor.
     */
    private void initInternal(Context context, boolean installEagerBundles, byte[] securityDexConfig) {
        if (mInitialized) {
            if (installEagerBundles) {
                installEagerBundles();
            }
            return;
        }
        // The application context is stored so the static singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        // Built before nativeInit, so a 0 handle leaves mContext and mHostAPI set while
        // mInitialized stays false; the next init call repeats these steps.
        mHostAPI = new HostAPIImpl(mContext, mSurfaceSessions);
        // 64 * 1024 = 65536 bytes of scratch space are requested from native init.
        mNativePtr = nativeInit(64 * 1024);
        if (mNativePtr == 0) {
            // Returns with mInitialized still false, so a later init call retries from the start.
            return;
        }
        deleteLegacyLottieCache(mContext);
        File assetCacheDir = new File(mContext.getCacheDir(), "dirichlet/assets-v1");
        // This result gates submitAssetFact, clearAssetCache and memory-pressure forwarding. A
        // failure here does not stop initialization.
        mAssetRuntimeInitialized = nativeInitAssetRuntime(mNativePtr, assetCacheDir.getAbsolutePath());
        nativeSetHostAPI(mNativePtr, mHostAPI);
        byte[] effectiveSecurityDexConfig = securityDexConfig;
        if (effectiveSecurityDexConfig == null || effectiveSecurityDexConfig.length == 0) {
            try {
                effectiveSecurityDexConfig = readAsset(IONIA_DEX_ASSET);
            } catch (IOException ignored) {
                // A missing asset only leaves the security host flag false; initialization still
                // completes.
                effectiveSecurityDexConfig = null;
            }
        }
        // Short-circuit evaluation means the native call happens only when there is a non-empty
        // config.
        mSecurityHostInitialized = effectiveSecurityDexConfig != null
                && effectiveSecurityDexConfig.length > 0
                && nativeInitSecurityHost(mNativePtr, mContext, effectiveSecurityDexConfig);
        // Must be set before the eager install, because loadModuleFromBundle and
        // activateStyleBundle both refuse to run while it is false.
        mInitialized = true;
        if (installEagerBundles) {
            installEagerBundles();
        }
    }

    /**
     * Creates each policy store until it succeeds once. A failed store leaves its flag false, so
     * the next call retries. Both stores live under the no-backup files directory.
     */
    private void initializePricingPolicyStore() {
        if (mNativePtr == 0 || mContext == null) {
            return;
        }
        if (!mPricingPolicyStoreInitialized) {
            File storeDir = new File(mContext.getNoBackupFilesDir(), "dirichlet/pricing-policy");
            mPricingPolicyStoreInitialized = nativeInitPricingPolicyStore(mNativePtr, storeDir.getAbsolutePath());
        }
        if (!mSchedulerPolicyStoreInitialized) {
            File storeDir = new File(mContext.getNoBackupFilesDir(), "dirichlet/scheduler-policy");
            mSchedulerPolicyStoreInitialized = nativeInitSchedulerPolicyStore(mNativePtr, storeDir.getAbsolutePath());
        }
    }

    /**
     * Activates the Style bundle unless it is forced to the embedded copy.
     */
    private void activatePendingStyleBundle() {
        if (mForceEmbeddedBundleIds.contains("style")) {
            return;
        }
        activateStyleBundle();
    }

    /**
     * Prefers a downloaded candidate file over the current file. Returns DEFERRED when the runtime
     * is not ready or neither file exists, and FAILED when the loader rejects the bytes. Locks the
     * instance, so it is serialized with init and destroy when it is reached from
     * activateDownloadedBundle.
     */
    private BundleUpdater.ActivationResult activateStyleBundle() {
        synchronized (this) {
            if (!mInitialized || mNativePtr == 0) {
                return BundleUpdater.ActivationResult.DEFERRED;
            }
            BundleManager bundle = mBundles.get("style");
            if (bundle == null) {
                bundle = new BundleManager(mContext, "style");
                mBundles.put("style", bundle);
            }
            // Style is already mounted, so nothing is loaded. A candidate file still on disk
            // reports DEFERRED, otherwise ACTIVATED.
            if (mInstalled.contains("style")) {
                return bundle.cacheFile().isFile()
                        ? BundleUpdater.ActivationResult.DEFERRED
                        : BundleUpdater.ActivationResult.ACTIVATED;
            }
            boolean activated;
            if (bundle.cacheFile().isFile()) {
                activated = bundle.activateCandidate(
                        loaderFor("style"));
            } else if (bundle.currentFile().isFile()) {
                activated = bundle.activateCurrent(
                        loaderFor("style"));
            } else {
                return BundleUpdater.ActivationResult.DEFERRED;
            }
            if (!activated) {
                return BundleUpdater.ActivationResult.FAILED;
            }
            // Recording the id makes later calls take the already-mounted branch above.
            mInstalled.add("style");
            return BundleUpdater.ActivationResult.ACTIVATED;
        }
    }

    /**
     * Deletes the plain files in the old cache directory, then the directory, then its parent.
     * File.delete removes only empty directories, so any subdirectory or other content keeps them
     * in place.
     */
    private static void deleteLegacyLottieCache(Context context) {
        File lottieDir = new File(context.getCacheDir(), "tapad_resources/lottie");
        File[] entries = lottieDir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isFile()) {
                    entry.delete();
                }
            }
        }
        lottieDir.delete();
        File parent = lottieDir.getParentFile();
        if (parent != null) {
            parent.delete();
        }
    }

    /**
     * Mounts one bundle through its BundleManager unless it is already mounted. The
     * forced-embedded and recovery-baseline sets supply the two install flags. Returns false for a
     * 0 handle or a failed install; failures are not recorded, so a later call tries again.
     */
    private boolean installBundle(String bundleId) {
        if (mNativePtr == 0) {
            return false;
        }
        if (mInstalled.contains(bundleId)) {
            return true;
        }
        BundleManager bundle = mBundles.get(bundleId);
        if (bundle == null) {
            bundle = new BundleManager(mContext, bundleId);
            mBundles.put(bundleId, bundle);
        }
        boolean overrideExisting = mForceEmbeddedBundleIds.contains(bundleId);
        boolean recoveryBaseline = mRecoveryBaselineBundleIds.contains(bundleId);
        boolean installed = bundle.install(loaderFor(bundleId), overrideExisting, recoveryBaseline);
        if (installed) {
            mInstalled.add(bundleId);
        }
        return installed;
    }

    /**
     * After a fully successful pass, later calls only re-check the pricing module. Example: if
     * core fails, the flag stays false and the next init calls installBundle("core") again.
     */
    private void installEagerBundles() {
        if (mEagerBundlesInstalled) {
            if (mInstalled.contains("core")
                    && shouldPrepareAuctionCore()) {
                preparePricingPolicyModule();
            }
            return;
        }
        boolean allInstalled = true;
        for (String bundleId : EAGER_BUNDLES) {
            // &= keeps installing the remaining ids even after one of them fails.
            allInstalled &= installBundle(bundleId);
        }
        mEagerBundlesInstalled = allInstalled;
        // The pricing module is prepared only when core is mounted and the auction-core policy is
        // on.
        if (mInstalled.contains("core")
                && shouldPrepareAuctionCore()) {
            preparePricingPolicyModule();
        }
        // Style is activated only once the core bundle is installed.
        if (mInstalled.contains("core")) {
            activatePendingStyleBundle();
        }
    }

    /**
     * Makes sure the module named "core" exists. A cached module just triggers store setup;
     * otherwise one load is queued, unless a load is already in flight or core is not mounted.
     */
    private void preparePricingPolicyModule() {
        String policyModuleName = pricingPolicyModuleName();
        WasmModule existing = mModules.get(policyModuleName);
        if (existing != null) {
            initializePricingPolicyStore();
            return;
        }
        if (mPricingPolicyModulePreparing) {
            return;
        }
        if (!mInstalled.contains("core")) {
            return;
        }
        // Set before queuing, so a second pass in the meantime stops at the in-flight check above.
        mPricingPolicyModulePreparing = true;
        loadPricingPolicyModule("core/module.wasm");
    }

    private void loadPricingPolicyModule(String entry) {
        // The callback only clears the in-flight flag; store setup happens inside
        // loadModuleFromBundle once the module is cached. When the queue is unavailable, onError
        // runs synchronously on this thread and still clears the flag.
        loadModuleFromBundle(
                "core",
                entry,
                pricingPolicyModuleName(),
                new ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        mPricingPolicyModulePreparing = false;
                    }

                    @Override
                    public void onError(Exception e) {
                        mPricingPolicyModulePreparing = false;
                    }
                });
    }

    /**
     * True only for the "core" name and only while the auction-core policy is on, so loading other
     * names through loadModuleFromBundle skips store setup.
     */
    private static boolean isPricingPolicyModule(String moduleName) {
        return shouldPrepareAuctionCore()
                && pricingPolicyModuleName().equals(moduleName);
    }

    private static boolean shouldPrepareAuctionCore() {
        return CoreProductPolicy.auctionCoreEnabled(2);
    }

    private static String pricingPolicyModuleName() {
        return "core";
    }

    /**
     * Reads the whole asset into memory in 16 KiB chunks. Try-with-resources closes the stream
     * even when a read fails. Uses mContext, which init assigns.
     */
    private byte[] readAsset(String assetPath) throws IOException {
        try (InputStream in = mContext.getAssets().open(assetPath)) {
            byte[] buffer = new byte[16 * 1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private native boolean nativeInitAssetRuntime(long ptr, String cacheDir);

    private native boolean nativeClearAssetCache(long ptr);

    private native void nativeDestroy(long ptr);

    private native long nativeInit(int scratchBytes);

    /**
     * Reached through the loader that loaderFor builds, with CORE_LOADER_ABI as loaderAbi and 2 as
     * source.
     */
    private native boolean nativeLoadBundle(
            long ptr,
            String bundleId,
            byte[] bundle,
            long bundleId64,
            int abi,
            int loaderAbi,
            int source);

    /**
     * Callers treat a returned 0 as a failed load and any other value as the module handle.
     */
    private native long nativeLoadModuleFromBundle(long ptr, String bundleId, String entry, String moduleName, int domain);

    private native long nativeLoadPreviewModule(long ptr, byte[] bytes, String moduleName, int domain);

    /**
     * Static, so no runtime handle is needed. Its output is parsed by extractIoniaSecurityPackage.
     */
    private static native byte[] nativeExtractIoniaSecurityPackage(byte[] wrappedPackage, long expectedBundleId);

    private static native String nativePublisherSettingsSnapshot();

    private static native boolean nativePutPublisherSetting(String key, String valueJson);

    private native long nativeLoadSecurityModule(long ptr, byte[] bytes, String moduleName);

    private native void nativeUnloadModule(long ptr, String moduleName);

    private native boolean nativeInitPricingPolicyStore(long ptr, String storeDir);

    private native boolean nativeInitSchedulerPolicyStore(long ptr, String storeDir);

    private native boolean nativeInitSecurityHost(long ptr, Context context, byte[] dexConfigPackage);

    private native boolean nativeSubmitAssetFact(long ptr, byte[] fact);

    private native boolean nativeDispatchHttpResponse(
            long ptr,
            int requestId,
            int status,
            int flags,
            String headers,
            byte[] body);

    private native boolean nativeAssetMemoryPressure(long ptr);

    private native byte[] nativeBundleReadAsset(long ptr, String bundleId, String relativePath);

    private native void nativeSetHostAPI(long ptr, HostAPIImpl hostAPI);

    private native void nativeDispatchEvent(long ptr, int type, int[] args, String payload);

    /**
     * Every trigger and dispatch method funnels through here. Events are dropped when the native
     * handle is 0, that is before init or after destroy.
     */
    private void dispatchEvent(int type, int[] args, String payload) {
        if (mNativePtr != 0) {
            nativeDispatchEvent(mNativePtr, type, args, payload);
        }
    }

    /**
     * Creates or revives the queue thread under the lock, so concurrent posters share one thread.
     * A thread that has quit is replaced by a new thread and a new Handler.
     */
    private Handler ensureRuntimeQueueHandler() {
        synchronized (mRuntimeQueueLock) {
            if (mRuntimeQueueThread == null || !mRuntimeQueueThread.isAlive()) {
                mRuntimeQueueThread = new HandlerThread("dirichlet-wasm-runtime");
                mRuntimeQueueThread.start();
                mRuntimeQueueHandler = new Handler(mRuntimeQueueThread.getLooper());
            }
            return mRuntimeQueueHandler;
        }
    }

    /**
     * Detaches the thread under the lock, then quits it outside the lock so posters are not
     * blocked while it drains. quitSafely still runs messages already due.
     */
    private void stopRuntimeQueue() {
        HandlerThread thread;
        synchronized (mRuntimeQueueLock) {
            thread = mRuntimeQueueThread;
            mRuntimeQueueThread = null;
            mRuntimeQueueHandler = null;
        }
        if (thread != null) {
            thread.quitSafely();
            // join is skipped on the queue thread itself, because the thread would wait on its own
            // end forever.
            if (Thread.currentThread() != thread) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that join cleared, so the caller can still see
                    // it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Sends the failure to telemetry with fixed source and type tags.
     */
    private void trackRuntimeQueueThrowable(Throwable error) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("error_source", "wasm_runtime_queue");
            params.put("error_type", "java_throwable");
            AdnTelemetryHost.reportThrowable(
                    "wasm_runtime_queue_task_failed",
                    error,
                    params);
        } catch (Throwable ignored) {
            // Runtime queue must stay resilient when telemetry is unavailable.
        }
    }

    /**
     * Whether the runtime has been initialized and the core bundle is installed.
     * 是否已经初始化，并且 core bundle 已安装。
     */
    public boolean isReady() {
        return mInitialized && mNativePtr != 0 && mInstalled.contains("core");
    }

    /**
     * Unwraps an "ISB1" package: 8-byte version, 4-byte wasm size, 4-byte dex size, then wasm and dex bytes.
     */
    public IoniaSecurityPackage extractIoniaSecurityPackage(byte[] wrappedPackage, long expectedBundleId) {
        if (wrappedPackage == null || wrappedPackage.length == 0) {
            return null;
        }
        try {
            // Native code unwraps the package and checks it against expectedBundleId; the Java
            // side then validates the header. Any throwable, including one from native code, turns
            // into null.
            byte[] parsed = nativeExtractIoniaSecurityPackage(wrappedPackage, expectedBundleId);
            // 20 bytes is the fixed header: 4 magic bytes, an 8-byte version and two 4-byte sizes.
            if (parsed == null || parsed.length < 20
                    || parsed[0] != 'I'
                    || parsed[1] != 'S'
                    || parsed[2] != 'B'
                    || parsed[3] != '1') {
                return null;
            }
            long version = readLe64(parsed, 4);
            long wasmSize = readLe32(parsed, 12);
            long dexSize = readLe32(parsed, 16);
            // The sizes must fill the rest exactly. Example: wasmSize 100 and dexSize 50 require
            // parsed.length 170. The sum is taken in long so the 32-bit sizes cannot overflow, and
            // each size must also fit an int array.
            if (version <= 0 || wasmSize <= 0 || dexSize <= 0
                    || 20L + wasmSize + dexSize != parsed.length
                    || wasmSize > Integer.MAX_VALUE || dexSize > Integer.MAX_VALUE) {
                return null;
            }
            byte[] wasm = new byte[(int) wasmSize];
            byte[] dex = new byte[(int) dexSize];
            System.arraycopy(parsed, 20, wasm, 0, wasm.length);
            // The dex bytes start right after the wasm bytes, at offset 20 + wasm.length.
            System.arraycopy(parsed, 20 + wasm.length, dex, 0, dex.length);
            return new IoniaSecurityPackage(version, wasm, dex);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public boolean isSecurityHostInitialized() {
        return mSecurityHostInitialized;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Volatile; invokeMediaPreConversionHook reads it once into a local.
     */
    public void setMediaPreConversionHook(MediaPreConversionHook hook) {
        mMediaPreConversionHook = hook;
    }

    /**
     * Returns the version code of the active bundle, or 0 when the runtime has no context yet.
     */
    public long getInstalledBundleVersionCode(String bundleId) {
        if (mContext == null) {
            return 0L;
        }
        // The registry needs a context, which is why the null check above returns 0 first.
        return BundleRegistry.get(mContext).getActiveBundleVersionCode(bundleId);
    }

    /**
     * Whether the specified bundle has been installed into the runtime.
     * 指定 bundleId 是否已经安装到 runtime。
     */
    public boolean isBundleInstalled(String bundleId) {
        return mInstalled.contains(bundleId);
    }

    /**
     * Set the bundle ids that must be installed from the embedded copy.
     * 设置必须使用内置 bundle 的 bundleId。
     */
    public synchronized void setForceEmbeddedBundleIds(Set<String> bundleIds) {
        // Null or empty resets to no ids. Otherwise an unmodifiable copy is stored, so later
        // changes to the caller's set do not reach installBundle.
        if (bundleIds == null || bundleIds.isEmpty()) {
            mForceEmbeddedBundleIds = Collections.emptySet();
            return;
        }
        mForceEmbeddedBundleIds = Collections.unmodifiableSet(new LinkedHashSet<>(bundleIds));
    }

    /**
     * These ids are passed to BundleManager.install as the recovery-baseline flag; they follow the
     * same copy rules as the forced-embedded set.
     */
    public synchronized void setRecoveryBaselineBundleIds(Set<String> bundleIds) {
        if (bundleIds == null || bundleIds.isEmpty()) {
            mRecoveryBaselineBundleIds = Collections.emptySet();
            return;
        }
        mRecoveryBaselineBundleIds = Collections.unmodifiableSet(new LinkedHashSet<>(bundleIds));
    }

    /**
     * Preview asset installation is not supported; always returns false.
     * 不支持安装预览资产，始终返回 false。
     */
    public synchronized boolean installPreviewAssets(Map<String, byte[]> assets) {
        return false;
    }

    public synchronized boolean installPreviewBundle(byte[] rawBundle) {
        return false;
    }

    public BundleUpdater.ActivationResult activateDownloadedBundle(BundleManifest manifest) {
        // Only a manifest whose id is "style" is activated. Null or any other id yields FAILED
        // without touching the runtime.
        if (manifest == null || !"style".equals(manifest.id)) {
            return BundleUpdater.ActivationResult.FAILED;
        }
        return activateStyleBundle();
    }

    /**
     * Load a WASM module from an installed bundle.
     * 从已安装的 bundle 加载 WASM 模块。
     */
    public void loadModuleFromBundle(String bundleId, String entry, String moduleName, ModuleLoadCallback callback) {
        // Checks run in order: initialized, bundle mounted, cached module, then a queued native
        // load. Errors found before queuing reach the callback synchronously on the caller's
        // thread; results from the cache or the queue are posted to the main thread.
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (!mInstalled.contains(bundleId)) {
            if (callback != null) {
                callback.onError(new IllegalStateException(BundleUri.concat("Bundle not installed: ", bundleId)));
            }
            return;
        }
        WasmModule cached = mModules.get(moduleName);
        if (cached != null) {
            if (isPricingPolicyModule(moduleName)) {
                initializePricingPolicyStore();
            }
            if (callback != null) {
                mMainHandler.post(() -> callback.onSuccess(cached));
            }
            return;
        }
        // The task checks the cache again. Two callers can both miss the cache and queue loads;
        // the queue runs tasks one at a time, so the later task finds the module the first one
        // stored.
        if (!runOnRuntimeQueue(() -> {
            try {
                WasmModule raced = mModules.get(moduleName);
                if (raced != null) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onSuccess(raced));
                    }
                    return;
                }
                // The domain is chosen from the module name, not from the bundle id.
                int domain = CoreModuleSelector.domainForModuleName(moduleName);
                long handle = nativeLoadModuleFromBundle(mNativePtr, bundleId, entry, moduleName, domain);
                if (handle == 0) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onError(
                                new RuntimeException("nativeLoadModuleFromBundle failed: " + bundleId + ":" + entry)));
                    }
                    return;
                }
                WasmModule module = new WasmModule(moduleName, handle);
                mModules.put(moduleName, module);
                // Stores are set up right after the module is cached, still on the queue thread.
                if (isPricingPolicyModule(moduleName)) {
                    initializePricingPolicyStore();
                }
                if (callback != null) {
                    mMainHandler.post(() -> callback.onSuccess(module));
                }
            } catch (Throwable e) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(
                            new RuntimeException("nativeLoadModuleFromBundle failed: " + bundleId + ":" + entry, e)));
                }
            }
        }) && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Same cache and queue flow as loadModuleFromBundle, but it loads raw bytes, needs no mounted
     * bundle and never sets up policy stores. assetPath only appears in error messages, as
     * "memory" when it is null.
     */
    public void loadSecurityModule(byte[] wasmBytes, String moduleName, String assetPath, ModuleLoadCallback callback) {
        if (!mInitialized) {
            if (callback != null) {
                callback.onError(new IllegalStateException("Runtime not initialized"));
            }
            return;
        }
        if (wasmBytes == null || wasmBytes.length == 0 || moduleName == null || moduleName.isEmpty()) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("bytes/moduleName is empty"));
            }
            return;
        }
        WasmModule cached = mModules.get(moduleName);
        if (cached != null) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onSuccess(cached));
            }
            return;
        }
        String source = assetPath == null ? "memory" : assetPath;
        if (!runOnRuntimeQueue(() -> {
            try {
                WasmModule raced = mModules.get(moduleName);
                if (raced != null) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onSuccess(raced));
                    }
                    return;
                }
                long handle = nativeLoadSecurityModule(mNativePtr, wasmBytes, moduleName);
                if (handle == 0) {
                    if (callback != null) {
                        mMainHandler.post(() -> callback.onError(
                                new RuntimeException(BundleUri.concat("nativeLoadSecurityModule failed: ", source))));
                    }
                    return;
                }
                WasmModule module = new WasmModule(moduleName, handle);
                mModules.put(moduleName, module);
                if (callback != null) {
                    mMainHandler.post(() -> callback.onSuccess(module));
                }
            } catch (Throwable e) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(
                            new RuntimeException(BundleUri.concat("nativeLoadSecurityModule failed: ", source), e)));
                }
            }
        }) && callback != null) {
            callback.onError(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    /**
     * Reads the asset synchronously on the caller's thread before handing the bytes to
     * loadSecurityModule. The "assets/" prefix only labels error messages.
     */
    public void loadSecurityModuleFromAsset(String assetPath, String moduleName, ModuleLoadCallback callback) {
        if (assetPath == null || assetPath.isEmpty() || moduleName == null || moduleName.isEmpty()) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("assetPath/moduleName is empty"));
            }
            return;
        }
        byte[] bytes;
        try {
            bytes = readAsset(assetPath);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        loadSecurityModule(bytes, moduleName, "assets/" + assetPath, callback);
    }

    public void loadPreviewModule(byte[] wasmBytes, String moduleName, ModuleLoadCallback callback) {
        if (callback != null) {
            callback.onError(new IllegalStateException("Preview-only WASM loader is unavailable"));
        }
    }

    /**
     * The returned lambda reads mNativePtr when BundleManager invokes it, not when it is built.
     */
    private BundleManager.Loader loaderFor(String bundleId) {
        return (wasm, bundleId64, abi) -> nativeLoadBundle(
                mNativePtr,
                bundleId,
                wasm,
                bundleId64,
                abi,
                CORE_LOADER_ABI,
                2);
    }

    /**
     * Return one preloaded module by module name.
     * 根据模块名获取已加载模块。
     */
    public WasmModule getModule(String moduleName) {
        return mModules.get(moduleName);
    }

    private void loadPreviewModuleBody(
            String moduleName,
            ModuleLoadCallback callback,
            byte[] wasmBytes) {
        try {
            WasmModule existing = mModules.get(moduleName);
            if (existing != null) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onSuccess(existing));
                }
                return;
            }
            long handle = nativeLoadPreviewModule(
                    mNativePtr,
                    wasmBytes,
                    moduleName,
                    CoreModuleSelector.domainForModuleName(moduleName));
            if (handle == 0) {
                if (callback != null) {
                    mMainHandler.post(() -> callback.onError(new RuntimeException("Preview WASM load failed")));
                }
                return;
            }
            WasmModule module = new WasmModule(moduleName, handle);
            mModules.put(moduleName, module);
            mInstalled.add("core");
            if (callback != null) {
                mMainHandler.post(() -> callback.onSuccess(module));
            }
        } catch (Throwable e) {
            if (callback != null) {
                mMainHandler.post(() -> callback.onError(new RuntimeException("Preview WASM load failed", e)));
            }
        }
    }

    public byte[] readBundleAsset(String bundleId, String relativePath) {
        // Returns null unless there is a native handle, a path and a mounted bundle; otherwise it
        // returns whatever native code gives back.
        if (mNativePtr == 0 || relativePath == null || !mInstalled.contains(bundleId)) {
            return null;
        }
        return nativeBundleReadAsset(mNativePtr, bundleId, relativePath);
    }

    /**
     * Low word first: bytes 01 00 00 00 02 00 00 00 give 1 | (2 << 32) = 8589934593.
     */
    private static long readLe64(byte[] data, int offset) {
        long low = readLe32(data, offset);
        long high = readLe32(data, offset + 4);
        return low | (high << 32);
    }

    /**
     * Each byte is masked with 0xff before shifting so negative bytes do not sign-extend. Bytes FF
     * 00 00 00 give 255, not -1, and results stay within 0..4294967295.
     */
    private static long readLe32(byte[] data, int offset) {
        return ((long) data[offset] & 0xffL)
                | (((long) data[offset + 1] & 0xffL) << 8)
                | (((long) data[offset + 2] & 0xffL) << 16)
                | (((long) data[offset + 3] & 0xffL) << 24);
    }

    /**
     * Return a snapshot of the publisher settings held by native code.
     * 获取 native 中发布者设置的快照。
     */
    public static String publisherSettingsSnapshot() {
        return nativePublisherSettingsSnapshot();
    }

    public static boolean putPublisherSetting(String key, String valueJson) {
        return nativePutPublisherSetting(key, valueJson);
    }

    /**
     * Unload a previously loaded module by name.
     * 按模块名卸载已加载的模块。
     */
    public void unloadModule(String moduleName) {
        // The module leaves the cache before the native unload. markUnloaded runs even when the
        // handle is already 0 after destroy.
        WasmModule module = mModules.remove(moduleName);
        if (module != null) {
            module.markUnloaded();
            if (mNativePtr != 0) {
                nativeUnloadModule(mNativePtr, moduleName);
            }
        }
    }

    /**
     * Register an ad surface with the host API.
     * 向宿主 API 注册广告 surface。
     */
    public void registerAdSurface(int instanceId, WasmModule module, Object adOwner, AdCallbackListener listener) {
        registerAdSurface(instanceId, module, adOwner, listener, null);
    }

    /**
     * No-op before init or after destroy, when mHostAPI is null.
     */
    public void registerAdSurface(int instanceId, WasmModule module, Object adOwner, AdCallbackListener listener,
            Activity hostActivity) {
        if (mHostAPI != null) {
            mHostAPI.registerAdSurface(instanceId, module, adOwner, listener, hostActivity);
        }
    }

    public int createSurfaceSession(
            int instanceId,
            WasmModule module,
            Object adOwner,
            String scene,
            BaseAdActivity.AdActivityConfig config,
            AdCallbackListener adListener) {
        // Goes straight to the final registry, so it works without a host API.
        return mSurfaceSessions.createSurface(instanceId, module, adOwner, scene, config, adListener);
    }

    public boolean attachSurfaceRenderer(int surfaceId, ViewRenderer renderer) {
        return mSurfaceSessions.attachRenderer(surfaceId, renderer);
    }

    public void detachSurfaceRenderer(int surfaceId, ViewRenderer renderer) {
        // Detaches the renderer first, then releases the overlays and videos tied to this surface
        // and renderer.
        mSurfaceSessions.detachRenderer(surfaceId, renderer);
        if (mHostAPI != null) {
            mHostAPI.releaseOverlaysForSurface(surfaceId, renderer);
            mHostAPI.releaseVideosForSurface(surfaceId, renderer);
        }
    }

    public void destroySurfaceSession(int surfaceId) {
        // With a host API, teardown is left entirely to the host. Without one, the registry
        // destroys the surface directly with flag true.
        if (mHostAPI != null) {
            mHostAPI.surfaceDestroy(surfaceId);
            return;
        }
        mSurfaceSessions.destroySurface(surfaceId, true);
    }

    public void destroySurfaceSessionFromActivity(int surfaceId) {
        // The renderer is captured before removal, because the session is gone afterwards.
        SurfaceSession session = mSurfaceSessions.get(surfaceId);
        ViewRenderer renderer = session == null ? null : session.renderer();
        SurfaceSession removed = mSurfaceSessions.destroySurface(surfaceId, false);
        // Overlays and videos are released only when a session was actually removed and a host API
        // exists.
        if (removed == null || mHostAPI == null) {
            return;
        }
        mHostAPI.releaseOverlaysForSurface(surfaceId, renderer);
        mHostAPI.releaseVideosForSurface(surfaceId, renderer);
    }

    public void unregisterAdSurface(int instanceId) {
        if (mHostAPI != null) {
            mHostAPI.unregisterAdSurface(instanceId);
        }
    }

    /**
     * Returns false without a hook or a context. Otherwise it builds params with
     * intermediate_page_required=1, src ("" for null) and link only when non-empty, and returns
     * the hook's answer.
     */
    public boolean invokeMediaPreConversionHook(String src, String link) {
        MediaPreConversionHook hook = mMediaPreConversionHook;
        Context context = mContext;
        if (hook == null || context == null) {
            return false;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("intermediate_page_required", 1);
        params.put("src", src == null ? "" : src);
        if (link != null && !link.isEmpty()) {
            params.put("link", link);
        }
        return hook.handleNavigationIfEligible(context, params);
    }

    /**
     * Keep an ad instance and its callback registered until it is released.
     * 保留广告实例及其回调，直到被释放。
     */
    public void retainInstance(WasmAdInstance instance) {
        // Stores the instance and its callback under the same id, each under its own lock;
        // releaseInstance undoes both.
        int instanceId = instance.instanceId();
        synchronized (mInstances) {
            mInstances.put(instanceId, instance);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.put(instanceId, instance.callback());
        }
    }

    public boolean isInstanceLive(int instanceId) {
        synchronized (mInstances) {
            return mInstances.get(instanceId) != null;
        }
    }

    public int liveInstanceCount() {
        synchronized (mInstances) {
            return mInstances.size();
        }
    }

    /**
     * Also tears down the instance's surfaces and its ad-surface registration in the host API when
     * one exists.
     */
    public void releaseInstance(int instanceId) {
        synchronized (mInstances) {
            mInstances.remove(instanceId);
        }
        synchronized (mCallbackMap) {
            mCallbackMap.remove(instanceId);
        }
        if (mHostAPI != null) {
            mHostAPI.destroySurfacesForInstance(instanceId);
            mHostAPI.unregisterAdSurface(instanceId);
        }
    }

    /**
     * Register callback to current runtime instance.
     * 注册当前运行时实例的回调。
     */
    public void registerCallback(int surfaceId, NativeCallback callback) {
        synchronized (mCallbackMap) {
            mCallbackMap.put(surfaceId, callback);
        }
    }

    public void registerControlCallback(String controlName, NativeCallback callback) {
        // A null or empty name or a null callback is ignored.
        if (controlName == null || controlName.isEmpty() || callback == null) {
            return;
        }
        synchronized (mControlCallbackMap) {
            mControlCallbackMap.put(controlName, callback);
        }
    }

    public NativeCallback getControlCallback(String controlName) {
        synchronized (mControlCallbackMap) {
            return mControlCallbackMap.get(controlName);
        }
    }

    public void unregisterControlCallback(String controlName, NativeCallback callback) {
        if (controlName == null || controlName.isEmpty()) {
            return;
        }
        synchronized (mControlCallbackMap) {
            // Removes the entry only when it holds this exact callback object, so a stale
            // unregister does not drop a newer registration under the same name.
            if (mControlCallbackMap.get(controlName) == callback) {
                mControlCallbackMap.remove(controlName);
            }
        }
    }

    /**
     * Unregister callback from current runtime instance.
     * 取消注册当前运行时实例的回调。
     */
    public void unregisterCallback(int surfaceId) {
        synchronized (mCallbackMap) {
            mCallbackMap.remove(surfaceId);
        }
    }

    /**
     * Get callback from current runtime instance.
     * 获取当前运行时实例的回调。
     */
    public NativeCallback getCallbackForInstance(int surfaceId) {
        synchronized (mCallbackMap) {
            return mCallbackMap.get(surfaceId);
        }
    }

    /**
     * Destroy current runtime instance and native resources.
     * 销毁当前运行时实例及其 native 资源。
     */
    public synchronized void destroy() {
        // Modules are invalidated before nativeDestroy frees the native side. The pointer is
        // zeroed afterwards so methods that check mNativePtr stop calling native code.
        // The runtime queue is stopped and drained first so no queued task still uses the
        // native side.
        mInitialized = false;
        stopRuntimeQueue();
        mModules.invalidateAllAndClear();
        if (mHostAPI != null) {
            // Host asset work is shut down while the native handle is still valid.
            mHostAPI.assetRuntimeShutdown();
        }
        if (mNativePtr != 0) {
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
        if (mHostAPI != null) {
            // Released after the native side is gone and then dropped, so every later mHostAPI
            // check becomes a no-op.
            mHostAPI.release();
            mHostAPI = null;
        }
        mSurfaceSessions.clear();
        // Clearing this makes isReady false and makes later bundle loads fail with "Bundle not
        // installed".
        mInstalled.clear();
        mBundles.clear();
        mPreviewAssets = Collections.emptyMap();
        synchronized (mInstances) {
            mInstances.clear();
        }
        synchronized (mCallbackMap) {
            mCallbackMap.clear();
        }
        // Clearing the flags lets a later init call run the full setup again.
        mEagerBundlesInstalled = false;
        mPricingPolicyStoreInitialized = false;
        mSchedulerPolicyStoreInitialized = false;
        mAssetRuntimeInitialized = false;
        mPricingPolicyModulePreparing = false;
    }

    public void triggerCallback(int nsId, String eventType) {
        // Both coordinate slots are sent as -1.
        dispatchEvent(1, new int[]{nsId, -1, -1}, null);
    }

    public void triggerCallbackWithCoords(int nsId, int x, int y) {
        dispatchEvent(1, new int[]{nsId, x, y}, null);
    }

    public void triggerAnimationFrameCallback(int instanceId, long timestamp) {
        dispatchEvent(
                2,
                new int[]{instanceId, (int) (timestamp & 0xffffffffL), (int) ((timestamp >> 32) & 0xffffffffL)},
                null);
    }

    public void triggerTimer(int timerId) {
        dispatchEvent(5, new int[]{timerId}, null);
    }

    public void triggerDownloadEvent(int instanceId, int downloadId, int progress, int total) {
        // The status slot is sent as -1 when the caller gives none.
        triggerDownloadEvent(instanceId, downloadId, -1, progress, total);
    }

    public void triggerDownloadEvent(int instanceId, int downloadId, int status, int progress, int total) {
        dispatchEvent(3, new int[]{instanceId, downloadId, status, progress, total}, null);
    }

    public void triggerInstallEvent(int instanceId, int downloadId, int status, int progress, int total, String packageName) {
        dispatchEvent(22, new int[]{instanceId, downloadId, status, progress, total}, packageName);
    }

    public void triggerInteractionEvent(int instanceId, int type, int interactionType) {
        triggerInteractionEvent(instanceId, type, interactionType, null);
    }

    public void triggerInteractionEvent(int instanceId, int type, int interactionType, String interactionName) {
        dispatchEvent(16, new int[]{instanceId, type, interactionType}, interactionName);
    }

    public void triggerInteractionEvent(int instanceId, int type, int eventType, int reason, int checkArea) {
        triggerInteractionEvent(instanceId, type, eventType, reason, checkArea, null);
    }

    public void triggerInteractionEvent(int instanceId, int type, int eventType, int reason, int checkArea, String extra) {
        // This overload puts eventType, reason and checkArea first and instanceId and type last,
        // unlike the three-int form.
        dispatchEvent(16, new int[]{eventType, reason, checkArea, instanceId, type}, extra);
    }

    public void triggerOverlayDismiss(int instanceId, int requestId, int reason) {
        dispatchEvent(17, new int[]{instanceId, requestId, reason}, null);
    }

    public void triggerTouch(int type, int instanceId, int action, int pointerId, int x, int y,
                             int rawX, int rawY, int pressure, long downTime) {
        // Eleven ints; downTime is split into low and high halves the same way as the animation
        // timestamp.
        dispatchEvent(15,
                new int[]{type, instanceId, action, pointerId, x, y,
                        rawX, rawY, pressure, (int) (downTime & 0xffffffffL), (int) ((downTime >> 32) & 0xffffffffL)},
                null);
    }

    public void triggerConfigurationChanged(int type, int width, int height) {
        dispatchEvent(13, new int[]{type, width, height}, null);
    }

    public void triggerMemoryPressure(int level) {
        // The image loader is trimmed first. The asset runtime is asked to shed memory only when
        // it started, and then the level is forwarded.
        MechanicalImageLoader.onTrimMemory(level);
        if (mNativePtr != 0 && mAssetRuntimeInitialized) {
            nativeAssetMemoryPressure(mNativePtr);
        }
        dispatchEvent(14, new int[]{level}, null);
    }

    public void triggerWindowFocusChanged(int activityHash, int type, boolean hasFocus) {
        dispatchEvent(12,
                new int[]{activityHash, type, hasFocus ? 1 : 0}, null);
    }

    public void triggerPermissionResult(int requestCode, String payload) {
        dispatchEvent(11, new int[]{requestCode}, payload);
    }

    public void triggerNewIntent(String uri) {
        dispatchEvent(10, null, uri);
    }

    public void triggerActivityResult(int requestCode, int resultCode, String dataUri) {
        dispatchEvent(9, new int[]{requestCode, resultCode}, dataUri);
    }

    public void triggerPause() {
        dispatchEvent(6, null, null);
    }

    public void triggerResume() {
        dispatchEvent(7, null, null);
    }

    public void triggerDestroy() {
        dispatchEvent(8, null, null);
    }

    public void triggerPause(int instanceId) {
        dispatchEvent(6, new int[]{instanceId}, null);
    }

    public void triggerResume(int instanceId) {
        dispatchEvent(7, new int[]{instanceId}, null);
    }

    public void triggerDestroy(int instanceId) {
        dispatchEvent(8, new int[]{instanceId}, null);
    }

    public void triggerPause(int instanceId, int activityId) {
        dispatchEvent(6, new int[]{instanceId, activityId}, null);
    }

    public void triggerResume(int instanceId, int activityId) {
        dispatchEvent(7, new int[]{instanceId, activityId}, null);
    }

    public void setDownloadFilePath(int instanceId, String filePath) {
        dispatchEvent(4, new int[]{instanceId}, filePath);
    }

    public void setDownloadFilePath(String filePath) {
        // -1 in the instance slot marks a path with no instance.
        setDownloadFilePath(-1, filePath);
    }

    public void triggerDestroy(int instanceId, int activityId) {
        dispatchEvent(8, new int[]{instanceId, activityId}, null);
    }

    public boolean dispatchSurfaceCallback(int surfaceId, String callbackName, String data) {
        return mSurfaceSessions.dispatchSurfaceCallback(surfaceId, callbackName, data);
    }

    public boolean dispatchCreativeWebEvent(int instanceId, int surfaceId, String payload) {
        // Returns false before queuing for a 0 handle, negative ids or an empty payload. On the
        // queue thread the task runs inline instead of being posted behind the current task;
        // elsewhere the result is whether posting succeeded.
        if (mNativePtr == 0 || instanceId < 0 || surfaceId < 0 || payload == null || payload.length() == 0) {
            return false;
        }
        Runnable task = () -> dispatchEvent(19, new int[]{instanceId, surfaceId}, payload);
        if (isOnRuntimeQueue()) {
            task.run();
            return true;
        }
        return runOnRuntimeQueue(task);
    }

    public boolean dispatchAndroidWebViewFact(int instanceId, int factType, int factId, String payload) {
        // factId must be positive, while the other two ids may be 0.
        if (mNativePtr == 0 || instanceId < 0 || factType < 0 || factId <= 0
                || payload == null || payload.length() == 0) {
            return false;
        }
        Runnable task = () -> dispatchEvent(23, new int[]{instanceId, factType, factId}, payload);
        if (isOnRuntimeQueue()) {
            task.run();
            return true;
        }
        return runOnRuntimeQueue(task);
    }

    /**
     * Wraps the task so a throw is sent to telemetry instead of escaping into the queue looper.
     * Returns false for a null task, before init, or when posting fails.
     */
    public boolean runOnRuntimeQueue(Runnable task) {
        if (task == null || !mInitialized) {
            return false;
        }
        return ensureRuntimeQueueHandler().post(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                trackRuntimeQueueThrowable(t);
            }
        });
    }

    public boolean isOnRuntimeQueue() {
        synchronized (mRuntimeQueueLock) {
            // True only on the current queue thread's looper, and false once the queue has been
            // stopped.
            return mRuntimeQueueThread != null
                    && Looper.myLooper() == mRuntimeQueueThread.getLooper();
        }
    }

    public SurfaceSessionRegistry surfaceSessions() {
        return mSurfaceSessions;
    }

    /**
     * Submit asset fact into the Core asset runtime.
     * 提交资源事实给 Core asset runtime。
     */
    public void submitAssetFact(byte[] factBytes) {
        // Null facts, and any fact arriving before the asset runtime started, are ignored. The
        // native result is not used.
        if (mNativePtr != 0 && mAssetRuntimeInitialized && factBytes != null) {
            nativeSubmitAssetFact(mNativePtr, factBytes);
        }
    }

    /**
     * Clear Core local asset/content authority cache.
     * 清理 Core 本地资源/内容权威缓存。
     */
    public boolean clearAssetCache() {
        return mNativePtr != 0 && mAssetRuntimeInitialized && nativeClearAssetCache(mNativePtr);
    }

    public synchronized boolean configurePreviewHttpAllowedHosts(List<String> allowedHosts) {
        return false;
    }

    public void dispatchHttpResponse(
            int requestId,
            int statusCode,
            int flags,
            String headersJson,
            byte[] body) {
        if (mNativePtr == 0) {
            return;
        }
        // A null header string is sent as "" and a null body as an empty array.
        nativeDispatchHttpResponse(
                mNativePtr,
                requestId,
                statusCode,
                flags,
                headersJson == null ? "" : headersJson,
                body == null ? new byte[0] : body);
    }

    /**
     * Pause all active videos.
     * 暂停当前活跃视频。
     */
    public void pauseAllVideos() {
        if (mHostAPI != null) {
            mHostAPI.pauseAllVideos();
        }
    }

    /**
     * Resume all active videos.
     * 恢复当前活跃视频。
     */
    public void resumeAllVideos() {
        if (mHostAPI != null) {
            mHostAPI.resumeAllVideos();
        }
    }

    /**
     * Callback interface from native WASM runtime to embedder runtime bridge.
     * native WASM 回调宿主嵌入方运行时桥接层的接口。
     */
    public interface NativeCallback {
        void onCallback(String actionJson, String payload);
    }

    /**
     * Unified callback for WASM module load result.
     * WASM 模块加载结果的统一回调。
     */
    public interface ModuleLoadCallback {
        void onSuccess(WasmModule module);
        void onError(Exception e);
    }

    /**
     * Private constructor: extractIoniaSecurityPackage builds it only after checking that the
     * version is positive and both arrays are non-empty. The arrays are exposed directly as
     * fields.
     */
    public static final class IoniaSecurityPackage {
        public final long version;
        public final byte[] wasm;
        public final byte[] dex;

        private IoniaSecurityPackage(long version, byte[] wasm, byte[] dex) {
            this.version = version;
            this.wasm = wasm;
            this.dex = dex;
        }
    }
}
