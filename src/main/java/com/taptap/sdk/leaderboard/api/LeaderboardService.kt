package com.taptap.sdk.leaderboard.api

import android.app.Fragment
import com.taptap.sdk.kit.internal.callback.LeaderboardCallback

/** The leaderboard as other modules show it: a board for one player, over their fragment. */
interface LeaderboardService {
    fun showLeaderboard(fragment: Fragment, leaderboardId: String, sdkUserId: String, callback: LeaderboardCallback)
}
