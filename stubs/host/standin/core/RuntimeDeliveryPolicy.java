/*
 * Part of the stand-in for the ad SDK's native core (see MediationCore): the mediation platform's
 * runtime_delivery policy, which the control gives as a platform effect with the origin's answer.
 * It is the policy of the mediation config's "runtime_delivery" list whose "media_id" is the
 * origin's (none: no policy, nothing changes), in the form WasmRuntimeController.RuntimeDelivery
 * reads; each bundle manifest's "url", a path on the stand-in server (under SDK_API_BASE_URL), is
 * given as the https address the server serves it at.
 */
package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer;
import standin.core.instance.OwnNetworkAdServer;

final class RuntimeDeliveryPolicy {
    private RuntimeDeliveryPolicy() {
    }

    /** The policy for this media id, or null. */
    static JSONObject forMedia(long mediaId) throws JSONException {
        JSONArray policies = MediationCore.config().optJSONArray("runtime_delivery");
        for (int i = 0; policies != null && i < policies.length(); i++) {
            if (policies.getJSONObject(i).getLong("media_id") != mediaId) {
                continue;
            }
            JSONObject policy = new JSONObject(policies.getJSONObject(i).toString());
            policy.remove("media_id");
            JSONArray bundles = policy.optJSONArray("bundles");
            for (int b = 0; bundles != null && b < bundles.length(); b++) {
                JSONObject bundle = bundles.getJSONObject(b);
                bundle.put("url", StandInServer.secureUrl(OwnNetworkAdServer.url(bundle.getString("url"))));
            }
            return policy;
        }
        return null;
    }
}
