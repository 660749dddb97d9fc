package com.taptap.sdk.kit.internal.callback

/** Told how a leaderboard shown for another module went: code 0 and the text shown, or an error. */
fun interface LeaderboardCallback {
    fun onLeaderboardResult(code: Int, message: String)
}
