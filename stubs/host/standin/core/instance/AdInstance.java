/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): one ad instance. It
 * loads an own-network ad from the ad server's answer (OwnNetworkAdServer; no ad or an error answer:
 * no fill; a native feed item carries its material: the answer's image, the creative's icon, its kind
 * and click, its app's size and compliance info) or takes a provider's normalized creative, presents it on the surfaces the host makes,
 * builds there a plain view tree through HostAPIImpl (the ad's image and title, a click area and a
 * close control; a media slot where a provider's ad binds; only the image and title in a native
 * feed's media view; the route's video creative in a video node, VideoCreative; its HTML creative in
 * a web-creative node, WebCreative), and
 * reports show, click, close, time-over and the provider's events back as the core's callbacks;
 * what a click does beyond that (and a shake-to-open ad's shake) is ClickActions', the confirmation
 * a download click may wait for DownloadConfirm's; a self-rendered provider ad's shake is
 * ProviderShake's.
 */
package standin.core.instance;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer;
import standin.core.MediationCore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class AdInstance {
    private static final int SPLASH_COUNTDOWN_MS = 5000;
    private static final int NO_FILL = -2;
    private static final Map<String, String> AD_TYPES = new HashMap<>();
    /** The views' click callbacks: callback id to {instance, surface id, "click", "close" or "shake"}. */
    private static final Map<Integer, Object[]> VIEW_CALLBACKS = new ConcurrentHashMap<>();
    static final AtomicInteger NEXT_CALLBACK = new AtomicInteger(1);

    static {
        AD_TYPES.put("splash", "SplashAd");
        AD_TYPES.put("interstitial", "InterstitialAd");
        AD_TYPES.put("banner", "Banner");
        AD_TYPES.put("express_feed", "ExpressFeedAd");
        AD_TYPES.put("native_feed", "NativeFeedAd");
    }

    final int id;
    final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> surfaceItems = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> trees = new ConcurrentHashMap<>();
    private final Set<Integer> shown = ConcurrentHashMap.newKeySet();
    private final Set<Integer> items = ConcurrentHashMap.newKeySet();
    private final Set<Integer> lostItems = ConcurrentHashMap.newKeySet();
    private volatile String format;
    private volatile boolean provider;
    private volatile JSONObject ad;
    volatile ClickActions actions = new ClickActions(this, null);
    /** The confirmation a download click of this ad waits for, where its space asks for one. */
    volatile DownloadConfirm confirm = new DownloadConfirm(this, new JSONObject());
    /** The creative the own-network route describes (its kind: image, video or html). */
    private volatile JSONObject creative = new JSONObject();
    private volatile VideoCreative video;
    /** A self-rendered provider ad's shake to open (ProviderShake). */
    private volatile ProviderShake shake;
    private volatile WebCreative web;
    private volatile long expiresAtMs;
    private volatile boolean presented;
    private volatile boolean lost;
    private volatile boolean closed;
    private volatile int surfaceId = -1;
    private volatile String requestId = "";
    private volatile JSONObject loadRequest;
    private volatile int adRequest;

    AdInstance(int id) {
        this.id = id;
    }

    /** ad_load_instance: asks the own network's ad server for the request's ad (OwnNetworkAdServer). */
    void load(String format, JSONObject request) throws JSONException {
        this.format = format;
        loadRequest = request;
        adRequest = OwnNetworkAdServer.request(this, AD_TYPES.get(format), request);
    }

    /** The ad server's answer: the space's own-network route (the ad), or null: no fill. */
    void answered(JSONObject route) throws JSONException, IOException {
        JSONObject request = loadRequest;
        String event = "on" + camel(format) + "Ad";
        long spaceId = request.optLong("space_id");
        if (route == null) {
            callback(event + "Error", new JSONObject().put("code", NO_FILL).put("message", "no fill for space " + spaceId));
            return;
        }
        expiresAtMs = System.currentTimeMillis() + 30 * 60 * 1000L;
        JSONObject described = route.optJSONObject("creative");
        creative = described == null ? new JSONObject() : described;
        actions = new ClickActions(this, described);
        confirm = new DownloadConfirm(this, route);
        String requestId = request.optString("request_id");
        JSONObject loaded = new JSONObject()
                .put("title", route.optString("title", AD_TYPES.get(format) + " " + spaceId))
                .put("description", route.optString("description", ""))
                .put("price", route.optLong("price", 0L))
                .put("adn_track_id", requestId + "-" + id)
                .put("request_id", requestId)
                .put("req_uuid", UUID.randomUUID().toString())
                .put("expire_time", expiresAtMs / 1000L)
                .put("image_url", OwnNetworkAdServer.url(route.getJSONObject("image").getString("url")));
        ad = loaded;
        if ("html".equals(creative.optString("kind"))) {
            web = new WebCreative(id, StandInServer.secureUrl(OwnNetworkAdServer.url(creative.optString("package_url"))),
                    creative.optString("entrypoint", "index.html"), failure -> callback(failure == null ? event + "Loaded"
                    : event + "Error", failure == null ? loaded : new JSONObject().put("code", NO_FILL).put("message", failure)));
        } else if (format.endsWith("_feed")) {
            items.add(1);
            JSONObject item = feedMaterial(new JSONObject(loaded.toString()).put("item_id", 1), route.getJSONObject("image"));
            callback(event + "Loaded", new JSONObject().put("req_uuid", loaded.get("req_uuid"))
                    .put("items", new JSONArray().put(item)));
        } else {
            callback(event + "Loaded", loaded);
        }
    }

    /**
     * A native feed item's material, in the mediation layer's values: its image, the creative's icon, image mode
     * (video 2, else image 1), interaction type (download 1, else 0), and its app's APK size and compliance info.
     */
    private JSONObject feedMaterial(JSONObject item, JSONObject image) throws JSONException {
        JSONObject app = creative.optJSONObject("android_download");
        JSONObject compliance = new JSONObject();
        for (String key : new String[]{"app_name", "app_version", "developer_name", "privacy_url", "permission_url",
                "function_desc_url"}) {
            if (app != null && app.has(key)) {
                compliance.put(key, app.getString(key));
            }
        }
        if (app != null && app.has("apk_size")) {
            item.put("apk_size", app.getString("apk_size")).put("apk_size_bytes", app.getLong("apk_size"));
        }
        return item.put("images", new JSONArray().put(new JSONObject().put("image_url", imageUrl())
                        .put("width", image.getInt("width")).put("height", image.getInt("height"))))
                .put("icon_url", creative.has("icon_url") ? OwnNetworkAdServer.url(creative.getString("icon_url")) : "")
                .put("image_mode", "video".equals(creative.optString("kind")) ? 2 : 1)
                .put("interaction_type", "download".equals(creative.optString("click")) ? 1 : 0)
                .put("compliance", compliance);
    }

    /** ad_load_normalized_*_instance: a provider's creative to present for the load request in meta; 1 accepts it. */
    int loadProvider(String format, String creative, JSONObject meta) {
        try {
            ad = new JSONObject(creative);
            actions = ProviderShake.actions(this, format, meta.optString("request_id"));
        } catch (JSONException notACreative) {
            return 0;
        }
        requestId = meta.optString("request_id");
        this.format = format;
        provider = true;
        expiresAtMs = Long.MAX_VALUE;
        shake = new ProviderShake(this, format);
        return 1;
    }

    boolean isReady() {
        return ad != null && !provider && !presented && !lost && System.currentTimeMillis() < expiresAtMs;
    }

    boolean isItemValid(int item) {
        return ad != null && items.contains(item) && !lostItems.contains(item) && System.currentTimeMillis() < expiresAtMs;
    }

    /** A win keeps the ad (item 0) or the item; a loss ends it. */
    void bidding(int item, boolean win) {
        if (win) {
            return;
        }
        if (item == 0) {
            lost = true;
        } else {
            lostItems.add(item);
        }
    }

    /**
     * ad_present_*: a surface for the ad, attached inline to the host token or in a fullscreen
     * activity. Returns the surface id, the host's failure code, or the admission refusal when
     * the host is not there.
     */
    int present(String renderFunction, String adType, int hostToken, int hostFacts, int item) throws JSONException {
        if ((hostFacts & 1) == 0) {
            return ShowHostFacts.ADMISSION_REJECTED;
        }
        if (ad == null || closed || lost || (item > 0 && !isItemValid(item))) {
            return -1;
        }
        HostAPIImpl host = AdInstanceExports.host();
        int surface = host.surfaceCreate(id, new JSONObject().put("render_function", renderFunction)
                .put("ad_type", adType).toString());
        if (surface < 0) {
            return surface;
        }
        if (item > 0) {
            surfaceItems.put(surface, item);
        }
        surfaceId = surface;
        int attached = host.surfaceAttach(surface, hostToken > 0 ? 1 : 2,
                new JSONObject().put("host_token", hostToken).toString());
        if (attached != 0) {
            host.surfaceDestroy(surface);
            return attached;
        }
        presented = true;
        return surface;
    }

    /** ad_render*: builds (or rebuilds at a new size) the surface's view tree, in dp. */
    void render(int surface, float width, float height) throws JSONException, IOException {
        HostAPIImpl host = AdInstanceExports.host();
        Integer old = trees.remove(surface);
        if (old != null) {
            host.viewDestroy(surface, old);
        }
        boolean media = "native_feed".equals(format);
        int root = view(host, surface, 0, 0, style("#1F2933", null), 0, 0, -1, -1);
        trees.put(surface, root);
        if (video != null) {
            video.destroy();
        }
        video = "video".equals(creative.optString("kind")) ? new VideoCreative(this, host, surface, root, width, height,
                OwnNetworkAdServer.url(creative.optString("video_url"))) : null;
        if (web != null) {
            web.render(host, id, surface, root, width, height);
        }
        if (provider) {
            view(host, surface, root, 0, style("#000000", null).put("role", "media").put("key",
                    "splash".equals(format) ? "splash.role.media" : format + ".media.provider"), 0, 56, width, Math.max(0, height - 56));
        }
        int image = view(host, surface, root, 2, new JSONObject(), 8, 8, 40, 40);
        host.viewSetImage(surface, image, imageUrl());
        view(host, surface, root, 1, style(null, ad.optString("title")).put("fontSize", 16).put("maxLines", 2),
                56, 8, Math.max(0, width - (media ? 64 : 224)), 40);
        if (!media) {
            JSONObject clickArea = style("#2F80ED", "了解详情").put("textAlign", "center");
            int click = view(host, surface, root, 1, provider ? clickArea.put("role", "action")
                    .put("action_role", "click") : clickArea, width - 164, 8, 88, 32);
            if (!provider) {
                host.viewOnClick(surface, click, viewCallback(surface, "click"));
            }
            int close = view(host, surface, root, 1, style("#66000000", "splash".equals(format) ? "跳过" : "关闭")
                    .put("textAlign", "center"), width - 68, 8, 60, 32);
            host.viewOnClick(surface, close, viewCallback(surface, "close"));
        }
        if (!shown.add(surface)) {
            return;
        }
        if (provider) {
            surface(surface, "onProvider" + ("reward".equals(format) ? "" : camel(format)) + "SurfaceReady", new JSONObject());
        } else if ("express_feed".equals(format)) {
            callback("onExpressFeedAdShow", item(surface));
            callback("onExpressFeedAdValidShow", item(surface));
        } else if (!media && video == null && web == null) {
            showing(surface);
            actions.shown(surface, root);
            if ("splash".equals(format)) {
                countdown(surface);
            }
        }
    }

    /** The ad shows (a video ad at its first frame, an HTML one when its page is ready). */
    void showing(int surface) {
        surface(surface, "onAdShow", new JSONObject());
        surface(surface, "onAdValidShow", new JSONObject());
    }

    /**
     * The video's Prepared, Start or Error (its payload: code and message): a native feed item's reaches the item
     * (onNativeFeedVideo*); on other ads the start shows the ad and an error is the surface's onVideoError.
     */
    void videoEvent(int surface, String event, JSONObject payload) throws JSONException {
        if ("native_feed".equals(format)) {
            callback("onNativeFeedVideo" + event, payload.put("item_id", surfaceItems.get(surface)));
        } else if ("Start".equals(event)) {
            showing(surface);
        } else if ("Error".equals(event)) {
            surface(surface, "onVideoError", payload);
        }
    }

    /** The video played to its end; a splash's time is then over. */
    void videoComplete(int surface, long durationMs) throws JSONException {
        surface(surface, "onVideoComplete", new JSONObject().put("duration_ms", durationMs));
        if ("splash".equals(format)) {
            end(surface, true);
        }
    }

    /** The ad's image: the creative's own, else the placeholder the stand-in server serves. */
    private String imageUrl() {
        String own = ad.optString("image_url");
        return own.isEmpty() ? OwnNetworkAdServer.url("/ad/image.png") : own;
    }

    /** One field of the loaded ad (title, request_id, adn_track_id, ...). */
    String field(String key) {
        return ad.optString(key);
    }

    /** ad_express_feed_event_instance / ad_native_feed_event_instance: the app's clicks, visibility and release. */
    void itemEvent(int item, JSONObject event) throws JSONException {
        JSONObject payload = new JSONObject().put("item_id", item);
        String prefix = "on" + camel(format) + "Ad";
        switch (event.optString("type")) {
            case "click":
                String role = event.optString("role");
                if ("view".equals(role) || "creative".equals(role)) {
                    callback(prefix + ("creative".equals(role) && "native_feed".equals(format) ? "CreativeClick" : "Clicked"), payload);
                    actions.click(-1, item);
                }
                break;
            case "visibility":
                if (event.optBoolean("attached") && event.optInt("visible_percent") > 0 && shown.add(-item)) {
                    callback(prefix + "Show", payload);
                    callback(prefix + "ValidShow", payload);
                }
                break;
            case "release":
                items.remove(item);
                break;
            default:
                confirm.itemEvent(item, event);
                break;
        }
    }

    /** ad_provider_*_event_instance: what the provider's bound ad reports, as the core's callbacks. */
    void providerEvent(JSONObject event) throws JSONException {
        int surface = surfaceId;
        boolean reward = "reward".equals(format);
        switch (event.optInt("kind")) {
            case 1:
                if ("splash".equals(format)) {
                    surface(surface, "onSplashRenderSuccess", new JSONObject().put("countdown_ms", SPLASH_COUNTDOWN_MS));
                    countdown(surface);
                }
                break;
            case 2:
            case 13:
                surface(surface, "onError", new JSONObject().put("code", -2).put("message", event.optString("message")));
                break;
            case 3:
                if (shown.add(-surface)) {
                    surface(surface, "onAdShow", new JSONObject());
                    actions.shown(surface, trees.getOrDefault(surface, -1));
                }
                break;
            case 4:
                surface(surface, "onAdClick", new JSONObject());
                break;
            case 5:
                surface(surface, reward ? "onProviderVideoStart" : "onVideoPlay", new JSONObject());
                break;
            case 8:
                surface(surface, "onVideoComplete", new JSONObject().put("duration_ms", event.optLong("argument"))
                        .put("argument", event.optLong("argument")));
                if (reward) {
                    surface(surface, "onRewardVerify", requestedReward(requestId, "core"));
                }
                break;
            case 9:
                surface(surface, "onProviderDownloadStart", event);
                break;
            case 10:
                surface(surface, "onProviderDownloadPause", event);
                break;
            case 11:
                surface(surface, "onProviderDownloadComplete", event);
                break;
            case 12:
                surface(surface, "onProviderInstalled", event);
                break;
            case 16:
                surface(surface, "onProviderDownloadError", event);
                break;
            default:
                if (shake != null) {
                    shake.event(event.optInt("kind"), event);
                }
                break;
        }
    }

    /** The reward the load request asked for, granted (onRewardVerify's payload) from this source. */
    static JSONObject requestedReward(String requestId, String source) throws JSONException {
        JSONObject asked = MediationCore.requestFacts(requestId);
        return new JSONObject().put("success", true).put("amount", asked.optInt("reward_amount"))
                .put("name", asked.optString("reward_name")).put("code", 0).put("message", "").put("reward_source", source);
    }

    /** user_action_submit: accepted when every action names its type and time. */
    void submitUserActions(JSONObject request) throws JSONException {
        JSONArray actions = request.optJSONArray("actions");
        boolean valid = actions != null && actions.length() > 0;
        for (int i = 0; valid && i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            valid = action.optInt("action_type") > 0 && action.optLong("action_time") > 0;
        }
        if (valid) {
            callback("onUserActionSuccess", new JSONObject());
        } else {
            callback("onUserActionError", new JSONObject().put("code", -1).put("message", "invalid user actions"));
        }
    }

    /** A trap in one of this instance's calls: the core reports it where the call was for. */
    void trap(String functionName, int surface) {
        try {
            JSONObject fatal = new JSONObject().put("message", "Wasm trap in " + functionName);
            if (surface >= 0) {
                surface(surface, "onCoreRuntimeFatal", fatal);
            } else {
                callback("onCoreRuntimeFatal", fatal);
            }
        } catch (JSONException ignored) {
        }
    }

    /** A message of the HTML creative's page (its bridge, event 19) on this surface. */
    void onWebMessage(int surface, JSONObject message) throws JSONException {
        if (web != null) {
            web.onMessage(this, surface, message);
        }
    }

    void destroy() {
        closed = true;
        actions.end();
        OwnNetworkAdServer.cancel(adRequest);
        if (web != null) {
            web.release();
        }
        VIEW_CALLBACKS.values().removeIf(entry -> entry[0] == this);
    }

    static void onViewCallback(int callbackId) {
        Object[] entry = VIEW_CALLBACKS.get(callbackId);
        if (entry == null) {
            return;
        }
        try {
            ((AdInstance) entry[0]).onView((Integer) entry[1], (String) entry[2]);
        } catch (JSONException ignored) {
        }
    }

    /** A click ("click", "close" or "shake") on the ad's view on this surface. */
    void onView(int surface, String action) throws JSONException {
        if (confirm.onView(action)) {
            return;
        }
        boolean close = "close".equals(action);
        Integer item = surfaceItems.get(surface);
        if (item != null) {
            callback(close ? "onExpressFeedAdClose" : "onExpressFeedAdClicked", item(surface));
        } else if (provider && "shake".equals(action)) {
            shake.shaken(surface);
        } else if (!close) {
            surface(surface, "onAdClick", new JSONObject());
            if ("shake".equals(action)) {
                actions.shaken(surface);
            } else {
                actions.click(surface, 0);
            }
        } else {
            end(surface, false);
        }
    }

    /** Skip (or the close control) and the countdown's time-over end the ad; a provider's ad is released first. */
    private void end(int surface, boolean timeOver) throws JSONException {
        if (closed) {
            return;
        }
        closed = true;
        actions.end();
        if ("splash".equals(format)) {
            surface(surface, timeOver ? "onAdTimeOver" : "onAdSkip", new JSONObject());
        }
        if (video != null) {
            video.destroy();
        }
        if (provider) {
            surface(surface, "onProvider" + ("reward".equals(format) ? "" : camel(format)) + "Release", new JSONObject());
        }
        surface(surface, "onAdClose", new JSONObject());
    }

    private void countdown(int surface) {
        main.postDelayed(() -> {
            try {
                end(surface, true);
            } catch (JSONException ignored) {
            }
        }, SPLASH_COUNTDOWN_MS);
    }

    int viewCallback(int surface, String action) {
        int callbackId = NEXT_CALLBACK.getAndIncrement();
        VIEW_CALLBACKS.put(callbackId, new Object[]{this, surface, action});
        return callbackId;
    }

    /** The surface this native feed item's media shows on, or -1. */
    int surfaceOf(int item) {
        for (Map.Entry<Integer, Integer> entry : surfaceItems.entrySet()) {
            if (entry.getValue() == item) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private JSONObject item(int surface) throws JSONException {
        return new JSONObject().put("item_id", surfaceItems.get(surface));
    }

    /** An instance callback; the runtime hands it to the instance's owner. */
    void callback(String name, JSONObject payload) {
        AdInstanceExports.host().callbackNative(id, -1, name, payload.toString());
    }

    /** A surface callback, on the main thread: the surface's hosts get it, then the ad's listener. */
    void surface(int surface, String name, JSONObject payload) {
        if (surface < 0) {
            callback(name, payload);
            return;
        }
        String data = payload.toString();
        main.post(() -> AdInstanceExports.host().callbackNative(id, surface, name, data));
    }

    static int view(HostAPIImpl host, int surface, int parent, int type, JSONObject props,
                    float x, float y, float width, float height) {
        int view = host.viewCreate(surface, type, props.toString());
        host.viewAddChild(surface, parent, view);
        host.viewSetLayout(surface, view, x, y, width, height);
        return view;
    }

    static JSONObject style(String background, String text) throws JSONException {
        JSONObject props = new JSONObject();
        if (background != null) {
            props.put("backgroundColor", background);
        }
        if (text != null) {
            props.put("text", text).put("textColor", "#FFFFFF");
        }
        return props;
    }

    static String camel(String format) {
        StringBuilder out = new StringBuilder();
        for (String part : format.split("_")) {
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }
}
