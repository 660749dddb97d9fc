/*
 * Stand-in for the anti-addiction server (part of StandInServer). It answers from the accounts it
 * keeps: a player's identity for the game (verified with the identity their account holds), their
 * age range, and their play time from heartbeats. Adults may always play; players under
 * ADULT_AGE may play for minorSecondsPerDay; games allow players from minAge up.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

final class ComplianceRoutes {
    static final int ADULT_AGE = 18;
    private static final int HEARTBEAT_SECONDS = 120;

    static void register(StandInServer server) {
        server.route("GET", "/anti-addiction/v1/config", true, request ->
                new JSONObject().put("manual_verify", server.manualVerify));
        server.route("GET", "/anti-addiction/v1/identity", true, request -> identity(byUnionId(server, request)));
        server.route("POST", "/anti-addiction/v1/identity", true, request -> {
            StandInServer.Account account = byUnionId(server, request);
            account.identity = "verified";
            account.complianceToken = UUID.randomUUID().toString();
            return identity(account);
        });
        server.route("GET", "/anti-addiction/v1/user-config", true, request -> {
            StandInServer.Account account = byToken(server, request);
            return new JSONObject()
                    .put("real_name_state", new JSONObject().put("age_limit", account.ageLimit)
                            .put("is_adult", account.ageLimit >= ADULT_AGE))
                    .put("anti_addiction", new JSONObject().put("policy_heartbeat_interval", HEARTBEAT_SECONDS))
                    .put("age_check_result", new JSONObject().put("allow", account.ageLimit >= server.minAge));
        });
        server.route("POST", "/anti-addiction/v1/check-play", true, request -> play(server, byToken(server, request)));
        server.route("POST", "/anti-addiction/v1/heartbeat", true, request -> {
            StandInServer.Account account = byToken(server, request);
            account.playedSeconds += request.body.getInt("seconds");
            return play(server, account);
        });
    }

    private static JSONObject identity(StandInServer.Account account) throws JSONException {
        JSONObject state = new JSONObject().put("status", account.identity);
        return "verified".equals(account.identity)
                ? state.put("age_limit", account.ageLimit).put("access_token", account.complianceToken) : state;
    }

    private static JSONObject play(StandInServer server, StandInServer.Account account) throws JSONException {
        int remain = account.ageLimit >= ADULT_AGE ? -1 : Math.max(0, server.minorSecondsPerDay - account.playedSeconds);
        return new JSONObject().put("can_play", remain != 0).put("remain_time", remain);
    }

    private static StandInServer.Account byUnionId(StandInServer server, StandInServer.Request request) throws JSONException {
        String unionId = request.method.equals("GET") ? request.query.get("user_id") : request.body.optString("user_id");
        return server.accountWhere(a -> a.unionId.equals(unionId), "user_id");
    }

    private static StandInServer.Account byToken(StandInServer server, StandInServer.Request request) throws JSONException {
        String token = String.valueOf(request.header("Authorization")).replace("Bearer ", "");
        try {
            return server.accountWhere(a -> token.equals(a.complianceToken), "token");
        } catch (StandInServer.Failure e) {
            throw new StandInServer.Failure(401, "invalid_token", "unknown anti-addiction token");
        }
    }
}
