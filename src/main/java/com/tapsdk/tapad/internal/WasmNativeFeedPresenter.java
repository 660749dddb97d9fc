/*
 * Runs one native feed ad load through a core module on the runtime, then exposes each returned
 * item to the app as a TapFeedAd. load hops to the main thread and loads the core module. prepare
 * checks the six required exports. prepareOnRuntime then creates an instance on the runtime queue
 * and calls the load export. Core callbacks come back through onCallback and are reposted to the
 * main thread. Load results settle the listener at most once, and any other callback is routed by
 * item_id to its AdapterFeedAd. Each item sends app actions to the core as JSON events, maps core
 * callbacks to public listeners, and switches to a local fallback image when the core cannot
 * present. Every item shares the presenter's instance and item map, and releasing the last item
 * disposes the whole presenter.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.CoreMessageFormatter;
import com.tapsdk.tapad.NumberMessageFormatter;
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
import com.tapsdk.tapad.internal.runtime.plugin.stub.WasmAdSurfaceHost;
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

public final class WasmNativeFeedPresenter implements AdCallbackListener {
    /**
     * Values written to the video_option event's autoplay_policy: WIFI maps to 1, and every other
     * policy, or no option at all, maps to 2.
     */
    private static final int AUTOPLAY_POLICY_ALWAYS = 2;
    private static final int AUTOPLAY_POLICY_WIFI = 1;
    /**
     * Export names checked by prepare before anything is queued; if any one is missing, the load
     * fails with that name.
     */
    private static final String FN_LOAD = "ad_load_instance";
    private static final String FN_EVENT = "ad_native_feed_event_instance";
    private static final String FN_BIDDING = "ad_native_feed_bidding_instance";
    private static final String FN_IS_VALID = "ad_native_feed_is_valid_instance";
    private static final String FN_PRESENT_MEDIA = "ad_present_native_feed_media_instance";
    private static final String FN_RENDER_MEDIA = "ad_render_native_feed_media";
    private static final String TAG = "WasmNativeFeedPresenter";

    /**
     * Application context, used for connectivity checks, dp conversion of the media root height,
     * and as the fallback when the caller's context is gone.
     */
    private final Context context;
    /**
     * The caller's context, held weakly so a feed object does not keep an activity alive. It is
     * preferred for views and webviews whenever it is still reachable.
     */
    private final WeakReference<Context> viewContextRef;
    private final AdRequest request;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Records whether the load export was dispatched and whether a failure was already reported.
     * markFailed uses this to classify each failure.
     */
    private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
    /**
     * Items keyed by item_id in arrival order. The map decides which item receives a core
     * callback, and emptying it disposes the presenter.
     */
    private final Map<Integer, AdapterFeedAd> items = new LinkedHashMap<>();
    /**
     * Set exactly once by dispose; every core callback, load completion and failure checks it
     * first.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Written on the runtime queue and read on the main thread, hence volatile. It is weak, so
     * instance() treats a collected instance the same as a disposed one.
     */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private TapAdNative.FeedAdListener loadListener;
    /**
     * Latches once the listener has received a success or a failure, so the app never gets a
     * second load outcome.
     */
    private boolean loadFinished;
    private Runnable disposedCallback;

    public WasmNativeFeedPresenter(Context context, AdRequest request) {
        this.context = context.getApplicationContext();
        this.viewContextRef = new WeakReference<>(context);
        this.request = request;
    }

    /**
     * Reposts itself to the main thread so that loadListener is always written there, then loads
     * the shared core module. On success it continues in prepare, and on error it goes to
     * failLoad.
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
            public void onError(Exception e) {
                failLoad(e);
            }
        });
    }

    /**
     * A load that was disposed or already settled while the module was loading is dropped
     * silently.
     */
    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get() || loadFinished) {
            return;
        }
        for (String name : new String[]{FN_LOAD, FN_EVENT, FN_BIDDING, FN_IS_VALID,
                FN_PRESENT_MEDIA, FN_RENDER_MEDIA}) {
            if (!module.hasFunction(name)) {
                failLoad(new IllegalStateException(
                        CoreMessageFormatter.format("Core Native Feed export missing: ", name)));
                return;
            }
        }
        // runOnRuntimeQueue returning false means the work was never queued, so the failure is
        // reported here rather than waiting for a callback that will not come.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    /**
     * Runs on the runtime queue. The order matters: the publisher must be installed before an
     * instance exists, and the instance must be stored and registered before the load export can
     * produce callbacks for it. Any throwable becomes a preparation failure.
     */
    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(
                    context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(
                    module, WasmNativeFeedPresenter.this::onCallback);
            WasmAdInstance instance = created.get();
            // dispose may have run while the instance was being created. In that case the fresh
            // instance is disposed at once so it is not left behind.
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                failLoad(new IllegalStateException("Core Native Feed instance creation failed"));
                return;
            }
            instanceRef = created;
            runtime.registerAdSurface(instance.instanceId(), module,
                    WasmNativeFeedPresenter.this, WasmNativeFeedPresenter.this);
            JSONObject loadRequest = WasmAdnLoadRequest.create(request);
            // Marking dispatch before the call lets failLoad tell failures before the load export
            // (answered with a fallback item) from failures after it (answered with onError). If
            // marking is refused, the export is not called.
            if (!loadAttempt.tryMarkAdLoadDispatched()) {
                return;
            }
            module.callVoidSync(FN_LOAD, instance.instanceId(), "native_feed", loadRequest.toString());
        } catch (Throwable error) {
            failLoad(new RuntimeException("Core Native Feed preparation failed", error));
        }
    }

    /**
     * The disposed check runs on the calling thread, before the repost, so callbacks arriving
     * after dispose never reach the main queue.
     */
    @Override
    public void onCallback(String type, String arg) {
        if (disposed.get()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onCallback(type, arg));
            return;
        }
        switch (type) {
            case "onNativeFeedAdLoaded":
                handleLoaded(arg);
                return;
            case "onNativeFeedAdError":
                // After load has finished, failLoadOnMain drops this, so a late error cannot reach
                // the listener.
                failLoad(WasmRewardPresenter.parseLoadError(arg));
                return;
            case "onError":
            case "onCoreRuntimeFatal":
                if (!loadFinished) {
                    failLoad(WasmRewardPresenter.parseLoadError(arg));
                }
                return;
            case "open_internal_webview":
                // Payloads with a positive surfaceId are left alone here. Only payloads without
                // one open a webview, using the caller's context when it is still alive.
                if (isSurfaceOwnedInternalWebView(arg)) {
                    return;
                }
                Context displayContext = viewContextRef.get();
                if (displayContext == null) {
                    displayContext = context;
                }
                WasmAdSurfaceHost.openInternalWebView(displayContext, arg, AdType.NativeFeedAd);
                return;
            // Every other callback type is treated as per-item and routed by its item_id.
            default:
                dispatchItemCallback(type, arg);
        }
    }

    /**
     * Builds one item for each usable snapshot. Null entries, non-positive ids and ids already in
     * the map are skipped. For example, items [{item_id:3},{item_id:3},{item_id:0}] yields one
     * item, id 3. Items enter the map before completeLoad so item callbacks can be routed as soon
     * as the app has them.
     */
    private void handleLoaded(String arg) {
        List<AdapterFeedAd> created = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(arg == null ? "{}" : arg);
            JSONArray jsonItems = json.optJSONArray("items");
            if (jsonItems != null) {
                for (int index = 0; index < jsonItems.length(); index++) {
                    JSONObject snapshot = jsonItems.optJSONObject(index);
                    if (snapshot == null) {
                        continue;
                    }
                    int itemId = snapshot.optInt("item_id", 0);
                    if (itemId <= 0 || items.containsKey(itemId)) {
                        continue;
                    }
                    AdapterFeedAd item = new AdapterFeedAd(itemId, snapshot);
                    items.put(itemId, item);
                    created.add(item);
                }
            }
            String reqUuid = json.optString("req_uuid", "");
            // Called with req_uuid, or with an empty string when the key is missing, as long as
            // the payload parsed.
            IoniaIdentityManager.getInstance().enrichAfterGetAds(reqUuid);
        } catch (Throwable error) {
            failLoad(new IllegalArgumentException("Invalid Native Feed callback", error));
            return;
        }
        // A batch where every entry was skipped counts as a failure, so the app is never handed an
        // empty list.
        if (created.isEmpty()) {
            failLoad(new IllegalStateException("Core Native Feed returned an empty batch"));
            return;
        }
        // The list is copied because a List<AdapterFeedAd> cannot be passed where a
        // List<TapFeedAd> is expected.
        completeLoad(new ArrayList<>(created));
    }

    private void completeLoad(List<TapFeedAd> feedAds) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> completeLoad(feedAds));
            return;
        }
        if (disposed.get() || loadFinished) {
            return;
        }
        // The listener is read and cleared before it is invoked, so a reentrant call cannot
        // deliver to it twice.
        loadFinished = true;
        TapAdNative.FeedAdListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onFeedAdLoad(feedAds);
        }
    }

    /**
     * May run on any thread. The failure timing is taken now, when it is known, and only the
     * notification is posted. A repeated failure returns ALREADY_FAILED and is dropped.
     */
    private void failLoad(Exception error) {
        WasmAdnLoadAttempt.FailureTiming timing =
                loadAttempt.markFailed();
        if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
            return;
        }
        boolean preAdLoadDispatch =
                timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
        mainHandler.post(() -> failLoadOnMain(error, preAdLoadDispatch));
    }

    private void failLoadOnMain(Exception error, boolean preAdLoadDispatch) {
        if (disposed.get() || loadFinished) {
            return;
        }
        // The core instance is disposed before the app is told, so a failed load never leaves an
        // instance behind.
        disposeCore();
        loadFinished = true;
        TapAdNative.FeedAdListener listener = loadListener;
        loadListener = null;
        if (listener == null) {
            return;
        }
        // A failure before the load export was called gives the app a single fallback item instead
        // of an error. Later failures go to onError, with INTERNAL_ERROR as the default code when
        // none can be resolved.
        if (preAdLoadDispatch) {
            Context displayContext = viewContextRef.get();
            if (displayContext == null) {
                displayContext = context;
            }
            listener.onFeedAdLoad(fallbackOnly(displayContext));
        } else {
            listener.onError(WasmRewardPresenter.resolvePublicLoadErrorCode(
                            error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    WasmRewardPresenter.loadErrorMessage(error));
        }
    }

    /**
     * Builds a stand-alone presenter with space id 0 that never loads, holding item 1 flagged as
     * fallback. The item lives in that presenter's map so that releasing it disposes that
     * presenter through releaseItem. Fallback items report price 0, are always valid and send no
     * core events.
     */
    public static List<TapFeedAd> fallbackOnly(Context context) {
        AdRequest request = new AdRequest.Builder().withSpaceId(0L).build();
        WasmNativeFeedPresenter presenter = new WasmNativeFeedPresenter(context, request);
        AdapterFeedAd fallback = presenter.new AdapterFeedAd(1, fallbackSnapshot(context));
        fallback.fallback = true;
        presenter.items.put(fallback.itemId, fallback);
        return Collections.singletonList(fallback);
    }

    /**
     * The snapshot uses the same keys the AdapterFeedAd constructor reads: a fixed Chinese title
     * and description, and one 360×240 image pointing at the bundled fallback drawable through an
     * android.resource URI. media_extra_info marks it with extreme_fallback set to true.
     */
    private static JSONObject fallbackSnapshot(Context context) {
        JSONObject item = new JSONObject();
        put(item, "item_id", 1);
        put(item, "title", "精彩内容");
        put(item, "description", "更多内容即将呈现");
        put(item, "image_mode", 1);
        put(item, "interaction_type", 0);
        JSONObject image = new JSONObject();
        put(image, "image_url", "android.resource://" + context.getPackageName() + "/"
                + R.drawable.tapad_feed_extreme_fallback);
        put(image, "width", 360);
        put(image, "height", 240);
        JSONArray images = new JSONArray();
        images.put(image);
        put(item, "images", images);
        JSONObject extra = new JSONObject();
        put(extra, "extreme_fallback", Boolean.TRUE);
        put(item, "media_extra_info", extra);
        return item;
    }

    /**
     * Payloads that fail to parse, lack an item_id, or name an unknown or released item are
     * dropped without error.
     */
    private void dispatchItemCallback(String type, String arg) {
        try {
            JSONObject payload = new JSONObject(arg == null ? "{}" : arg);
            AdapterFeedAd item = items.get(payload.optInt("item_id", 0));
            if (item != null) {
                item.onCoreCallback(type, payload);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removing the last item disposes the whole presenter, including the core instance and the
     * disposed callback.
     */
    private void releaseItem(AdapterFeedAd item) {
        if (item == null) {
            return;
        }
        items.remove(item.itemId);
        if (items.isEmpty()) {
            dispose();
        }
    }

    /**
     * compareAndSet makes this idempotent from any thread. The flag is raised before the repost,
     * so callbacks already in flight stop at the check in onCallback.
     */
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::disposeOnMain);
            return;
        }
        disposeOnMain();
    }

    /**
     * Keeps one callback; a later call replaces an earlier one. If the presenter is already
     * disposed, the callback runs at once instead of being stored.
     */
    public void setOnDisposed(Runnable callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setOnDisposed(callback));
            return;
        }
        if (disposed.get()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        disposedCallback = callback;
    }

    private void disposeOnMain() {
        // Iterates a copy and passes remove=false, so items do not call back into releaseItem and
        // dispose while the map is being cleared.
        for (AdapterFeedAd item : snapshotItems()) {
            item.disposeLocal(false);
        }
        items.clear();
        loadListener = null;
        disposeCore();
        Runnable callback = disposedCallback;
        disposedCallback = null;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * The reference is cleared before disposing, so any instance() call afterwards sees no
     * instance.
     */
    private void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * Returns null when the instance was collected or is already disposed; every caller then skips
     * the core call.
     */
    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }

    private List<AdapterFeedAd> snapshotItems() {
        return new ArrayList<>(items.values());
    }

    private static JSONObject event(String type) {
        JSONObject object = new JSONObject();
        put(object, "type", type);
        return object;
    }

    /**
     * JSON exceptions are swallowed so events can be built inline. A key that fails to store is
     * simply absent from the event.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Forwards pause to every item in the map. Fallback and released items drop it in sendEvent.
     */
    public void pause() {
        for (AdapterFeedAd item : snapshotItems()) {
            item.sendSimpleEvent("pause");
        }
    }

    public void resume() {
        for (AdapterFeedAd item : snapshotItems()) {
            item.sendSimpleEvent("resume");
        }
    }

    /**
     * One per returned item, sharing the presenter's instance, handler and map. The public fields
     * are parsed once from the load snapshot. Views, tokens and listeners are cleared in
     * disposeLocal.
     */
    public final class AdapterFeedAd implements TapFeedAd {
        private final int itemId;
        private final String iconUrl;
        private final float score;
        private final String title;
        private final String description;
        private final String apkSize;
        private final long apkSizeBytes;
        private final int interactionType;
        private final int imageMode;
        private final long price;
        private final int templatePreferredHeightDp;
        private final List<ImageInfo> images;
        private final ComplianceInfo compliance;
        private final Map<String, Object> mediaExtra;
        /**
         * Once true, the item ignores app actions and getAdView returns null. Only dispose and
         * disposeLocal set it.
         */
        private final AtomicBoolean released = new AtomicBoolean(false);

        /**
         * Set for a fallbackOnly item or when presentation fails. Nothing resets it, so from then
         * on the item stays local and sends no core events.
         */
        private boolean fallback;
        /**
         * Tokens returned by InlineAdSurfaceHost.register. -1 means none, and a positive value
         * means the root is registered and must be released.
         */
        private int mediaToken = -1;
        private int templateToken = -1;
        private FrameLayout mediaRoot;
        private FrameLayout templateRoot;
        private ViewGroup interactionContainer;
        private AdInteractionListener interactionListener;
        private VideoAdListener videoListener;
        private TapFeedAd.ExpressRenderListener renderListener;
        private TapAppDownloadListener downloadListener;
        private VideoOption videoOption;
        private VisibilityProbe visibilityProbe;
        /**
         * The view behind the last app-side click, passed to click listeners when the core
         * confirms the click. It is null for passive clicks.
         */
        private View lastClickView;
        /**
         * Latches so the show and valid-show callbacks fire at most once, whether they are
         * triggered by the core, the fallback or visibility.
         */
        private boolean shown;
        private boolean validShown;
        private boolean selfVideoController;

        public AdapterFeedAd(int itemId, JSONObject json) {
            this.itemId = itemId;
            iconUrl = json.optString("icon_url", "");
            score = (float) json.optDouble("score", 0D);
            title = json.optString("title", "");
            description = json.optString("description", "");
            apkSize = json.optString("apk_size", "");
            apkSizeBytes = json.optLong("apk_size_bytes", 0L);
            interactionType = json.optInt("interaction_type", 0);
            imageMode = json.optInt("image_mode", 0);
            price = json.optLong("price", 0L);
            // Clamped to 72–600, with 162 as the default. For example, 40 becomes 72 and 800
            // becomes 600.
            templatePreferredHeightDp = Math.max(72, Math.min(600,
                    json.optInt("template_preferred_height_dp", 162)));
            images = parseImages(json.optJSONArray("images"));
            compliance = new PublicCompliance(json.optJSONObject("compliance"));
            mediaExtra = WasmAdMediaExtraInfo.fromLoadPayload(json);
        }

        @Override
        public float getScore() {
            return score;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public int getImageMode() {
            return imageMode;
        }

        @Override
        public List<ImageInfo> getImageInfoList() {
            // Returns a new mutable list on each call.
            return new ArrayList<>(images);
        }

        /**
         * Creates one black root on first call, MATCH_PARENT wide and 220dp tall, and reuses it
         * afterwards. Core presentation waits until the root is attached to a window. Returns null
         * after release.
         */
        @Override
        public View getAdView() {
            if (released.get()) {
                return null;
            }
            if (mediaRoot == null) {
                mediaRoot = createRoot(false, ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 220));
                attachPresenter(mediaRoot, false);
            }
            return mediaRoot;
        }

        @Override
        public long getPrice() {
            return fallback ? 0L : price;
        }

        @Override
        public int getInteractionType() {
            return interactionType;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public ComplianceInfo getComplianceInfo() {
            return compliance;
        }

        /**
         * Fallback items are valid without the core. Otherwise the core's validity export is asked
         * synchronously: 1 means valid, and no instance or any throwable means invalid.
         */
        @Override
        public boolean isValid() {
            if (released.get()) {
                return false;
            }
            if (fallback) {
                return true;
            }
            WasmAdInstance instance = WasmNativeFeedPresenter.this.instance();
            if (instance == null) {
                return false;
            }
            try {
                return instance.module().callIntSync(FN_IS_VALID,
                        Integer.valueOf(instance.instanceId()),
                        Integer.valueOf(itemId)) == 1;
            } catch (Throwable ignored) {
                return false;
            }
        }

        @Override
        public Map<String, Object> getMediaExtraInfo() {
            return new HashMap<>(mediaExtra);
        }

        @Override
        public void sendWinNotification(Map<String, Object> extraInfo) {
            bidding(true, extraInfo);
        }

        @Override
        public void sendLossNotification(Map<String, Object> extraInfo) {
            bidding(false, extraInfo);
        }

        /**
         * The result of the bidding export is ignored (null callback). Null extraInfo is sent as
         * an empty object. Fallback and released items send nothing.
         */
        private void bidding(boolean win, Map<String, Object> extraInfo) {
            if (fallback || released.get()) {
                return;
            }
            WasmAdInstance instance = WasmNativeFeedPresenter.this.instance();
            if (instance == null) {
                return;
            }
            JSONObject reasonObject = extraInfo == null
                    ? new JSONObject()
                    : new JSONObject(extraInfo);
            instance.module().callInt(FN_BIDDING, null, instance.instanceId(), itemId,
                    win ? 1 : 0, reasonObject.toString());
        }

        /**
         * Each list is bound to a role string that travels in the click event, and these click
         * listeners replace any the views already had. The container then becomes the preferred
         * visibility root. The activity argument is not read.
         */
        @Override
        public void registerViewForInteraction(Activity activity, ViewGroup container,
                                               List<View> clickViews,
                                               List<View> creativeViews,
                                               List<View> adLogoViews,
                                               List<View> adPrivacyViews,
                                               List<View> adPermissionViews,
                                               AdInteractionListener listener) {
            interactionListener = listener;
            bindClicks(clickViews, "view");
            bindClicks(creativeViews, "creative");
            bindClicks(adLogoViews, "description");
            bindClicks(adPrivacyViews, "privacy");
            bindClicks(adPermissionViews, "permission");
            interactionContainer = container;
            refreshVisibilityProbe();
        }

        @Override
        public void registerViewForInteraction(ViewGroup container, List<View> clickViews,
                                               List<View> creativeViews,
                                               List<View> adLogoViews,
                                               List<View> adPrivacyViews,
                                               List<View> adPermissionViews,
                                               AdInteractionListener listener) {
            registerViewForInteraction(null, container, clickViews, creativeViews, adLogoViews,
                    adPrivacyViews, adPermissionViews, listener);
        }

        /**
         * Always reports failure with code -53 through the render listener, and does nothing if no
         * render listener is set.
         */
        @Override
        public void render(Activity activity, FeedOption option) {
            if (renderListener != null) {
                renderListener.onRenderFail(null, this, -53,
                        "Native Feed is app-composed; call getAdView(), or load Express Feed");
            }
        }

        @Override
        public void render(FeedOption option) {
            render(null, option);
        }

        @Override
        public void setExpressRenderListener(TapFeedAd.ExpressRenderListener listener) {
            renderListener = listener;
        }

        @Override
        public TapFeedAd.AdClickPassiveListener getAdClickPassiveListener() {
            return passiveListener;
        }

        /**
         * A passive creative click is sent with a null source view, so the later click callback
         * passes null (or the template root) to listeners.
         */
        private final TapFeedAd.AdClickPassiveListener passiveListener =
                new TapFeedAd.AdClickPassiveListener() {
            @Override
            public void adCreativePassiveClick() {
                sendClickEvent("creative", null);
            }

            @Override
            public void adPassiveShow() {
                sendSimpleEvent("passive_show");
            }
        };

        @Override
        public void setVideoAdListener(VideoAdListener listener) {
            videoListener = listener;
        }

        @Override
        public void setVolumeVisible(boolean visible) {
        }

        /**
         * The option is pushed to the core at once, together with the current Wi-Fi state and the
         * self-controller flag.
         */
        @Override
        public void setVideoOption(VideoOption option) {
            videoOption = option;
            sendVideoOption();
        }

        @Override
        public String getApkSize() {
            return apkSize;
        }

        @Override
        public long getApkSizeBytes() {
            return apkSizeBytes;
        }

        @Override
        public void closeDownloadFloatingDialog() {
        }

        /**
         * A new listener starts at idle. Later states arrive through onNativeFeedDownloadState.
         */
        @Override
        public void setDownloadListener(TapAppDownloadListener listener) {
            downloadListener = listener;
            if (listener != null) {
                listener.onIdle();
            }
        }

        @Override
        public void confirmDownload() {
            sendSimpleEvent("confirm_download");
        }

        @Override
        public void cancelDownload() {
            sendSimpleEvent("cancel_download");
        }

        @Override
        public void setVideoPlaySelfController(boolean selfControl) {
            selfVideoController = selfControl;
            sendVideoOption();
        }

        @Override
        public void startVideoPlay() {
            videoControl("play");
        }

        @Override
        public void stopVideoPlay() {
            videoControl("pause");
        }

        @Override
        public void openVideoVolume() {
            videoControl("unmute");
        }

        @Override
        public void closeVideoVolume() {
            videoControl("mute");
        }

        @Override
        public void setIsSelfDoubleWindow(boolean selfDoubleWindow) {
            JSONObject event = event("self_double_window");
            put(event, "enabled", selfDoubleWindow);
            sendEvent(event);
        }

        /**
         * The release event goes through sendCoreEvent because sendEvent would drop it now that
         * released is already true. disposeLocal(true) then removes the item and may dispose the
         * presenter.
         */
        @Override
        public void dispose() {
            if (!released.compareAndSet(false, true)) {
                return;
            }
            Runnable release = () -> {
                sendCoreEvent(event("release"));
                disposeLocal(true);
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                release.run();
            } else {
                mainHandler.post(release);
            }
        }

        /**
         * remove=false is used by the presenter's own disposal, which clears the map itself.
         * remove=true lets a single item leave the map.
         */
        public void disposeLocal(boolean remove) {
            released.set(true);
            VisibilityProbe probe = visibilityProbe;
            if (probe != null) {
                probe.stop();
            }
            visibilityProbe = null;
            interactionContainer = null;
            // Host registrations are released before the roots are detached, and both tokens are
            // reset so presentSurface could register again.
            if (mediaToken > 0) {
                InlineAdSurfaceHost.release(mediaToken);
            }
            if (templateToken > 0) {
                InlineAdSurfaceHost.release(templateToken);
            }
            mediaToken = templateToken = -1;
            detachRoot(mediaRoot);
            detachRoot(templateRoot);
            mediaRoot = templateRoot = null;
            interactionListener = null;
            videoListener = null;
            renderListener = null;
            downloadListener = null;
            if (remove) {
                releaseItem(this);
            }
        }

        /**
         * Null lists and null entries are skipped.
         */
        private void bindClicks(List<View> views, String role) {
            if (views == null) {
                return;
            }
            for (View v : views) {
                if (v != null) {
                    v.setOnClickListener(click -> sendClickEvent(role, click));
                }
            }
        }

        /**
         * The Wi-Fi state is sampled at call time. For example, an option with WIFI policy sends
         * autoplay_policy 1, and a null option sends 2.
         */
        private void sendVideoOption() {
            boolean wifi = isWifiConnected();
            VideoOption option = videoOption;
            int policy = option != null
                    && option.autoPlayPolicy == VideoOption.AutoPlayPolicy.WIFI
                    ? AUTOPLAY_POLICY_WIFI : AUTOPLAY_POLICY_ALWAYS;
            JSONObject event = event("video_option");
            put(event, "autoplay_policy", policy);
            put(event, "is_wifi", wifi);
            put(event, "self_video_controller", selfVideoController);
            sendEvent(event);
        }

        private boolean isWifiConnected() {
            return isWifi(context);
        }

        private void videoControl(String command) {
            JSONObject event = event("video_control");
            put(event, "command", command);
            sendEvent(event);
        }

        /**
         * Presentation is deferred to attachment because the root must be on screen before it is
         * registered with the host. Every re-attach calls presentSurface again, which returns
         * early while a token is held. Detaching does nothing.
         */
        private void attachPresenter(FrameLayout root, boolean template) {
            refreshVisibilityProbe();
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    if (fallback) {
                        renderFallback(root, template);
                        return;
                    }
                    presentSurface(root, template);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        }

        /**
         * A root that already holds a token is not registered twice. The token is stored before
         * the template branch so activateFallback can ask the host to hand that root back.
         */
        private void presentSurface(FrameLayout root, boolean template) {
            if (released.get() || (template ? templateToken : mediaToken) > 0) {
                return;
            }
            WasmAdInstance instance = WasmNativeFeedPresenter.this.instance();
            if (instance == null) {
                activateFallback(root, template, "instance unavailable");
                return;
            }
            int token = InlineAdSurfaceHost.register(root, AdType.NativeFeedAd);
            if (token <= 0) {
                activateFallback(root, template, "inline host unavailable");
                return;
            }
            if (template) {
                templateToken = token;
            } else {
                mediaToken = token;
            }
            if (template) {
                activateFallback(root, true, "Native Feed has no complete-card template");
                return;
            }
            // Asks the core to present this item into the registered root. A result of zero or
            // less switches the item to fallback.
            instance.module().callInt(FN_PRESENT_MEDIA, result -> {
                if (result <= 0) {
                    activateFallback(root, template, NumberMessageFormatter.format("attach failed ", result));
                }
            }, instance.instanceId(), itemId, token);
        }

        /**
         * When a token is held, the host returns the root it owns; otherwise the caller's root is
         * used. The token is cleared and fallback latches, so later app actions stay local.
         */
        private void activateFallback(FrameLayout current, boolean template, String reason) {
            int token = template ? templateToken : mediaToken;
            FrameLayout root = token > 0
                    ? InlineAdSurfaceHost.takeOverForFallback(token)
                    : null;
            if (root == null) {
                root = current;
            }
            if (template) {
                templateToken = -1;
            } else {
                mediaToken = -1;
            }
            fallback = true;
            renderFallback(root, template);
        }

        /**
         * Replaces whatever the root showed with the fallback drawable, adding a close button for
         * template roots. Show fires at once and valid show one second later, unless the item was
         * released by then.
         */
        private void renderFallback(FrameLayout root, boolean template) {
            root.removeAllViews();
            root.setBackgroundColor(Color.WHITE);
            ImageView image = new ImageView(root.getContext());
            image.setImageResource(R.drawable.tapad_feed_extreme_fallback);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            root.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (template) {
                addFallbackClose(root);
            }
            localShown();
            mainHandler.postDelayed(this::localValidShown, 1000);
        }

        /**
         * A 28dp close mark in the top-right corner with 8dp margins. Clicking it reports
         * onAdClosed for this root and then disposes the item.
         */
        private void addFallbackClose(FrameLayout root) {
            TextView close = new TextView(root.getContext());
            close.setText("×");
            close.setTextColor(Color.WHITE);
            close.setTextSize(16);
            close.setGravity(Gravity.CENTER);
            close.setBackgroundColor(0x99000000);
            close.setOnClickListener(view -> {
                if (renderListener != null) {
                    renderListener.onAdClosed(root);
                }
                dispose();
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    dp(root.getContext(), 28), dp(root.getContext(), 28),
                    Gravity.TOP | Gravity.RIGHT);
            params.topMargin = params.rightMargin = dp(root.getContext(), 8);
            root.addView(close, params);
        }

        /**
         * Distinct show is reported before show. The render listener is told only when a template
         * root exists.
         */
        private void localShown() {
            if (shown) {
                return;
            }
            shown = true;
            AdInteractionListener callback = interactionListener;
            if (callback != null) {
                callback.onDistinctAdShow(this);
                callback.onAdShow(this);
            }
            if (renderListener != null && templateRoot != null) {
                renderListener.onAdShow(templateRoot);
            }
        }

        private void localValidShown() {
            if (validShown || released.get()) {
                return;
            }
            validShown = true;
            if (interactionListener != null) {
                interactionListener.onAdValidView(this);
            }
            if (renderListener != null && templateRoot != null) {
                renderListener.onAdValidShow(templateRoot);
            }
        }

        /**
         * The source view is recorded before the event is sent, because the matching click
         * callback arrives later from the core.
         */
        private void sendClickEvent(String role, View source) {
            lastClickView = source;
            JSONObject event = event("click");
            put(event, "role", role);
            sendEvent(event);
        }

        /**
         * Fallback items report nothing to the core. They only use visibility to fire the local
         * show once the root is attached and at least partly visible.
         */
        private void sendVisibility(boolean attached, int visibleRatio, int width, int height,
                                    boolean wifi) {
            if (fallback) {
                if (attached && visibleRatio > 0) {
                    localShown();
                }
                return;
            }
            JSONObject event = event("visibility");
            put(event, "attached", attached);
            put(event, "visible_percent", visibleRatio);
            put(event, "width", width);
            put(event, "height", height);
            put(event, "is_wifi", wifi);
            sendEvent(event);
        }

        private void sendSimpleEvent(String type) {
            sendEvent(event(type));
        }

        /**
         * Drops events for fallback or released items; sendCoreEvent drops only fallback ones.
         */
        private void sendEvent(JSONObject event) {
            if (fallback || released.get()) {
                return;
            }
            sendCoreEvent(event);
        }

        private void sendCoreEvent(JSONObject event) {
            if (fallback) {
                return;
            }
            WasmAdInstance instance = WasmNativeFeedPresenter.this.instance();
            if (instance == null) {
                return;
            }
            instance.module().callInt(FN_EVENT, null, instance.instanceId(), itemId,
                    event.toString());
        }

        /**
         * Runs on the main thread, called from onCallback. Unknown types are ignored.
         */
        private void onCoreCallback(String type, JSONObject json) {
            switch (type) {
                case "onNativeFeedAdShow":
                    localShown();
                    break;
                case "onNativeFeedAdValidShow":
                    localValidShown();
                    break;
                case "onNativeFeedAdClicked":
                    notifyClick(false);
                    break;
                case "onNativeFeedAdCreativeClick":
                    notifyClick(true);
                    break;
                case "onNativeFeedRenderFail": {
                    // Any existing root, template first, switches to fallback. Only when neither
                    // root exists is the render listener given the core's code and message, with a
                    // null root.
                    FrameLayout root = templateRoot != null ? templateRoot : mediaRoot;
                    if (root instanceof FrameLayout) {
                        boolean template = root == templateRoot;
                        activateFallback(root, template, "Core render failed");
                    } else if (renderListener != null) {
                        renderListener.onRenderFail(root, this, json.optInt("code", -1),
                                json.optString("message", ""));
                    }
                    break;
                }
                case "onNativeFeedAdClose":
                    if (renderListener != null && templateRoot != null) {
                        renderListener.onAdClosed(templateRoot);
                    }
                    // A core close disposes the item, which also sends the release event to the
                    // core.
                    dispose();
                    break;
                case "onNativeFeedDownloadState":
                    notifyDownload(json);
                    break;
                case "onNativeFeedDownloadConfirmRequired":
                    if (interactionListener != null) {
                        interactionListener.onDownloadWindowConfirm(this);
                    }
                    break;
                case "onNativeFeedVideoStart":
                    if (videoListener != null) {
                        videoListener.onVideoStart(this);
                    }
                    break;
                case "onNativeFeedVideoPrepared":
                    if (videoListener != null) {
                        videoListener.onVideoPrepared(this);
                    }
                    break;
                case "onNativeFeedVideoPause":
                    if (videoListener != null) {
                        videoListener.onVideoPause(this);
                    }
                    break;
                case "onNativeFeedVideoError":
                    if (videoListener != null) {
                        videoListener.onVideoError(this, json.optInt("code", -1),
                                json.optString("message", ""));
                    }
                    break;
                case "onNativeFeedVideoVolumeOpen":
                    if (videoListener != null) {
                        videoListener.onVideoVolumeOpen(this);
                    }
                    break;
                case "onNativeFeedVideoVolumeClose":
                    if (videoListener != null) {
                        videoListener.onVideoVolumeClose(this);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Passes the last clicked view, which may be null. The render listener then gets the
         * template root instead.
         */
        private void notifyClick(boolean creative) {
            if (interactionListener != null) {
                if (creative) {
                    interactionListener.onAdCreativeClick(lastClickView, this);
                } else {
                    interactionListener.onAdClicked(lastClickView, this);
                }
            }
            if (renderListener != null) {
                renderListener.onAdClicked(lastClickView == null ? templateRoot : lastClickView);
            }
        }

        /**
         * Each downloading state reports start and then its progress (default 0). A missing or
         * unknown state reports idle.
         */
        private void notifyDownload(JSONObject payload) {
            if (downloadListener == null) {
                return;
            }
            String state = payload.optString("state", "idle");
            switch (state) {
                case "installed":
                    downloadListener.onInstalled();
                    break;
                case "downloading":
                    downloadListener.onDownloadStart();
                    downloadListener.onUpdateDownloadProgress(payload.optInt("progress", 0));
                    break;
                case "paused":
                    downloadListener.onDownloadPause();
                    break;
                case "completed":
                    downloadListener.onDownloadComplete();
                    break;
                case "error":
                    downloadListener.onDownloadError();
                    break;
                default:
                    downloadListener.onIdle();
                    break;
            }
        }

        /**
         * The root is chosen in this order: interaction container, media root, template root. A
         * probe already tracking that root is kept. Without any root, one not-attached report is
         * sent instead.
         */
        private void refreshVisibilityProbe() {
            View root = interactionContainer != null
                    ? interactionContainer
                    : mediaRoot != null ? mediaRoot : templateRoot;
            if (visibilityProbe != null && visibilityProbe.tracks(root)) {
                return;
            }
            if (visibilityProbe != null) {
                visibilityProbe.stop();
            }
            visibilityProbe = root == null ? null : new VisibilityProbe(this, root);
            if (visibilityProbe != null) {
                visibilityProbe.start();
            } else {
                sendVisibility(false, 0, 0, 0, isWifiConnected());
            }
        }
    }

    /**
     * Prefers the interaction container and falls back to the transparent root when it is null.
     */
    public static View resolveVisibilityRoot(ViewGroup interactionContainer, View transparentRoot) {
        return interactionContainer != null ? interactionContainer : transparentRoot;
    }

    /**
     * light gives a white background and otherwise black. The caller's context is used while it is
     * alive.
     */
    private FrameLayout createRoot(boolean light, int width, int height) {
        Context displayContext = viewContextRef.get();
        if (displayContext == null) {
            displayContext = context;
        }
        FrameLayout root = new FrameLayout(displayContext);
        root.setBackgroundColor(light ? Color.WHITE : Color.BLACK);
        root.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        return root;
    }

    /**
     * Takes the root out of its parent and clears its children, so no ad views remain in the app's
     * hierarchy.
     */
    private static void detachRoot(FrameLayout root) {
        if (root == null) {
            return;
        }
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        root.removeAllViews();
    }

    /**
     * Rounds value × density, treating a non-positive density as 1. For example, 220dp at density
     * 2.0 gives 440px.
     */
    private static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * (density <= 0 ? 1f : density));
    }

    /**
     * Counts only an active, connected network of type Wi-Fi. A missing manager or any exception
     * counts as not Wi-Fi.
     */
    private static boolean isWifi(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A positive surfaceId marks the webview as owned by a surface. A missing, non-positive or
     * unparsable payload returns false.
     */
    private static boolean isSurfaceOwnedInternalWebView(String payload) {
        try {
            return new JSONObject(payload == null ? "{}" : payload)
                    .optInt("surfaceId", -1) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null input gives an empty list, and entries that are not objects are skipped. The result is
     * unmodifiable.
     */
    private static List<ImageInfo> parseImages(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<ImageInfo> images = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject image = array.optJSONObject(index);
            if (image != null) {
                images.add(new ImageInfo(image));
            }
        }
        return Collections.unmodifiableList(images);
    }

    /**
     * Reads each field lazily from the snapshot. A null snapshot or a missing key yields an empty
     * string.
     */
    public static final class PublicCompliance implements ComplianceInfo {
        private final JSONObject value;

        public PublicCompliance(JSONObject value) {
            this.value = value == null ? new JSONObject() : value;
        }

        @Override
        public String getAppName() {
            return value.optString("app_name", "");
        }

        @Override
        public String getAppVersion() {
            return value.optString("app_version", "");
        }

        @Override
        public String getDeveloperName() {
            return value.optString("developer_name", "");
        }

        @Override
        public String getPrivacyUrl() {
            return value.optString("privacy_url", "");
        }

        @Override
        public String getPermissionUrl() {
            return value.optString("permission_url", "");
        }

        @Override
        public String getFunctionDescUrl() {
            return value.optString("function_desc_url", "");
        }

        @Override
        public String getAdLogIconUrl() {
            return value.optString("ad_logo_url", "");
        }
    }

    /** Polls the tracked view every 250 ms and reports visibility changes to its item. */
    public static final class VisibilityProbe implements Runnable {
        private final AdapterFeedAd item;
        private final View root;
        private boolean running;
        private boolean lastAttached;
        /**
         * The -1 sentinels and hasWifiFact guarantee that the first poll always differs from the
         * stored state, so one report is always sent.
         */
        private int lastPercent = -1;
        private int lastWidth = -1;
        private int lastHeight = -1;
        private boolean lastWifi;
        private boolean hasWifiFact;

        public VisibilityProbe(AdapterFeedAd item, View root) {
            this.item = item;
            this.root = root;
        }

        public boolean tracks(View view) {
            return root == view;
        }

        /**
         * The first poll runs from the root's message queue. start on a running probe does
         * nothing.
         */
        public void start() {
            if (running) {
                return;
            }
            running = true;
            root.post(this);
        }

        /**
         * Removing the pending callback stops the polling loop, which would otherwise reschedule
         * itself.
         */
        public void stop() {
            running = false;
            root.removeCallbacks(this);
        }

        @Override
        public void run() {
            // A stopped probe or a released item ends the loop here without rescheduling.
            if (!running || item.released.get()) {
                return;
            }
            Rect visible = new Rect();
            int width = Math.max(0, root.getWidth());
            int height = Math.max(0, root.getHeight());
            // Attached means the root is attached, shown, in a visible window, has a visible rect
            // and a non-zero size. Otherwise the visible area counts as 0.
            boolean attached = root.isAttachedToWindow() && root.isShown()
                    && root.getWindowVisibility() == View.VISIBLE
                    && root.getGlobalVisibleRect(visible)
                    && width > 0 && height > 0;
            long area = (long) width * height;
            long visibleArea = attached
                    ? (long) Math.max(0, visible.width()) * Math.max(0, visible.height())
                    : 0L;
            // For example, a 400×200 root with a 400×100 visible rect gives 40000×100/80000 = 50.
            // The result is capped at 100, and a zero area gives 0.
            int percent = area <= 0 ? 0 : (int) Math.min(100L, visibleArea * 100L / area);
            boolean wifi = item.isWifiConnected();
            // A report is sent only when something changed, so a steady view sends nothing after
            // its first poll.
            if (attached != lastAttached || percent != lastPercent
                    || width != lastWidth || height != lastHeight
                    || !hasWifiFact || wifi != lastWifi) {
                lastAttached = attached;
                lastPercent = percent;
                lastWidth = width;
                lastHeight = height;
                lastWifi = wifi;
                hasWifiFact = true;
                item.sendVisibility(attached, percent, width, height, wifi);
            }
            // Reschedules unconditionally while running. stop is what ends the loop.
            root.postDelayed(this, 250);
        }
    }
}
