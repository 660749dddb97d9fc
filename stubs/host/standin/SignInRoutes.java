/*
 * Stand-in for the sign-in server (part of StandInServer): the sign-in app's authorization (a code
 * for the player signed in to it) and the SDK's exchange of that code for the account.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SignInRoutes {
    private record Grant(StandInServer.Account account, String clientId, String scopes) {
    }

    static void register(StandInServer server) {
        Map<String, Grant> grants = new ConcurrentHashMap<>();
        server.route("POST", "/auth/v1/authorize", false, request -> {
            String code = UUID.randomUUID().toString();
            grants.put(code, new Grant(server.player(), request.body.getString("client_id"), request.body.getString("scopes")));
            return new JSONObject().put("code", code);
        });
        server.route("POST", "/auth/v1/login-by-authorization-code", false, request -> {
            Grant grant = grants.remove(request.body.optString("code"));
            if (grant == null || !grant.clientId.equals(request.body.optString("client_id"))) {
                throw new StandInServer.Failure(400, "invalid_grant", "unknown or used authorization code");
            }
            return new JSONObject().put("account", grant.account.json())
                    .put("scopes", new JSONArray(grant.scopes.split(",")));
        });
    }
}
