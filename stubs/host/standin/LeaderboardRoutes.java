/*
 * Stand-in for the leaderboard server (part of StandInServer). It keeps, for each board the game's
 * maker set up (StandInServer.leaderboard), each player's best submitted score, and answers ranks
 * and pages computed from them: higher scores rank first, equal ones by who got there first. The
 * player is the account whose token id the request's `Authorization: MAC id="..."` names.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LeaderboardRoutes {
    private static final int PAGE_SIZE = 20;
    private static final int AROUND = 5;
    private static final Pattern TOKEN_ID = Pattern.compile("id=\"([^\"]+)\"");

    private record Entry(StandInServer.Account account, long score, long order) {
    }

    static void register(StandInServer server) {
        Map<String, Map<String, Entry>> boards = new ConcurrentHashMap<>();
        server.route("POST", "/leaderboard/v1/scores", true, request -> {
            StandInServer.Account account = player(server, request);
            JSONArray items = new JSONArray();
            JSONArray scores = request.body.getJSONArray("scores");
            for (int i = 0; i < scores.length(); i++) {
                String id = scores.getJSONObject(i).getString("leaderboard_id");
                Map<String, Entry> board = board(server, boards, id);
                long score = scores.getJSONObject(i).getLong("score");
                synchronized (board) {
                    Entry old = board.get(account.openId);
                    if (old == null || score > old.score) {
                        board.put(account.openId, new Entry(account, score, System.nanoTime()));
                    }
                }
                items.put(new JSONObject().put("leaderboard_id", id).put("score", json(ranked(board), account)));
            }
            return new JSONObject().put("items", items);
        });
        server.route("GET", "/leaderboard/v1/user-score", true, request -> {
            StandInServer.Account account = player(server, request);
            String id = request.query.get("leaderboard_id");
            return new JSONObject().put("leaderboard", leaderboard(server, id)).put("score", json(ranked(board(server, boards, id)), account));
        });
        server.route("GET", "/leaderboard/v1/scores", true, request -> {
            String id = request.query.get("leaderboard_id");
            List<Entry> ranked = ranked(board(server, boards, id));
            int from = Integer.parseInt(request.query.getOrDefault("page", "0"));
            int to = Math.min(ranked.size(), from + PAGE_SIZE);
            return page(server, id, ranked, from, to, to < ranked.size() ? String.valueOf(to) : "");
        });
        server.route("GET", "/leaderboard/v1/centered-scores", true, request -> {
            String id = request.query.get("leaderboard_id");
            List<Entry> ranked = ranked(board(server, boards, id));
            int limit = Integer.parseInt(request.query.getOrDefault("limit", String.valueOf(AROUND)));
            String openId = player(server, request).openId;
            int at = Math.max(0, indexOf(ranked, openId));
            int from = Math.max(0, Math.min(at - limit / 2, ranked.size() - limit));
            return page(server, id, ranked, from, Math.min(ranked.size(), from + limit), "");
        });
    }

    private static Map<String, Entry> board(StandInServer server, Map<String, Map<String, Entry>> boards, String id) {
        if (id == null || !server.leaderboards.containsKey(id)) {
            throw new StandInServer.Failure(404, "business_code_error", "no leaderboard " + id);
        }
        return boards.computeIfAbsent(id, key -> new ConcurrentHashMap<>());
    }

    private static List<Entry> ranked(Map<String, Entry> board) {
        List<Entry> ranked = new ArrayList<>(board.values());
        ranked.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.order, b.order));
        return ranked;
    }

    private static int indexOf(List<Entry> ranked, String openId) {
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).account.openId.equals(openId)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject page(StandInServer server, String id, List<Entry> ranked, int from, int to, String next) throws JSONException {
        JSONArray scores = new JSONArray();
        for (int i = from; i < to; i++) {
            scores.put(json(ranked, ranked.get(i).account));
        }
        return new JSONObject().put("leaderboard", leaderboard(server, id)).put("scores", scores).put("next_page", next);
    }

    private static JSONObject leaderboard(StandInServer server, String id) throws JSONException {
        return new JSONObject().put("id", id).put("name", server.leaderboards.get(id));
    }

    /** The account's kept score with its rank, or null when it has none on the board. */
    private static JSONObject json(List<Entry> ranked, StandInServer.Account account) throws JSONException {
        int at = indexOf(ranked, account.openId);
        if (at < 0) {
            return null;
        }
        return new JSONObject().put("rank", at + 1).put("score", ranked.get(at).score).put("name", account.name)
                .put("open_id", account.openId).put("union_id", account.unionId);
    }

    private static StandInServer.Account player(StandInServer server, StandInServer.Request request) {
        Matcher token = TOKEN_ID.matcher(String.valueOf(request.header("Authorization")));
        String kid = token.find() ? token.group(1) : "";
        try {
            return server.accountWhere(a -> a.kid.equals(kid), "token");
        } catch (StandInServer.Failure e) {
            throw new StandInServer.Failure(401, "invalid_token", "unknown or missing player token");
        }
    }
}
