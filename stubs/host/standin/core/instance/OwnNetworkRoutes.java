/*
 * Part of the stand-ins for the ad SDK's native core and the own network's ad server
 * (standin.AdServerRoutes, which answers from them): the own network's routes in the mediation
 * config (standin/core/mediation.json): routes with the own network's type whose placement is the
 * own space id. The ad server answers with the route and its space's "double_window".
 */
package standin.core.instance;

import com.tapsdk.tapad.group.AdNetworkType;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.core.MediationCore;

public final class OwnNetworkRoutes {
    private OwnNetworkRoutes() {
    }

    /** The own network's route serving this ad type at this space id (with its space's double_window), or null. */
    public static JSONObject find(String adType, long spaceId) {
        try {
            JSONArray spaces = MediationCore.config().getJSONArray("spaces");
            for (int i = 0; i < spaces.length(); i++) {
                JSONArray routes = spaces.getJSONObject(i).getJSONArray("routes");
                for (int r = 0; adType.equals(spaces.getJSONObject(i).getString("ad_type")) && r < routes.length(); r++) {
                    JSONObject route = routes.getJSONObject(r);
                    if (route.getInt("network_type") == AdNetworkType.AD_TAPADN.getValue()
                            && String.valueOf(spaceId).equals(route.getString("placement"))) {
                        return new JSONObject(route.toString()).put("double_window",
                                spaces.getJSONObject(i).optBoolean("double_window"));
                    }
                }
            }
        } catch (Exception unreadable) {
            return null;
        }
        return null;
    }
}
