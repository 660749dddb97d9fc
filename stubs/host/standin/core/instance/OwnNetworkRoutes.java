/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): the own network's
 * routes in the mediation config.
 */
package standin.core.instance;

import org.json.JSONObject;

final class OwnNetworkRoutes {
    private OwnNetworkRoutes() {
    }

    /** The own network's route serving this ad type at this space id (its placement), or null. */
    static JSONObject find(String adType, long spaceId) {
        return null;
    }
}
