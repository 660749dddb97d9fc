/*
 * Stand-in for the community, profile and review servers (part of StandInServer). It serves the
 * community web page (a plain page listing the players, calling the SDK's page bridges), keeps who
 * follows whom and answers profiles and the community reminder (new followers since the player last
 * asked) from that, and issues cross-app codes for the review page it serves. Requests the SDK signs
 * (TapHttp's MAC authorization) are checked against the signing player's token.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class MomentRoutes {
    private record Code(String clientId, StandInServer.Account account) {
    }

    static void register(StandInServer server) {
        Map<String, Set<String>> following = new ConcurrentHashMap<>();
        Map<String, Integer> followedCount = new ConcurrentHashMap<>();
        Map<String, Integer> followedSeen = new ConcurrentHashMap<>();
        Map<String, Code> codes = new ConcurrentHashMap<>();

        server.route("GET", "/moment/v1/page", false, request -> communityPage(server, request));
        server.route("GET", "/feed/v1/reminder-with-user", true, request -> {
            String openId = signedIn(server, request, true).openId;
            int count = followedCount.getOrDefault(openId, 0);
            Integer seen = followedSeen.put(openId, count);
            return new JSONObject().put("new_count", count - (seen == null ? 0 : seen));
        });
        server.route("GET", "/profile/v1/user", false, request -> {
            String openId = request.query.getOrDefault("open_id", "");
            String unionId = request.query.getOrDefault("union_id", "");
            StandInServer.Account user = server.accountWhere(a -> a.openId.equals(openId) || a.unionId.equals(unionId), "open_id or union_id");
            StandInServer.Account viewer = signedIn(server, request, false);
            JSONObject friendship = new JSONObject();
            if (viewer != null) {
                friendship.put("following", follows(following, viewer, user)).put("followed_by", follows(following, user, viewer));
            }
            return new JSONObject().put("friendship", friendship)
                    .put("spent_tips", "Played " + user.playedSeconds / 60 + " min")
                    .put("user", new JSONObject().put("name", user.name).put("sdk_user_id", user.openId)
                            .put("avatar", "https://avatar.example/" + user.openId + ".png"));
        });
        for (boolean follow : new boolean[] {true, false}) {
            server.route("POST", follow ? "/friendship/v1/follow" : "/friendship/v1/unfollow", false, request -> {
                StandInServer.Account viewer = signedIn(server, request, true);
                String target = request.body.getString("sdk_user_id");
                StandInServer.Account user = server.accountWhere(a -> a.openId.equals(target), "sdk_user_id");
                Set<String> theirs = following.computeIfAbsent(viewer.openId, k -> ConcurrentHashMap.newKeySet());
                if (!follow) {
                    theirs.remove(target);
                } else if (theirs.add(target)) {
                    followedCount.merge(target, 1, Integer::sum);
                }
                return new JSONObject().put("following", follow).put("followed_by", follows(following, user, viewer))
                        .put("sdk_user_id", target);
            });
        }
        server.route("POST", "/review/v1/cross-app-code", true, request -> {
            String code = UUID.randomUUID().toString();
            codes.put(code, new Code(request.body.getString("client_id"), signedIn(server, request, false)));
            return new JSONObject().put("code", code);
        });
        server.route("GET", "/review/v1/page", false, request -> {
            Code code = codes.get(request.query.getOrDefault("code", ""));
            if (code == null || !code.clientId.equals(request.query.get("client_id"))) {
                throw new StandInServer.Failure(404, "not_found", "no review page for this code");
            }
            return "<!doctype html><html><body><h1>Review game " + escape(code.clientId) + "</h1><p>Reviewing as "
                    + (code.account == null ? "a guest" : escape(code.account.name)) + "</p>"
                    + "<textarea></textarea><button>Send</button></body></html>";
        });
    }

    private static boolean follows(Map<String, Set<String>> following, StandInServer.Account who, StandInServer.Account whom) {
        return following.getOrDefault(who.openId, Set.of()).contains(whom.openId);
    }

    /**
     * The player whose token signed the request (Authorization: MAC id, ts, nonce, mac over ts,
     * nonce, method, path with query, host, port and an empty line); null for an unsigned request
     * unless [required]. A bad signature or token is a 401 invalid_token.
     */
    static StandInServer.Account signedIn(StandInServer server, StandInServer.Request request, boolean required) throws Exception {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("MAC ")) {
            if (required) {
                throw new StandInServer.Failure(401, "invalid_token", "sign in first");
            }
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : header.substring(4).split(",")) {
            String[] kv = field.split("=", 2);
            fields.put(kv[0].trim(), kv.length > 1 ? kv[1].replace("\"", "") : "");
        }
        StandInServer.Account account = server.accounts.stream().filter(a -> a.kid.equals(fields.get("id"))).findFirst()
                .orElseThrow(() -> new StandInServer.Failure(401, "invalid_token", "unknown token"));
        String[] host = String.valueOf(request.header("Host")).split(":");
        String text = String.join("\n", fields.get("ts"), fields.get("nonce"), request.method, request.target, host[0],
                host.length > 1 ? host[1] : "80", "", "");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(account.macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        if (!Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).equals(fields.get("mac"))) {
            throw new StandInServer.Failure(401, "invalid_token", "bad request signature");
        }
        return account;
    }

    /** The community page: the players (each opening their profile), the reminder, and Close. */
    private static String communityPage(StandInServer server, StandInServer.Request request) {
        StringBuilder players = new StringBuilder();
        for (StandInServer.Account account : server.accounts) {
            players.append("<li><a href=\"#\" onclick=\"profile('").append(account.openId).append("')\">")
                    .append(escape(account.name)).append("</a></li>");
        }
        return "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h1>Community of " + escape(request.query.getOrDefault("client_id", "")) + "</h1>"
                + "<p id=\"notice\"></p><button id=\"login\" hidden onclick=\"call('loginByTap', {}, function () { location.reload(); })\">Sign in</button>"
                + "<ul>" + players + "</ul><button onclick=\"notice('nativeClose', {status: true})\">Close</button><script>\n"
                + "var calls = {}, next = 0;\n"
                + "function call(name, data, done) { var id = 'c' + next++; calls[id] = done;"
                + " WebViewJavascriptBridge.callHandler(name, JSON.stringify(data), id); }\n"
                + "window.onBridgeResult = function (id, result) { var done = calls[id]; delete calls[id]; if (done) done(JSON.parse(result)); };\n"
                + "function notice(name, data) { return NativeBridge.notice(JSON.stringify({handlerName: name, data: data})); }\n"
                + "function profile(openId) { notice('openUserProfile', {open_id: openId}); }\n"
                + "call('updateViewSize', {orientation: '" + ("1".equals(request.query.get("show_type")) ? "landscape" : "portrait") + "'});\n"
                + "call('getAccessToken', {}, function (r) { document.getElementById('login').hidden = !r.err; });\n"
                + "call('getNotice', {}, function (r) { if (!r.err) document.getElementById('notice').textContent = r.new_count + ' new followers'; });\n"
                + "</script></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
