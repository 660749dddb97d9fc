/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): the core has no
 * network of its own, so an own-network load asks the own network's ad server (the stand-in
 * server's POST /ad/v1/own, standin.AdServerRoutes) for the space's ad through the host's HTTP
 * (HostAPIImpl.httpRequest); the answer the host hands back (nativeDispatchHttpResponse) is what
 * the instance loads, and a load whose instance is destroyed first is cancelled (httpCancel).
 * Addresses on the stand-in server are paths under the manifest meta-data SDK_API_BASE_URL.
 */
package standin.core.instance;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class OwnNetworkAdServer {
    static final String PATH = "/ad/v1/own";
    /** The ad requests in flight: the host's request id to the instance that asked. */
    private static final Map<Integer, AdInstance> PENDING = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_REQUEST = new AtomicInteger();

    private OwnNetworkAdServer() {
    }

    /** Asks the ad server for the ad of this load request; returns the host's request id. */
    static int request(AdInstance instance, String adType, JSONObject load) throws JSONException {
        int requestId = NEXT_REQUEST.incrementAndGet();
        PENDING.put(requestId, instance);
        byte[] body = new JSONObject().put("space_id", load.optLong("space_id")).put("ad_type", adType)
                .put("request_id", load.optString("request_id")).toString().getBytes(StandardCharsets.UTF_8);
        AdInstanceExports.host().httpRequest(1, url(PATH), "{\"Content-Type\":\"application/json\"}", body, requestId);
        return requestId;
    }

    /** The instance is gone: its request, if still in flight, is cancelled. */
    static void cancel(int requestId) {
        if (PENDING.remove(requestId) != null) {
            AdInstanceExports.host().httpCancel(requestId);
        }
    }

    /**
     * nativeDispatchHttpResponse: the host's transport code (0: answered), the HTTP status and the
     * body. An answered 200 is the ad; anything else is no ad. On the runtime queue, as the core's
     * calls run.
     */
    public static boolean response(int requestId, int transport, int httpStatus, byte[] body) {
        AdInstance instance = PENDING.remove(requestId);
        if (instance == null) {
            return false;
        }
        JSONObject ad;
        try {
            ad = transport == 0 && httpStatus == 200 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
        } catch (JSONException notAnAd) {
            ad = null;
        }
        JSONObject answer = ad;
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            try {
                instance.answered(answer);
            } catch (JSONException | IOException ignored) {
            }
        });
        return true;
    }

    /** The address of this path on the stand-in server (SDK_API_BASE_URL); absolute URLs stay as they are. */
    public static String url(String path) {
        if (!path.startsWith("/")) {
            return path;
        }
        try {
            Context app = RuntimeEnvironment.getApplication();
            return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("SDK_API_BASE_URL") + path;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
