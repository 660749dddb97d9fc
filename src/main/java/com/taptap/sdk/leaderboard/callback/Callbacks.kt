package com.taptap.sdk.leaderboard.callback

/** The answer to one leaderboard request: its data, or the error's code and message. */
interface ITapTapLeaderboardResponseCallback<T> {
    fun onSuccess(data: T)

    fun onFailure(code: Int, message: String)
}

/** Told of what happens on the leaderboard screen, which has no caller to answer: its errors. */
fun interface TapTapLeaderboardCallback {
    fun onLeaderboardResult(code: Int, message: String)
}

/** The game's share handler, kept for the leaderboard screen; this build's screen has no share action. */
interface ITapTapLeaderboardShareCallback
