/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): an own-network ad's
 * video creative (mediation.json: "creative": {"kind": "video", "video_url"}). It puts a video node
 * (type 3) into the ad's view tree and plays the video there through HostAPIImpl: videoCreate with
 * autoplay (the host then plays it on a TextureView), videoOnEvent for the ready state, the first
 * frame, progress, the end and errors, videoControl to play and to mute, videoQuery for the length,
 * videoDestroy when the ad ends. Ready, the first frame (which shows the ad) and an error go to the
 * ad's videoEvent (a native feed item's video reports them as onNativeFeedVideo*), progress counts
 * down the seconds left, the end reports onVideoComplete; a "静音" control toggles the sound.
 */
package standin.core.instance;

import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class VideoCreative {
    private static final int EVENT_PROGRESS = 0;
    private static final int EVENT_COMPLETE = 1;
    private static final int EVENT_ERROR = 2;
    private static final int EVENT_READY = 3;
    private static final int EVENT_FIRST_FRAME = 4;
    private static final int CONTROL_PLAY = 0;
    private static final int CONTROL_MUTE = 5;
    private static final int QUERY_DURATION = 0;
    /** The host's callbacks for the videos and their controls: callback id to its handler. */
    private static final Map<Integer, Handler> CALLBACKS = new ConcurrentHashMap<>();

    private interface Handler {
        void on(int x, int y) throws JSONException;
    }

    private final HostAPIImpl host;
    private final int surface;
    private final int handle;
    private final int left;
    private final int mute;
    private final List<Integer> callbacks = new ArrayList<>();
    private boolean muted;

    VideoCreative(AdInstance ad, HostAPIImpl host, int surface, int parent, float width, float height, String url)
            throws JSONException {
        this.host = host;
        this.surface = surface;
        int node = AdInstance.view(host, surface, parent, 3, new JSONObject().put("key", "video"), 0, 56, width,
                Math.max(0, height - 56));
        handle = host.videoCreate(surface, new JSONObject().put("url", url).put("view_id", node).toString(), 1);
        left = AdInstance.view(host, surface, parent, 1, AdInstance.style("#66000000", "").put("textAlign", "center"),
                8, 64, 48, 32);
        mute = AdInstance.view(host, surface, parent, 1, AdInstance.style("#66000000", "静音").put("textAlign", "center"),
                64, 64, 88, 32);
        host.viewOnClick(surface, mute, callback((x, y) -> toggleMute()));
        host.videoOnEvent(surface, handle, EVENT_READY, callback((x, y) -> ad.videoEvent(surface, "Prepared", new JSONObject())));
        host.videoOnEvent(surface, handle, EVENT_FIRST_FRAME, callback((x, y) -> ad.videoEvent(surface, "Start", new JSONObject())));
        host.videoOnEvent(surface, handle, EVENT_PROGRESS, callback((x, y) -> {
            if (x >= 0 && y > 0) {
                host.viewSetText(surface, left, (y - x + 999) / 1000 + "s");
            }
        }));
        host.videoOnEvent(surface, handle, EVENT_COMPLETE, callback((x, y) -> ad.videoComplete(surface,
                (long) (host.videoQuery(surface, handle, QUERY_DURATION) * 1000))));
        host.videoOnEvent(surface, handle, EVENT_ERROR, callback((x, y) -> ad.videoEvent(surface, "Error",
                new JSONObject().put("code", x).put("message", "video failed"))));
        host.videoControl(surface, handle, CONTROL_PLAY, 0f);
    }

    /** A host callback (type 1 event: the id, then two numbers); false when it is none of the videos'. */
    static boolean onCallback(int[] args) {
        Handler handler = CALLBACKS.get(args[0]);
        if (handler == null) {
            return false;
        }
        try {
            handler.on(args.length > 1 ? args[1] : -1, args.length > 2 ? args[2] : -1);
        } catch (JSONException ignored) {
        }
        return true;
    }

    /** The ad ended: the player goes and its callbacks with it. */
    void destroy() {
        CALLBACKS.keySet().removeAll(callbacks);
        host.videoDestroy(surface, handle);
    }

    private void toggleMute() {
        muted = !muted;
        host.videoControl(surface, handle, CONTROL_MUTE, muted ? 1f : 0f);
        host.viewSetText(surface, mute, muted ? "取消静音" : "静音");
    }

    private int callback(Handler handler) {
        int id = AdInstance.NEXT_CALLBACK.getAndIncrement();
        CALLBACKS.put(id, handler);
        callbacks.add(id);
        return id;
    }
}
