/*
 * Exercises the leaderboard calls: score submission, the player's own entry, the top list, the two
 * board screens and error reporting. Answers reach the game as onTapRankCallback calls carrying a
 * method name, a code, a message and a JSON payload. jsCount() marks the evaluated-script list
 * before a step and jsSince() returns only what came after, so output from setup is ignored.
 * twoPlayers() builds a shared fixture: both boards on host.server(), with scores from two players
 * who sign in one after the other.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GameHost;
import com.taptap.sdk.leaderboard.androidx.delegate.LeaderboardDelegateActivity;
import com.taptap.sdk.login.api.LoginService;
import com.taptap.sdk.servicemanager.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RankTest {
    private static final String JS = "window.sdk_ctr.onTapRankCallback(%s);";

    /** Two players on both boards: Ann 100 and 2 times, then Bob 300 and 4 times; Bob is signed in. */
    private static GameHost twoPlayers() throws Exception {
        GameHost host = GameHost.launch();
        // Boards exist only once created on the server with their ids and display names; the error
        // test skips this step.
        host.server().leaderboard(RankActivity.ALL_RANK_ID, "Overall");
        host.server().leaderboard(RankActivity.STUDY_RANK_ID, "Study");
        AppActivity.startSdk();
        host.settle();
        signIn(host, "Ann");
        AppActivity.setRankScore(100, 2);
        host.settle();
        ((LoginService) ServiceManager.getService(LoginService.class)).logout();
        signIn(host, "Bob");
        AppActivity.setRankScore(300, 4);
        host.settle();
        return host;
    }

    @Test
    public void aSubmittedScoreComesBackWithItsRank() throws Exception {
        GameHost host = twoPlayers();
        int from = jsCount();
        // The player's own entry is Bob's, the signed-in player, at rank 1 with 300.
        AppActivity.getUserRandkScore(0);
        host.settle();
        // The list comes back ordered by score, highest first, so Bob's 300 ranks above Ann's 100.
        AppActivity.getRankScore(5);
        host.settle();
        assertEquals(List.of(
                String.format(JS, "'OnUserScore', 200, '', '{\"rank\":1,\"score\":300,\"name\":\"Bob\"}'"),
                String.format(JS, "'OnRankScore', 200, '', '[{\"rank\":1,\"score\":300,\"name\":\"Bob\"},{\"rank\":2,\"score\":100,\"name\":\"Ann\"}]'")),
                jsSince(from));
    }

    @Test
    public void openAllRankListsTheScoresInRankOrder() throws Exception {
        GameHost host = twoPlayers();
        AppActivity.openAllRank(0);
        host.settle();
        assertTrue(host.top() instanceof LeaderboardDelegateActivity);
        List<String> texts = host.topTexts();
        // Bob's line must exist and must come before Ann's on the screen.
        assertTrue(texts.indexOf("1. Bob 300") >= 0 && texts.indexOf("1. Bob 300") < texts.indexOf("2. Ann 100"));
        assertTrue(texts.contains("Overall"));
    }

    @Test
    public void aBoardWithoutScoresShowsTheEmptyTips() throws Exception {
        GameHost host = GameHost.launch();
        // Only the study board exists and no score has been submitted to it.
        host.server().leaderboard(RankActivity.STUDY_RANK_ID, "Study");
        AppActivity.startSdk();
        host.settle();
        signIn(host, "Ann");
        AppActivity.openStudyRank(0);
        host.settle();
        assertTrue(host.top() instanceof LeaderboardDelegateActivity);
        assertTrue(host.topTexts().containsAll(List.of("No scores yet", "Scores show here once players submit them.")));
    }

    @Test
    public void serverErrorsReachTheGameAsLeaderboardErrors() throws Exception {
        GameHost host = GameHost.launch();
        AppActivity.startSdk();
        host.settle();
        int from = jsCount();
        // This call is made before any player has signed in, which produces the UNKNOWN answer
        // checked below.
        AppActivity.getUserRandkScore(0);
        host.settle();
        signIn(host, "Ann");
        AppActivity.setRankScore(100, 2);
        host.settle();
        AppActivity.openAllRank(0);
        host.settle();
        List<String> js = jsSince(from);
        // Not signed in: an error word BizErrorConverter does not know gives UNKNOWN (-1).
        assertTrue(js.contains(String.format(JS, "'OnUserScore', -1, 'unknown or missing player token', ''")));
        // No such board: a business code error, mapped through ErrorCode (LEADERBOARD_NOT_FOUND).
        assertTrue(js.contains(String.format(JS, "'OnSubmit', 404, 'no leaderboard YOUR_ALL_RANK_ID', ''")));
        // The screen has no caller to answer: its error goes to the leaderboard callback RankActivity registered.
        assertTrue(js.contains(String.format(JS, "'OnLeaderboard', 404, 'no leaderboard YOUR_ALL_RANK_ID', ''")));
        // The leaderboard screen also shows the error title and the server message.
        assertTrue(host.topTexts().containsAll(List.of("The leaderboard could not be loaded", "no leaderboard YOUR_ALL_RANK_ID")));
    }

    /**
     * Adds a player aged 18 to the server, then signs in and completes real-name verification.
     */
    private static void signIn(GameHost host, String name) throws Exception {
        host.server().player(name, 18);
        AppActivity.loginTapSdk();
        host.settle();
        host.click("Allow");
        host.click("Quick verify");
    }

    private static int jsCount() {
        return CocosJavascriptJavaBridge.evaluated().size();
    }

    /**
     * Returns a view of the list from the given index, so the result reflects scripts evaluated up
     * to the moment of reading.
     */
    private static List<String> jsSince(int from) {
        List<String> js = CocosJavascriptJavaBridge.evaluated();
        return js.subList(from, js.size());
    }
}
