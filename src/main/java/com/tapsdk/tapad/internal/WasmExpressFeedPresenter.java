/*
 * Bridges the core runtime's Express Feed exports to TapFeedAd objects. load moves to the main
 * thread, loads the core module and checks its six exports, then on the runtime queue installs the
 * publisher, creates an instance and calls the load export. Results arrive through onCallback,
 * which reposts to the main thread, handles batch-level events here and routes per-item events by
 * item_id to ExpressFeedAd. Each ExpressFeedAd renders into its own root view registered with the
 * inline surface host and sends clicks, bidding and lifecycle events back to the core. The
 * presenter disposes itself when its last item is released, and failures before the core load call
 * resolve to a single locally drawn fallback ad instead of an error.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter that exposes Express Feed items loaded by the core runtime as {@link TapFeedAd} instances.
 *
 * <p>Each loaded {@link TapFeedAd} maps to exactly one core item id and is displayed through an
 * inline surface host.
 */
public final class WasmExpressFeedPresenter implements AdCallbackListener {
    private static final String TAG = "WasmExpressFeedPresenter";
    /**
     * Names of core exports. prepare requires all six to exist before any call is made and fails
     * the load otherwise.
     */
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_EVENT = "ad_express_feed_event_instance";
    private static final String FN_BIDDING = "ad_express_feed_bidding_instance";
    private static final String FN_IS_VALID = "ad_express_feed_is_valid_instance";
    private static final String FN_PRESENT = "ad_present_express_feed_template_instance";
    private static final String FN_RENDER = "ad_render_express_feed_template";

