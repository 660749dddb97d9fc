package com.cocos.game;

import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback;
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest.ScoreItem;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.leaderboard.data.response.common.Score;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The game's leaderboard glue over TapTapLeaderboard, one instance for the whole game. The game
 * has two boards: the overall one, ranked by score, and the study one, ranked by the times the
 * player studied. Results go to JS as window.sdk_ctr.onTapRankCallback(type, code, message, data):
 * code 200 with data as JSON, or the leaderboard error's code and message.
 */
public class RankActivity {
    private static final String TAG = "RankActivity";
    // The leaderboard ids, set up in the developer centre beside the client id.
    static final String ALL_RANK_ID = "YOUR_ALL_RANK_ID";
    static final String STUDY_RANK_ID = "YOUR_STUDY_RANK_ID";
    private static final String PUBLIC = LeaderboardCollection.PUBLIC.getValue();
    private static final RankActivity INSTANCE = new RankActivity();
    private AppActivity activity;
    private TapTapLeaderboardCallback callback;

    public static RankActivity getRankActivity() {
        return INSTANCE;
    }

    /** Keeps the game's activity and listens to the leaderboard screen's errors ('OnLeaderboard'). */
    public void initRank(AppActivity activity) {
        this.activity = activity;
        if (callback == null) {
            callback = (code, message) -> sendToJS("OnLeaderboard", code, message, "");
            TapTapLeaderboard.registerLeaderboardCallback(callback);
        }
    }

    /** The players around this one on the overall board, `val` of them at most (0: the server's number). */
    public void getRankScore(float val) {
        TapTapLeaderboard.loadPlayerCenteredScores(ALL_RANK_ID, LeaderboardCollection.PUBLIC, null,
                val >= 1 ? (int) val : null, answer("OnRankScore", page -> scores(page.getScores()).toString()));
    }

    /** Submits score to the overall board and times to the study board; each keeps the player's best. */
    public void setRankScore(float score, float times) {
        List<ScoreItem> items = Arrays.asList(new ScoreItem(ALL_RANK_ID, Math.round(score)), new ScoreItem(STUDY_RANK_ID, Math.round(times)));
        TapTapLeaderboard.submitScores(items, answer("OnSubmit", response -> {
            JSONArray kept = new JSONArray();
            for (SubmitScoresResponse.Item item : response.getItems()) {
                kept.put(json(item.getScore()));
            }
            return kept.toString();
        }));
    }

    /** Opens the study board's screen; the float is not read (the screen shows the kept scores). */
    public void openStudyRank(float score) {
        if (activity != null) {
            TapTapLeaderboard.openLeaderboard(activity, STUDY_RANK_ID, PUBLIC);
        }
    }

    /** The player's own score and rank on the overall board (data '' when they have none); the float is not read. */
    public void getUserRandkScore(float score) {
        TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(ALL_RANK_ID, LeaderboardCollection.PUBLIC, null,
                answer("OnUserScore", response -> response.getScore() == null ? "" : json(response.getScore()).toString()));
    }

    /** Opens the overall board's screen; the float is not read. */
    public void openAllRank(AppActivity activity, float score) {
        TapTapLeaderboard.openLeaderboard(activity, ALL_RANK_ID, PUBLIC);
    }

    /** Stops listening and lets the activity go; safe before initRank. */
    public void desCallBack() {
        if (callback != null) {
            TapTapLeaderboard.unregisterLeaderboardCallback(callback);
            callback = null;
        }
        activity = null;
    }

    private static <T> ITapTapLeaderboardResponseCallback<T> answer(String type, Function<T, String> data) {
        return new ITapTapLeaderboardResponseCallback<T>() {
            @Override
            public void onSuccess(T result) {
                sendToJS(type, 200, "", data.apply(result));
            }

            @Override
            public void onFailure(int code, String message) {
                Log.d(TAG, type + " failed: " + code + " " + message);
                sendToJS(type, code, message, "");
            }
        };
    }

    private static JSONArray scores(List<Score> scores) {
        JSONArray array = new JSONArray();
        for (Score score : scores) {
            array.put(json(score));
        }
        return array;
    }

    private static JSONObject json(Score score) {
        try {
            return new JSONObject().put("rank", score.getRank()).put("score", score.getScore()).put("name", score.getName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendToJS(String type, int code, String message, String data) {
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(String.format(Locale.ROOT,
                "window.sdk_ctr.onTapRankCallback('%s', %d, '%s', '%s');", type, code, AppActivity.escapeJs(message), AppActivity.escapeJs(data))));
    }
}
