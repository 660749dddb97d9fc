/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): the confirmation that
 * a download click (ClickActions) waits for when the ad server's answer says its space asks for the
 * window ("double_window", from the space in standin/core/mediation.json). Where the media shows
 * its own window (a native feed item's self_double_window event, enabled), the host is asked
 * (onNativeFeedDownloadConfirmRequired) and the app's confirm_download starts the download, its
 * cancel_download nothing; otherwise the own network's window shows over the ad through
 * HostAPIImpl.overlay (the app's name, 下载 and 取消): 下载 starts the download, 取消 has the core
 * dismiss the window, and nothing is downloaded. Without a surface to show it on, the download
 * goes on.
 */
package standin.core.instance;

import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class DownloadConfirm {
    // HostAPIImpl.overlay's commands, and DefaultViewRenderer's modal capability.
    private static final int OVERLAY_CREATE = 0;
    private static final int OVERLAY_SHOW = 1;
    private static final int OVERLAY_DISMISS = 3;
    private static final int OVERLAY_DESTROY = 4;
    private static final int OVERLAY_MODAL = 2;

    private final AdInstance ad;
    private final boolean asks;
    private final String appName;
    /** The native feed items whose media shows its own window. */
    private final Set<Integer> selfItems = ConcurrentHashMap.newKeySet();
    /** The download that waits for its answer, and the window (surface, overlay, content) it shows in. */
    private volatile Download pending;
    private volatile int[] window;

    /** The download a confirmation runs. */
    interface Download {
        void run() throws JSONException;
    }

    /** For the ad of this ad server's answer (its space's double_window, its creative's app). */
    DownloadConfirm(AdInstance ad, JSONObject answer) {
        this.ad = ad;
        asks = answer.optBoolean("double_window");
        JSONObject creative = answer.optJSONObject("creative");
        JSONObject app = creative == null ? null : creative.optJSONObject("android_download");
        appName = app == null ? "" : app.optString("app_name");
    }

    /**
     * A download click on this surface (or the native feed item's): true when it waits for a
     * confirmation (asked here, once while one waits), which then runs the download; false when
     * it downloads at once.
     */
    boolean ask(int surface, int item, Download download) throws JSONException {
        if (!asks || pending != null) {
            return asks;
        }
        if (item > 0 && selfItems.contains(item)) {
            pending = download;
            ad.callback("onNativeFeedDownloadConfirmRequired", new JSONObject().put("item_id", item));
            return true;
        }
        int on = surface >= 0 ? surface : ad.surfaceOf(item);
        HostAPIImpl host = AdInstanceExports.host();
        int content = on < 0 ? -1 : host.viewCreate(on, 0, AdInstance.style("#1F2933", null).toString());
        if (content < 0) {
            return false;
        }
        host.viewSetLayout(on, content, 0, 0, 216, 96);
        AdInstance.view(host, on, content, 1, AdInstance.style(null, appName).put("fontSize", 16), 12, 8, 192, 32);
        int yes = AdInstance.view(host, on, content, 1, AdInstance.style("#2F80ED", "下载").put("textAlign", "center"), 12, 52, 90, 32);
        int no = AdInstance.view(host, on, content, 1, AdInstance.style("#66000000", "取消").put("textAlign", "center"), 114, 52, 90, 32);
        host.viewOnClick(on, yes, ad.viewCallback(on, "download_confirm"));
        host.viewOnClick(on, no, ad.viewCallback(on, "download_cancel"));
        int overlay = host.overlay(on, OVERLAY_CREATE, 0, 0, 0,
                new JSONObject().put("view", content).put("dim", "#99000000").toString(), OVERLAY_MODAL);
        host.overlay(on, OVERLAY_SHOW, overlay, 8, 8, null, 0);
        window = new int[]{on, overlay, content};
        pending = download;
        return true;
    }

    /** A native feed item's event: self_double_window, confirm_download or cancel_download. */
    void itemEvent(int item, JSONObject event) throws JSONException {
        switch (event.optString("type")) {
            case "self_double_window":
                if (event.optBoolean("enabled")) {
                    selfItems.add(item);
                } else {
                    selfItems.remove(item);
                }
                break;
            case "confirm_download":
                answer(window == null, true);
                break;
            case "cancel_download":
                answer(window == null, false);
                break;
            default:
                break;
        }
    }

    /** A click in the window ("download_confirm" or "download_cancel"); false for the ad's other views. */
    boolean onView(String action) throws JSONException {
        if (!action.startsWith("download_")) {
            return false;
        }
        int[] shown = window;
        if (shown != null) {
            window = null;
            HostAPIImpl host = AdInstanceExports.host();
            host.overlay(shown[0], OVERLAY_DISMISS, shown[1], 0, 0, "0", 0);
            host.overlay(shown[0], OVERLAY_DESTROY, shown[1], 0, 0, null, 0);
            host.viewDestroy(shown[0], shown[2]);
            answer(true, "download_confirm".equals(action));
        }
        return true;
    }

    /** The answer to the pending download (when it comes from where it was asked): confirmed runs it. */
    private void answer(boolean fromThere, boolean confirmed) throws JSONException {
        Download download = pending;
        if (fromThere && download != null) {
            pending = null;
            if (confirmed) {
                download.run();
            }
        }
    }
}