    /**
     * Application context, used for storage and as the last resort when the view context below has
     * been collected.
     */
    private final Context context;
    /**
     * The caller's context, held weakly so a passed Activity is not retained; rendering and the
     * fallback path prefer it for building views.
     */
    private final WeakReference<Context> viewContextRef;
    private final AdRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Records whether the core load call was dispatched and whether a failure was already
     * reported; failLoad uses its timing to choose between the fallback list and onError.
     */
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
    /**
     * Live items keyed by core item id, in load order. Core item callbacks are routed through it,
     * and the presenter disposes itself when it empties.
     */
    private final Map<Integer, ExpressFeedAd> items = new LinkedHashMap<>();
    /**
     * Set once by dispose from any thread; load steps and core callbacks check it so no new work
     * starts after disposal.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Written on the runtime queue and cleared on the main thread, hence volatile; instance()
     * treats a collected or disposed instance as absent.
     */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);

    /**
     * Cleared after the first completion or failure so the caller hears about the load once.
     */
    private TapAdNative.FeedAdListener loadListener;
    private Runnable disposedCallback;
    /**
     * Set on the main thread when the load resolves either way; later load results and runtime
     * errors are ignored once it is true.
     */
    private boolean loadFinished;

    public WasmExpressFeedPresenter(Context context, AdRequest request) {
        this.context = context.getApplicationContext();
        this.viewContextRef = new WeakReference<>(context);
        this.request = request;
    }

    /**
     * Runs the callback at once if disposal already happened, otherwise keeps a single callback,
     * replacing any earlier one, for disposeOnMain. Calls off the main thread are reposted so the
     * field is only touched there.
     */
    public void setOnDisposed(Runnable callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setOnDisposed(callback));
            return;
        }
        if (disposed.get()) {
            if (callback != null) callback.run();
        } else {
            disposedCallback = callback;
        }
    }

    /**
     * Starts the load sequence: the listener is stored on the main thread, then the core module is
     * loaded and handed to prepare, or its error goes to failLoad.
     */
    public void load(TapAdNative.FeedAdListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> load(listener));
            return;
        }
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

    public void dispose() {
        // The compare-and-set makes repeat calls no-ops, and the flag is set before the
        // main-thread teardown so callbacks arriving in between are dropped.
        if (!disposed.compareAndSet(false, true)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::disposeOnMain);
        } else {
            disposeOnMain();
        }
    }

    public void pause() {
        // Items without a registered surface token do nothing here.
        for (ExpressFeedAd item : snapshotItems()) item.pauseSurface();
    }

    public void resume() {
        for (ExpressFeedAd item : snapshotItems()) item.resumeSurface();
    }

    @Override
    public void onCallback(String functionName, String data) {
        // Checked before and again after the main-thread repost, since the repost re-enters this
        // method.
        if (disposed.get()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onCallback(functionName, data));
            return;
        }
        // Batch-level events are handled here; any other name is treated as an item event and
        // routed by item_id.
        switch (functionName) {
            case "onAdnDidUpdated":
                handleAdnDidUpdated(data);
                break;
            case "onExpressFeedAdLoaded":
                handleLoaded(data);
                break;
            case "onExpressFeedAdError":
                failLoad(WasmRewardPresenter.parseLoadError(data));
                break;
            // Generic and fatal runtime errors only fail a load still in progress; once loading
            // has finished they are ignored here.
            case "onError":
            case "onCoreRuntimeFatal":
                if (!loadFinished) failLoad(WasmRewardPresenter.parseLoadError(data));
                break;
            default:
                dispatchItemCallback(functionName, data);
                break;
        }
    }

    // ---- loading -----------------------------------------------------

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        // The exports are checked up front so a module lacking one fails cleanly instead of
        // partway through loading.
        if (disposed.get() || loadFinished) return;
        for (String fn : new String[] {FN_LOAD, FN_EVENT, FN_BIDDING, FN_IS_VALID, FN_PRESENT, FN_RENDER}) {
            if (!module.hasFunction(fn)) {
                failLoad(new IllegalStateException("Core Express Feed export missing: " + fn));
                return;
            }
        }
        // The remaining setup runs on the runtime queue; a false return means it could not be
        // queued, which fails the load.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    /**
     * Runs on the runtime queue. Every failure path goes through failLoad, which posts the outcome
     * to the main thread.
     */
    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            // Callbacks from the new instance come back through onCallback, which handles the
            // thread change.
            WeakReference<WasmAdInstance> ref = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = ref.get();
            // If disposal happened during creation, the fresh instance is disposed at once and the
            // load fails instead of keeping it.
            if (instance == null || disposed.get()) {
                if (instance != null) instance.dispose();
                failLoad(new IllegalStateException("Core Express Feed instance creation failed"));
                return;
            }
            instanceRef = ref;
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            JSONObject payload = WasmAdnLoadRequest.create(request);
            // The dispatch mark lets later failures be reported as after-load errors; if it cannot
            // be taken, the load call is skipped.
            if (!loadAttempt.tryMarkAdLoadDispatched()) return;
            // Requests the batch with the ad type tag and the serialized request; the outcome
            // arrives later as onExpressFeedAdLoaded or an error callback.
            module.callVoidSync(FN_LOAD, instance.instanceId(), "express_feed", payload.toString());
        } catch (Throwable error) {
            failLoad(new RuntimeException("Core Express Feed preparation failed", error));
        }
    }

    /**
     * Stores a non-empty adn_did reported by the core; a missing value or malformed JSON is
     * ignored so it never affects the load.
     */
    private void handleAdnDidUpdated(String data) {
        try {
            JSONObject payload = new JSONObject(data == null ? "{}" : data);
            String adnDid = payload.optString("adn_did", "");
            if (!TextUtils.isEmpty(adnDid)) {
                AdnDeviceManager.getInstance(context).saveAdnDid(adnDid);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds one ExpressFeedAd per entry in items. Entries that are not objects, lack a positive
     * item_id, or repeat an id already held are skipped, so ids 3, 3, 0 yield one ad. If nothing
     * survives, the load fails as an empty batch.
     */
    private void handleLoaded(String data) {
        List<TapFeedAd> parsed = new ArrayList<>();
        try {
            JSONObject payload = new JSONObject(data == null ? "{}" : data);
            JSONArray values = payload.optJSONArray("items");
            if (values != null) {
                for (int index = 0; index < values.length(); index++) {
                    JSONObject value = values.optJSONObject(index);
                    if (value == null) continue;
                    int itemId = value.optInt("item_id", 0);
                    if (itemId <= 0 || items.containsKey(itemId)) continue;
                    ExpressFeedAd ad = new ExpressFeedAd(itemId, value);
                    items.put(itemId, ad);
                    parsed.add(ad);
                }
            }
            // Passes the request id on, empty when absent; an exception here fails the load like a
            // parse error.
            IoniaIdentityManager.getInstance().enrichAfterGetAds(payload.optString("req_uuid", ""));
        } catch (Throwable error) {
            failLoad(new IllegalArgumentException("Invalid Express Feed callback", error));
            return;
        }
        if (parsed.isEmpty()) {
            failLoad(new IllegalStateException("Core Express Feed returned an empty batch"));
        } else {
            completeLoad(parsed);
        }
    }

    // ---- lifecycle ---------------------------------------------------

    private void releaseItem(ExpressFeedAd item) {
        // Called when an item disposes itself; removing the last item tears down the whole
        // presenter and its core instance.
        items.remove(item.itemId);
        if (items.isEmpty()) {
            dispose();
        }
    }

    private void completeLoad(List<TapFeedAd> ads) {
        // Ignores a load that already failed or a disposed presenter; the listener is detached
        // before it is called so it fires once.
        if (disposed.get() || loadFinished) return;
        loadFinished = true;
        TapAdNative.FeedAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) listener.onFeedAdLoad(ads);
    }

    private void failLoad(Exception error) {
        // Callable from any thread. ALREADY_FAILED stops duplicate reports; otherwise the timing
        // decides, on the main thread, whether the caller gets the fallback list or an error.
        WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) return;
        final boolean beforeAdLoad = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        mainHandler.post(() -> failLoadOnMain(error, beforeAdLoad));
    }

    private void failLoadOnMain(Exception error, boolean beforeAdLoad) {
        // A completed load is never turned into a failure, and the core instance is released
        // before the listener runs.
        if (disposed.get() || loadFinished) return;
        disposeCore();
        loadFinished = true;
        TapAdNative.FeedAdListener listener = loadListener;
        loadListener = null;
        if (listener == null) return;
        // Failures before the load call reached the core are answered with a successful one-item
        // fallback list instead of onError, built with the view context while it is still held.
        if (beforeAdLoad) {
            Context owner = viewContextRef.get();
            listener.onFeedAdLoad(fallbackOnly(owner == null ? context : owner));
            return;
        }
        // Later failures become onError with a public code derived from the exception, defaulting
        // to INTERNAL_ERROR.
        int code = WasmRewardPresenter.resolvePublicLoadErrorCode(error,
                ErrorCodeEnum.INTERNAL_ERROR.getCode());
        listener.onError(code, WasmRewardPresenter.loadErrorMessage(error));
    }

    /**
     * Unknown ids, including 0 when item_id is absent, are dropped; a missing data object becomes
     * empty and malformed JSON is ignored.
     */
    private void dispatchItemCallback(String functionName, String data) {
        try {
            JSONObject payload = new JSONObject(data == null ? "{}" : data);
            ExpressFeedAd item = items.get(payload.optInt("item_id", 0));
            JSONObject value = payload.optJSONObject("data");
            if (item != null) {
                item.onCoreCallback(functionName, value == null ? new JSONObject() : value);
            }
        } catch (Throwable ignored) {
        }
    }

    private void disposeOnMain() {
        // Passing false skips releaseItem for each item, because the map is cleared right after
        // and the presenter is already disposing.
        for (ExpressFeedAd item : snapshotItems()) {
            item.disposeLocal(false);
        }
        items.clear();
        loadListener = null;
        disposeCore();
        Runnable callback = disposedCallback;
        disposedCallback = null;
        if (callback != null) callback.run();
    }

    private void disposeCore() {
        // The reference is cleared before disposing so instance() already reports null to other
        // readers.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.dispose();
    }

    private WasmAdInstance instance() {
        WasmAdInstance value = instanceRef.get();
        return value == null || value.isDisposed() ? null : value;
    }

    // ---- extreme fallback --------------------------------------------

    public static List<TapFeedAd> fallbackOnly(Context context) {
        // Builds a separate presenter with space id 0 that never loads. Its single item is flagged
        // fallback, so it draws locally, reports valid, sends no core events, and disposing it
        // empties this presenter's map and disposes the presenter.
        AdRequest request = new AdRequest.Builder().withSpaceId(0L).build();
        WasmExpressFeedPresenter presenter = new WasmExpressFeedPresenter(context, request);
        ExpressFeedAd fallback = presenter.new ExpressFeedAd(1, fallbackSnapshot(context));
        // The flag is set right after construction, before any render or event can read it.
        fallback.fallback = true;
        presenter.items.put(fallback.itemId, fallback);
        return Collections.singletonList((TapFeedAd) fallback);
    }

    // ---- public per-ad state ------------------------------------------

    private static List<ImageInfo> parseImages(JSONArray values) {
        // A null array gives an empty list; non-object entries are skipped and the returned list
        // cannot be modified.
        if (values == null) return Collections.emptyList();
        List<ImageInfo> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value != null) result.add(new ImageInfo(value));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Read-only view of the compliance JSON; a null object becomes empty, so each getter returns
     * an empty string for a missing key.
     */
    public static final class PublicCompliance implements ComplianceInfo {
        private final JSONObject value;

        public PublicCompliance(JSONObject value) {
            this.value = value == null ? new JSONObject() : value;
        }

        @Override
        public String getAppName() { return value.optString("app_name", ""); }
        @Override
        public String getAppVersion() { return value.optString("app_version", ""); }
        @Override
        public String getDeveloperName() { return value.optString("developer_name", ""); }
        @Override
        public String getPrivacyUrl() { return value.optString("privacy_url", ""); }
        @Override
        public String getAdLogIconUrl() { return value.optString("ad_logo_url", ""); }
        @Override
        public String getFunctionDescUrl() { return value.optString("function_desc_url", ""); }
        @Override
        public String getPermissionUrl() { return value.optString("permission_url", ""); }
    }

    /**
     * Root used for wrap-content height: it takes its width from the parent and derives its height
     * from the preferred aspect ratio.
     */
    public static final class AdaptiveExpressFeedRoot extends FrameLayout {
        private final int preferredWidthPx;
        private final int preferredHeightPx;

        public AdaptiveExpressFeedRoot(Context context, int widthPx, int heightPx) {
            super(context);
            // Clamped to at least 1 so the ratio in onMeasure never divides by zero.
            preferredWidthPx = Math.max(1, widthPx);
            preferredHeightPx = Math.max(1, heightPx);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The preferred width is resolved against the parent's spec; the state bits are masked
            // off to get the pixel size.
            int width = resolveSizeAndState(
                    Math.max(getSuggestedMinimumWidth(), preferredWidthPx),
                    widthMeasureSpec,
                    0);
            int actualWidth = width & MEASURED_SIZE_MASK;
            // Height keeps the preferred ratio at the actual width: with a preferred 750 by 324 px
            // and an exact 1000 px width, height is round(1000 * 324 / 750) = 432.
            int intrinsicHeight = Math.max(1, (int) Math.round(
                    actualWidth * (double) preferredHeightPx / (double) preferredWidthPx));
            int height = resolveSizeAndState(
                    Math.max(getSuggestedMinimumHeight(), intrinsicHeight),
                    heightMeasureSpec,
                    0);
            int actualHeight = height & MEASURED_SIZE_MASK;
            // Children are measured at exactly the final size, then the resolved sizes, state bits
            // included, are reported.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
    }

    // ---- public wrapper -----------------------------------------------

    public final class ExpressFeedAd implements TapFeedAd {
        /**
         * Core id of this ad, sent with every export call and used to route its callbacks.
         */
        private final int itemId;
        private final String iconUrl;
        private final float score;
        private final List<ImageInfo> images;
        private final String title;
        private final String description;
        private final String apkSize;
        private final long apkSizeBytes;
        private final int interactionType;
        private final int imageMode;
        private final long price;
        private final ComplianceInfo compliance;
        private final Map<String, Object> mediaExtra;
        private final int preferredWidthDp;
        private final int preferredHeightDp;

        /**
         * Set by dispose or disposeLocal; once set, render, isValid, events and the delayed
         * valid-show stop.
         */
        private final AtomicBoolean released = new AtomicBoolean(false);
        private TapFeedAd.AdInteractionListener interactionListener;
        private TapFeedAd.VideoAdListener videoListener;
        private TapFeedAd.ExpressRenderListener renderListener;
        private TapAppDownloadListener downloadListener;
        /**
         * Passive clicks are sent as creative clicks with no view, so the click callback later
         * reports the root.
         */
        private final TapFeedAd.AdClickPassiveListener passiveListener = new TapFeedAd.AdClickPassiveListener() {
            @Override
            public void adCreativePassiveClick() { sendClick("creative", null); }
            @Override
            public void adPassiveShow() { sendSimpleEvent("passive_show"); }
        };
        private VideoOption videoOption;
        private FrameLayout root;
        /**
         * Inline surface registration for the current root; -1 means none, and only positive
         * values are released, paused or resumed.
         */
        private int hostToken = -1;
        private View lastClickView;
        /**
         * shown and validShown make each show notification fire at most once per ad, even across
         * re-renders, while renderSuccessDelivered is reset for each new root.
         */
        private boolean shown;
        private boolean validShown;
        private boolean renderSuccessDelivered;
        /**
         * Set only by fallbackOnly; switches rendering to the local image and suppresses core
         * events, bidding and price.
         */
        private boolean fallback;

        public ExpressFeedAd(int itemId, JSONObject value) {
            // Missing fields default to empty or zero. A preferred width outside 1..2000 dp
            // becomes 375, and height is clamped to 72..600 dp, so 50 becomes 72 and 800 becomes
            // 600.
            this.itemId = itemId;
            this.iconUrl = value.optString("icon_url", "");
            this.score = (float) value.optDouble("score", 0.0);
            this.images = parseImages(value.optJSONArray("images"));
            this.title = value.optString("title", "");
            this.description = value.optString("description", "");
            this.apkSize = value.optString("apk_size", "");
            this.apkSizeBytes = value.optLong("apk_size_bytes", 0L);
            this.interactionType = value.optInt("interaction_type", 0);
            this.imageMode = value.optInt("image_mode", 0);
            this.compliance = new PublicCompliance(value.optJSONObject("compliance"));
            this.mediaExtra = WasmAdMediaExtraInfo.fromLoadPayload(value);
            this.price = value.optLong("price", 0L);
            int width = value.optInt("preferred_width_dp", 375);
            this.preferredWidthDp = width > 0 && width <= 2000 ? width : 375;
            this.preferredHeightDp = Math.max(72, Math.min(600, value.optInt("preferred_height_dp", 162)));
        }

        @Override public String getIconUrl() { return iconUrl; }
        @Override public float getScore() { return score; }
        /**
         * Returns a copy, as getMediaExtraInfo does, so callers cannot change stored state.
         */
        @Override public List<ImageInfo> getImageInfoList() { return new ArrayList<>(images); }
        @Override public String getDescription() { return description; }
        @Override public int getImageMode() { return imageMode; }
        /**
         * Fallback ads always report a price of zero.
         */
        @Override public long getPrice() { return fallback ? 0 : price; }
        @Override public ComplianceInfo getComplianceInfo() { return compliance; }
        @Override public String getApkSize() { return apkSize; }
        @Override public long getApkSizeBytes() { return apkSizeBytes; }
        @Override public int getInteractionType() { return interactionType; }
        @Override public String getTitle() { return title; }
        @Override public Map<String, Object> getMediaExtraInfo() { return new HashMap<>(mediaExtra); }

        @Override
        public void registerViewForInteraction(
                Activity activity,
                ViewGroup adContainer,
                List<View> clickableViews,
                List<View> creativeViews,
                List<View> descriptionViews,
                List<View> privacyViews,
                List<View> permissionViews,
                TapFeedAd.AdInteractionListener listener) {
            // Each view list is bound under a role label sent with its click event; a later
            // registration replaces the listener.
            this.interactionListener = listener;
            bindClicks(clickableViews, "cta");
            bindClicks(creativeViews, "creative");
            bindClicks(privacyViews, "privacy");
            bindClicks(permissionViews, "permission");
            bindClicks(descriptionViews, "function");
        }

        @Override
        public void registerViewForInteraction(
                ViewGroup adContainer,
                List<View> clickableViews,
                List<View> creativeViews,
                List<View> descriptionViews,
                List<View> privacyViews,
                List<View> permissionViews,
                TapFeedAd.AdInteractionListener listener) {
            registerViewForInteraction(null, adContainer, clickableViews, creativeViews,
                    descriptionViews, privacyViews, permissionViews, listener);
        }

        @Override
        public void setVideoAdListener(TapFeedAd.VideoAdListener listener) {
            this.videoListener = listener;
        }

        @Override
        public void setVideoOption(VideoOption option) {
            this.videoOption = option;
        }

        @Override public void setIsSelfDoubleWindow(boolean enabled) {}
        @Override public void setVideoPlaySelfController(boolean selfControl) {}
        @Override public void setVolumeVisible(boolean visible) {}

        @Override
        public void cancelDownload() {
            sendSimpleEvent("cancel_download");
        }

        @Override
        public void confirmDownload() {
            sendSimpleEvent("confirm_download");
        }

        @Override public void closeDownloadFloatingDialog() {}

        @Override public void closeVideoVolume() {}
        @Override public void openVideoVolume() {}
        /**
         * Video play and stop map to resuming and pausing the inline surface.
         */
        @Override public void startVideoPlay() { resumeSurface(); }
        @Override public void stopVideoPlay() { pauseSurface(); }

        /**
         * Loss and win notices go to the core's bidding export with the extras as JSON.
         */
        @Override
        public void sendLossNotification(Map<String, Object> extras) {
            bidding(false, extras);
        }

        @Override
        public void sendWinNotification(Map<String, Object> extras) {
            bidding(true, extras);
        }

        @Override
        public View getAdView() {
            // Renders with default options the first time the view is requested; after release it
            // returns whatever root is left, which disposeLocal sets to null.
            if (root == null && !released.get()) render(new FeedOption.Builder().build());
            return root;
        }

        @Override
        public void setExpressRenderListener(TapFeedAd.ExpressRenderListener listener) {
            this.renderListener = listener;
        }

        @Override
        public void render(FeedOption option) {
            render(null, option);
        }

        @Override
        public void render(Activity activity, FeedOption option) {
            if (released.get()) return;
            // A null option means defaults, and a video option inside it replaces any set earlier.
            if (option == null) option = new FeedOption.Builder().build();
            if (option.videoOption != null) this.videoOption = option.videoOption;
            // Views are built with the given activity, else the held view context, else the
            // application context.
            Context ownerContext = activity == null ? viewContextRef.get() : activity;
            if (ownerContext == null) ownerContext = context;
            // Re-rendering releases the previous surface registration and detaches the old root
            // before a new one is built.
            if (hostToken > 0) InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
            detachRoot(root);
            FrameLayout adView = createRoot(ownerContext, option.expressWidth, option.expressHeight,
                    preferredWidthDp, preferredHeightDp);
            root = adView;
            // Reset so the new root can report render success again.
            renderSuccessDelivered = false;
            // attachPresenter presents at once if the root is already attached; presentSurface and
            // renderFallback return early when their work is done, so the call below does not
            // repeat it.
            attachPresenter(adView);
            if (fallback) {
                renderFallback(adView);
            } else {
                presentSurface(adView);
            }
        }

        @Override public void setDownloadListener(TapAppDownloadListener listener) {
            this.downloadListener = listener;
            // The listener is told it is idle right away.
            if (listener != null) listener.onIdle();
        }

        @Override
        public boolean isValid() {
            // Fallback ads stay valid until released; real ads ask the core, where 1 means valid
            // and any exception means invalid.
            if (released.get()) return false;
            if (fallback) return true;
            WasmAdInstance instance = instance();
            if (instance == null) return false;
            try {
                return instance.module().callIntSync(FN_IS_VALID, instance.instanceId(), itemId) == 1;
            } catch (Throwable ignored) {
                return false;
            }
        }

        @Override
        public void dispose() {
            if (!released.compareAndSet(false, true)) return;
            // The release event goes through sendCoreEvent because sendEvent drops events once
            // released is set; then the view and listeners are torn down and the item leaves the
            // presenter.
            Runnable release = () -> {
                sendCoreEvent(event("release"));
                disposeLocal(true);
            };
            if (Looper.myLooper() == Looper.getMainLooper()) release.run();
            else mainHandler.post(release);
        }

        /**
         * reportHidden true also removes the item from the presenter, which may dispose the
         * presenter; disposeOnMain passes false.
         */
        public void disposeLocal(boolean reportHidden) {
            released.set(true);
            if (hostToken > 0) InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
            detachRoot(root);
            root = null;
            interactionListener = null;
            videoListener = null;
            renderListener = null;
            downloadListener = null;
            if (reportHidden) {
                releaseItem(this);
            }
        }

        public void pauseSurface() {
            if (hostToken > 0) InlineAdSurfaceHost.pause(hostToken);
        }

        public void resumeSurface() {
            if (hostToken > 0) InlineAdSurfaceHost.resume(hostToken);
        }

        @Override
        public TapFeedAd.AdClickPassiveListener getAdClickPassiveListener() {
            return passiveListener;
        }

        private void attachPresenter(FrameLayout adView) {
            // The attach listener presents again each time the root is attached; calls after the
            // first return early through the token or child checks.
            adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    if (fallback) renderFallback(adView);
                    else presentSurface(adView);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {}
            });
            if (adView.isAttachedToWindow()) {
                if (fallback) renderFallback(adView);
                else presentSurface(adView);
            }
        }

        private void presentSurface(FrameLayout adView) {
            // Nothing happens after release or while a surface is already registered for this
            // root.
            if (released.get() || hostToken > 0) return;
            WasmAdInstance instance = instance();
            if (instance == null) {
                failRender(adView, -1, "Express Feed instance unavailable");
                return;
            }
            // A non-positive token means the host could not take the view, and the render fails
            // with code -1.
            int token = InlineAdSurfaceHost.register(adView, AdType.ExpressFeedAd);
            if (token <= 0) {
                failRender(adView, -1, "Express Feed inline host unavailable");
                return;
            }
            hostToken = token;
            // The present export answers asynchronously. The result is handled on the main thread
            // and ignored if the ad was released or re-rendered to another root meanwhile; zero or
            // below fails the render with that code.
            instance.module().callInt(FN_PRESENT, result -> mainHandler.post(() -> {
                if (released.get() || adView != root) return;
                if (result <= 0) {
                    failRender(adView, result, "Express Feed attach failed");
                    return;
                }
                deliverRenderSuccess(adView);
            }), instance.instanceId(), itemId, token);
        }

        private void renderFallback(FrameLayout adView) {
            // Returns when the root already has children, so repeated attach calls do not stack
            // views.
            if (adView.getChildCount() > 0) return;
            adView.setBackgroundColor(Color.WHITE);
            ImageView image = new ImageView(adView.getContext());
            image.setImageResource(R.drawable.tapad_feed_extreme_fallback);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            adView.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            TextView close = new TextView(adView.getContext());
            close.setText("×");
            close.setTextColor(Color.WHITE);
            close.setTextSize(16);
            close.setGravity(Gravity.CENTER);
            close.setBackgroundColor(0x99000000);
            // The close button reports the close to the render listener and then disposes the ad.
            close.setOnClickListener(view -> {
                TapFeedAd.ExpressRenderListener callback = renderListener;
                if (callback != null) callback.onAdClosed(adView);
                dispose();
            });
            FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                    dp(adView.getContext(), 28),
                    dp(adView.getContext(), 28),
                    Gravity.TOP | Gravity.RIGHT);
            closeLp.topMargin = closeLp.rightMargin = dp(adView.getContext(), 8);
            adView.addView(close, closeLp);
            // Fallback rendering reports success and the show at once and the valid show one
            // second later; the released check in localValidShown stops that delayed call after
            // disposal.
            TapFeedAd.ExpressRenderListener callback = renderListener;
            if (callback != null) callback.onRenderSuccess(adView);
            localShown();
            mainHandler.postDelayed(this::localValidShown, 1000);
        }

        private void failRender(View view, int code, String message) {
            // Drops the surface registration so a later render can register again.
            if (hostToken > 0) InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
            TapFeedAd.ExpressRenderListener callback = renderListener;
            if (callback != null) callback.onRenderFail(view, this, code, message);
        }

        private void bindClicks(List<View> views, String role) {
            if (views == null) return;
            for (View view : views) {
                if (view == null) continue;
                view.setOnClickListener(ignored -> sendClick(role, view));
            }
        }

        private void sendClick(String role, View view) {
            // Records the clicked view and sends a click event tagged with its role; listeners are
            // only told when the core answers with onExpressFeedAdClicked.
            lastClickView = view;
            JSONObject payload = event("click");
            put(payload, "role", role);
            sendEvent(payload);
        }

        private void sendSimpleEvent(String type) {
            sendEvent(event(type));
        }

        private void sendEvent(JSONObject payload) {
            // Fallback and released ads send nothing.
            if (fallback || released.get()) return;
            sendCoreEvent(payload);
        }

        private void sendCoreEvent(JSONObject payload) {
            WasmAdInstance instance = instance();
            if (!fallback && instance != null) {
                // No result callback is passed, so the return value is not read.
                instance.module().callInt(FN_EVENT, null, instance.instanceId(), itemId, payload.toString());
            }
        }

        private void bidding(boolean win, Map<String, Object> extras) {
            WasmAdInstance instance = instance();
            if (fallback || released.get() || instance == null) return;
            // Map entries become JSON fields; null extras send an empty object.
            JSONObject payload = extras == null ? new JSONObject() : new JSONObject(extras);
            instance.module().callInt(FN_BIDDING, null, instance.instanceId(), itemId,
                    win ? 1 : 0, payload.toString());
        }

        private void onCoreCallback(String function, JSONObject payload) {
            // Item-level core events; unknown names are ignored.
            switch (function) {
                case "onExpressFeedAdShow":
                    localShown();
                    break;
                case "onExpressFeedAdValidShow":
                    localValidShown();
                    break;
                case "onExpressFeedAdClicked":
                    notifyClick();
                    break;
                case "onExpressFeedAdClose": {
                    TapFeedAd.ExpressRenderListener callback = renderListener;
                    // The close is reported with the current root, then the ad disposes itself,
                    // which also sends release to the core.
                    if (callback != null && root != null) callback.onAdClosed(root);
                    dispose();
                    break;
                }
                case "onExpressFeedDownloadState":
                    notifyDownload(payload);
                    break;
                case "onExpressFeedRenderSuccess":
                    deliverRenderSuccess(root);
                    break;
                case "onExpressFeedRenderFail":
                    failRender(root, payload.optInt("code", -1), payload.optString("message", ""));
                    break;
                default:
                    break;
            }
        }

        private void deliverRenderSuccess(FrameLayout adView) {
            // Success is delivered once per root: both the present result and a core success event
            // can arrive, and only the first one counts.
            if (renderSuccessDelivered || released.get() || adView == null) return;
            renderSuccessDelivered = true;
            TapFeedAd.ExpressRenderListener callback = renderListener;
            if (callback != null) callback.onRenderSuccess(adView);
        }

        private void localShown() {
            if (shown) return;
            shown = true;
            TapFeedAd.AdInteractionListener callback = interactionListener;
            if (callback != null) {
                // Both the distinct and the ordinary show callbacks fire on the single show.
                callback.onDistinctAdShow(this);
                callback.onAdShow(this);
            }
            TapFeedAd.ExpressRenderListener render = renderListener;
            if (render != null && root != null) render.onAdShow(root);
        }

        private void localValidShown() {
            if (validShown || released.get()) return;
            validShown = true;
            TapFeedAd.AdInteractionListener callback = interactionListener;
            if (callback != null) callback.onAdValidView(this);
            TapFeedAd.ExpressRenderListener render = renderListener;
            if (render != null && root != null) render.onAdValidShow(root);
        }

        private void notifyClick() {
            TapFeedAd.AdInteractionListener callback = interactionListener;
            if (callback != null) callback.onAdClicked(lastClickView, this);
            TapFeedAd.ExpressRenderListener render = renderListener;
            // Without a recorded view, as after passive or core-driven clicks, the render listener
            // receives the root.
            if (render != null) render.onAdClicked(lastClickView == null ? root : lastClickView);
        }

        private void notifyDownload(JSONObject payload) {
            TapAppDownloadListener listener = downloadListener;
            if (listener == null) return;
            // Missing or unknown states are reported as idle; each downloading update fires both
            // start and progress.
            switch (payload.optString("state", "idle")) {
                case "downloading":
                    listener.onDownloadStart();
                    listener.onUpdateDownloadProgress(payload.optInt("progress", 0));
                    break;
                case "paused":
                    listener.onDownloadPause();
                    break;
                case "completed":
                    listener.onDownloadComplete();
                    break;
                case "installed":
                    listener.onInstalled();
                    break;
                case "error":
                    listener.onDownloadError();
                    break;
                case "idle":
                default:
                    listener.onIdle();
                    break;
            }
        }
    }

    private List<ExpressFeedAd> snapshotItems() {
        // A copy of the values, so items can be released while the caller iterates.
        return new ArrayList<>(items.values());
    }

    private static JSONObject event(String type) {
        // Event payloads are JSON objects with a type field, plus any keys callers add.
        JSONObject value = new JSONObject();
        put(value, "type", type);
        return value;
    }

    private static JSONObject fallbackSnapshot(Context context) {
        // Describes the fallback ad in the same shape the core sends, with one image pointing at
        // the bundled drawable through its resource URI and extra info marking it as SDK-rendered.
        JSONObject value = new JSONObject();
        put(value, "item_id", 1);
        put(value, "title", "精彩内容");
        put(value, "description", "更多内容即将呈现");
        put(value, "image_mode", 1);
        put(value, "interaction_type", 0);
        put(value, "preferred_width_dp", 375);
        put(value, "preferred_height_dp", 162);
        JSONObject image = new JSONObject();
        put(image, "image_url", "android.resource://" + context.getPackageName() + "/" + R.drawable.tapad_feed_extreme_fallback);
        put(image, "width", 360);
        put(image, "height", 162);
        JSONArray images = new JSONArray();
        images.put(image);
        put(value, "images", images);
        JSONObject extra = new JSONObject();
        put(extra, "extreme_fallback", true);
        put(extra, "render_owner", "sdk");
        put(value, "media_extra_info", extra);
        return value;
    }

    private static FrameLayout createRoot(
            Context context,
            int requestedWidthPx,
            int requestedHeightPx,
            int preferredWidthDp,
            int preferredHeightDp) {
        // A wrap-content height gets the adaptive root sized from the preferred dp size; any other
        // height uses a plain FrameLayout with the requested layout size.
        FrameLayout root = requestedHeightPx == android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                ? new AdaptiveExpressFeedRoot(
                        context,
                        dp(context, preferredWidthDp),
                        dp(context, preferredHeightDp))
                : new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                requestedWidthPx,
                requestedHeightPx));
        return root;
    }

    private static void detachRoot(FrameLayout view) {
        // Removes the root from its parent and clears its children, leaving it empty.
        if (view == null) return;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.removeAllViews();
    }

    private static int dp(Context context, int value) {
        // Rounds dp to pixels, treating a non-positive density as 1; 28 dp at density 2.75 gives
        // 77 px.
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * (density > 0 ? density : 1f));
    }

    private static void put(JSONObject object, String key, Object value) {
        // Any exception from JSONObject.put is swallowed, so a rejected value just leaves the key
        // unset.
        try {
            object.put(key, value);
        } catch (Throwable ignored) {
        }
    }
}
