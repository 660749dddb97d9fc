/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): what a click on an
 * own-network ad does, computed from the creative its route describes in the mediation config
 * (standin/core/mediation.json, the route's "creative"; URLs are paths on SDK_API_BASE_URL):
 * "landing" opens the landing page in the SDK's in-app browser (the open_internal_webview
 * callback, on the ad's surface, or to the ad's presenter for a native feed; with "external" in
 * the browser), "deep_link" opens the app by its deep link when it is installed (else the landing
 * page, or the app store without one), "download" downloads the APK through HostAPIImpl.download
 * (or opens the app when it is installed; where the space asks, after a confirmation,
 * DownloadConfirm), "shortcut" asks the launcher to pin a shortcut to the
 * app's deep link. A download's
 * progress and end come back as the runtime's download events and reach a native feed's download
 * listener; a finished APK is installed through HostAPIImpl.install, as is the one a landing page
 * downloaded (install event 4); a failed download or a shortcut's result is shown as a toast. A
 * "shake" config starts shake detection while the ad shows, and a shake counts as its click (with
 * haptic feedback on the ad's view).
 */
package standin.core.instance;

import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ClickActions {
    // HostAPIImpl's navigate, shake and haptic commands.
    private static final int NAV_OPEN_URL = 0;
    private static final int NAV_OPEN_APP_STORE = 1;
    private static final int NAV_OPEN_DEEP_LINK = 2;
    private static final int NAV_OPEN_APP = 4;
    private static final int NAV_IS_INSTALLED = 5;
    private static final int NAV_SHOW_TOAST = 7;
    private static final int NAV_PIN_SHORTCUT = 10;
    private static final int SHAKE_CONFIG = 0;
    private static final int SHAKE_START = 1;
    private static final int SHAKE_STOP = 2;
    private static final int HAS_ACCELEROMETER = 15;
    private static final int HAPTIC_FEEDBACK = 0;
    // The runtime's events: downloads (kind, task, token, progress, error), a download's file
    // (token), interactions (phase, session, result, ...), installs.
    private static final int EVENT_DOWNLOAD = 3;
    private static final int EVENT_DOWNLOAD_FILE = 4;
    private static final int EVENT_INTERACTION = 16;
    private static final int EVENT_INSTALL = 22;
    private static final int INTERACTION_FAILED = 1;
    private static final int INTERACTION_DONE = 4;
    private static final int INSTALL_REQUEST = 4;
    /** Downloads by their callback token, and shortcut requests by their session, to their ad. */
    private static final Map<Integer, ClickActions> DOWNLOADS = new ConcurrentHashMap<>();
    private static final Map<Integer, ClickActions> SHORTCUTS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> FILES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_TOKEN = new AtomicInteger(1);

    private final AdInstance ad;
    private final JSONObject creative;
    private final JSONObject app;
    private volatile int item;
    private volatile boolean shaking;
    private volatile int shakeView = -1;

    ClickActions(AdInstance ad, JSONObject creative) {
        this.ad = ad;
        this.creative = creative == null ? new JSONObject() : creative;
        JSONObject download = this.creative.optJSONObject("android_download");
        app = download == null ? new JSONObject() : download;
    }

    /** The click of the ad's surface (-1: a native feed's item) does what the creative says. */
    void click(int surface, int feedItem) throws JSONException {
        item = feedItem;
        HostAPIImpl host = AdInstanceExports.host();
        String packageName = app.optString("package_name");
        boolean installed = !packageName.isEmpty() && host.navigate(NAV_IS_INSTALLED, packageName, null) == 1;
        switch (creative.optString("click")) {
            case "landing":
                landing(surface);
                break;
            case "deep_link":
                if (!installed) {
                    landing(surface);
                } else if (host.navigate(NAV_OPEN_DEEP_LINK, creative.optString("deep_link"),
                        context(surface, 0).put("targetPackageName", packageName).toString()) != 1) {
                    host.navigate(NAV_OPEN_APP, packageName, context(surface, 0).toString());
                }
                break;
            case "download":
                if (installed) {
                    host.navigate(NAV_OPEN_APP, packageName, context(surface, 0).toString());
                } else if (!ad.confirm.ask(surface, feedItem, () -> download(surface))) {
                    download(surface);
                }
                break;
            case "shortcut":
                int session = NEXT_TOKEN.getAndIncrement();
                SHORTCUTS.put(session, this);
                JSONObject shortcut = creative.optJSONObject("shortcut");
                host.navigate(NAV_PIN_SHORTCUT, new JSONObject().put("id", shortcut.optString("id"))
                        .put("shortLabel", shortcut.optString("label")).put("targetUrl", creative.optString("deep_link"))
                        .put("requestId", ad.field("request_id")).put("source", "ad_click").toString(),
                        context(surface, session).toString());
                break;
            default:
                break;
        }
    }

    /** The ad shows on its surface: a shake-to-open ad starts listening, its shakes calling back as its click. */
    void shown(int surface, int rootView) throws JSONException {
        JSONObject shake = creative.optJSONObject("shake");
        HostAPIImpl host = AdInstanceExports.host();
        if (shake == null || shaking || host.capability(HAS_ACCELEROMETER, null) != 1) {
            return;
        }
        shaking = true;
        shakeView = rootView;
        host.shake(SHAKE_CONFIG, shake.toString(), ad.viewCallback(surface, "shake"));
        // The config is applied on the main thread: start after it.
        ad.main.post(() -> host.shake(SHAKE_START, null, 0));
    }

    /** A shake opened the ad: a short haptic feedback on its view, then its click. */
    void shaken(int surface) throws JSONException {
        AdInstanceExports.host().haptic(HAPTIC_FEEDBACK, new JSONObject().put("surface_id", surface)
                .put("handle", shakeView).put("feedback", 0).toString(), 0);
        click(surface, 0);
    }

    /** The ad ended: shake detection stops. */
    void end() {
        if (shaking) {
            shaking = false;
            AdInstanceExports.host().shake(SHAKE_STOP, null, 0);
        }
    }

    private void landing(int surface) throws JSONException {
        String url = creative.optString("landing_url");
        if (url.isEmpty()) {
            AdInstanceExports.host().navigate(NAV_OPEN_APP_STORE, app.optString("package_name"),
                    context(surface, 0).toString());
            return;
        }
        if (creative.optBoolean("external")) {
            AdInstanceExports.host().navigate(NAV_OPEN_URL, OwnNetworkAdServer.url(url), context(surface, 0).toString());
            return;
        }
        JSONObject args = new JSONObject().put("url", OwnNetworkAdServer.url(url)).put("title", ad.field("title"))
                .put("request_id", ad.field("request_id")).put("track_id", ad.field("adn_track_id"))
                .put("android_download", app);
        if (surface >= 0) {
            ad.surface(surface, "open_internal_webview", args.put("surfaceId", surface));
        } else {
            ad.callback("open_internal_webview", args);
        }
    }

    private void download(int surface) throws JSONException {
        int token = NEXT_TOKEN.getAndIncrement();
        DOWNLOADS.put(token, this);
        JSONObject config = new JSONObject().put("url", OwnNetworkAdServer.url(app.optString("url")))
                .put("fileName", app.optString("package_name") + ".apk").put("md5", app.optString("apk_md5"))
                .put("expectedSize", app.optLong("apk_size")).put("title", app.optString("app_name"));
        if (AdInstanceExports.host().download(1, config.toString(), token) <= 0) {
            DOWNLOADS.remove(token);
            downloadState("error", 0);
        }
    }

    /** The runtime's events that concern clicks: downloads, their files, interaction results, installs. */
    static void onEvent(int type, int[] args, String payload) throws JSONException {
        if (type == EVENT_DOWNLOAD_FILE && args != null && args.length > 0) {
            FILES.put(args[0], payload);
        } else if (type == EVENT_DOWNLOAD && args != null && args.length >= 5) {
            ClickActions owner = DOWNLOADS.get(args[2]);
            if (owner != null) {
                owner.onDownload(args[0], args[2], args[3]);
            }
        } else if (type == EVENT_INTERACTION && args != null && args.length >= 3) {
            ClickActions owner = SHORTCUTS.get(args[1]);
            if (owner != null && (args[0] == INTERACTION_DONE || args[0] == INTERACTION_FAILED)) {
                SHORTCUTS.remove(args[1]);
                AdInstanceExports.host().navigate(NAV_SHOW_TOAST, args[0] == INTERACTION_DONE ? "已添加到桌面" : "添加到桌面失败", null);
            }
        } else if (type == EVENT_INSTALL && args != null && payload != null) {
            if (args[0] == INSTALL_REQUEST && payload.startsWith("{")) {
                JSONObject request = new JSONObject(payload);
                AdInstanceExports.host().install(0, 0, request.optString("filePath"), new JSONObject()
                        .put("packageName", request.optString("packageName")).put("instanceId", args[3]).toString());
            } else {
                AdInstance owner = AdInstanceExports.INSTANCES.get(args[0]);
                if (owner != null) {
                    owner.actions.downloadState("installed", 100);
                }
            }
        }
    }

    /** Progress (0), end (1) or failure (2) of this ad's download; a finished APK is installed. */
    private void onDownload(int kind, int token, int progress) throws JSONException {
        switch (kind) {
            case 0:
                downloadState("downloading", progress);
                break;
            case 1:
                DOWNLOADS.remove(token);
                downloadState("completed", 100);
                AdInstanceExports.host().install(0, token, FILES.remove(token), new JSONObject()
                        .put("packageName", app.optString("package_name")).put("instanceId", ad.id).toString());
                break;
            case 2:
                DOWNLOADS.remove(token);
                downloadState("error", progress);
                AdInstanceExports.host().navigate(NAV_SHOW_TOAST, "下载失败", null);
                break;
            default:
                break;
        }
    }

    /** A native feed item's download listener hears the state; other formats have none. */
    private void downloadState(String state, int progress) throws JSONException {
        if (item > 0) {
            ad.callback("onNativeFeedDownloadState", new JSONObject().put("item_id", item)
                    .put("state", state).put("progress", progress));
        }
    }

    /** The interaction context navigate reads: who asked, and the session its result comes back for. */
    private JSONObject context(int surface, int session) throws JSONException {
        return new JSONObject().put("sessionId", session).put("instanceId", ad.id).put("surfaceId", surface);
    }

}
