/*
 * Declares the operations that TapTapLeaderboard delegates to: callback registration, the three
 * score loads, score submission, the share callback, opening the board or a profile, and error
 * broadcast. All of them except the two getters and submit take a sessionId first. Loads and
 * submissions answer through ITapTapLeaderboardResponseCallback. The screen-opening calls take the
 * argument classes from data.model.
 */
package com.taptap.sdk.leaderboard.core

import android.app.Activity
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.model.UserProfileDialogArguments
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse

/** The leaderboard's operations behind TapTapLeaderboard; sessionId names the public call. */
internal interface LeaderboardInterface {
    /**
     * The registered callbacks are what getRegisteredLeaderboardCallbacks returns, and
     * LeaderboardViewModel and LeaderApiViewModel.submit notify those of errors.
     */
    fun registerLeaderboardCallback(sessionId: String, leaderBoardCallback: TapTapLeaderboardCallback?)

    fun unregisterLeaderboardCallback(sessionId: String, leaderBoardCallback: TapTapLeaderboardCallback?)

    /**
     * The callers in the view models read this at the moment an error occurs, so a callback
     * registered later still hears of later errors.
     */
    fun getRegisteredLeaderboardCallbacks(): List<TapTapLeaderboardCallback>

    /** [sdkUserId]: the player whose score is wanted, null for the signed-in one. */
    fun loadCurrentPlayerLeaderboardScore(
        sessionId: String, leaderboardId: String, leaderboardCollection: LeaderboardCollection, sdkUserId: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>,
    )

    /**
     * openId and sdkUserId may both be null; each null value is dropped from the request query.
     */
    fun loadLeaderboardScores(
        sessionId: String, leaderboardId: String, leaderboardCollection: LeaderboardCollection, openId: String?,
        sdkUserId: String?, callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    )

    /**
     * A null limit lets the server choose how many scores around the player come back.
     */
    fun loadPlayerCenteredScores(
        sessionId: String, leaderboardId: String, leaderboardCollection: LeaderboardCollection, sdkUserId: String?,
        limit: Int?, callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    )

    fun setShareCallback(sessionId: String, leaderBoardShareCallback: ITapTapLeaderboardShareCallback?)

    fun getShareCallback(): ITapTapLeaderboardShareCallback?

    fun openLeaderboard(sessionId: String, activity: Activity, arguments: LeaderboardDialogArguments)

    fun showTapUserProfile(sessionId: String, activity: Activity, arguments: UserProfileDialogArguments)

    /**
     * One call may name several boards, since each ScoreItem carries its own leaderboardId, and
     * all of them go in one request body.
     */
    fun submitScores(
        sessionId: String, scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>,
    )

    /** Tells the registered leaderboard callbacks of [leaderboardError]. */
    fun submit(leaderboardError: LeaderboardError)
}
