package com.cocos.game;

/** The game's leaderboard glue, one instance for the whole game. */
public class RankActivity {
    private static final RankActivity INSTANCE = new RankActivity();

    public static RankActivity getRankActivity() {
        return INSTANCE;
    }

    public void initRank(AppActivity activity) {
    }

    public void getRankScore(float val) {
    }

    public void setRankScore(float score, float times) {
    }

    public void openStudyRank(float score) {
    }

    public void getUserRandkScore(float score) {
    }

    public void openAllRank(AppActivity activity, float score) {
    }

    public void desCallBack() {
    }
}
