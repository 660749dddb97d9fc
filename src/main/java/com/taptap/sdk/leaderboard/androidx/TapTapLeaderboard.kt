/*
 * Static public entry point that forwards each call to one lazily created LeaderboardDelegate
 * wrapping DefaultLeaderboardImpl. Every method except the two getters first generates a fresh
 * session id through SessionUtils and passes it as the leading argument. @JvmStatic lets Java call
 * these as plain static methods, but without @JvmOverloads, Java callers must supply every
 * parameter, defaults included.
 */
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import com.taptap.sdk.leaderboard.androidx.core.DefaultLeaderboardImpl
import com.taptap.sdk.leaderboard.androidx.core.LeaderboardDelegate
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.core.LeaderboardInterface
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.model.UserProfileDialogArguments
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.utils.SessionUtils

object TapTapLeaderboard {

    /**
     * lazy is synchronized by default, so the delegate and its implementation are built once, on
     * first use from any thread.
     */
    private val sdkDelegate: LeaderboardInterface by lazy {
        return@lazy LeaderboardDelegate(DefaultLeaderboardImpl())
    }

    @JvmStatic
    fun registerLeaderboardCallback(callback: TapTapLeaderboardCallback?) {
        return sdkDelegate.registerLeaderboardCallback(
            SessionUtils.generateSessionId(),
            callback
        )
    }

    @JvmStatic
    fun unregisterLeaderboardCallback(callback: TapTapLeaderboardCallback?) {
        return sdkDelegate.unregisterLeaderboardCallback(
            SessionUtils.generateSessionId(),
            callback
        )
    }

    @JvmStatic
    fun getRegisteredLeaderboardCallbacks(): List<TapTapLeaderboardCallback> {
        return sdkDelegate.getRegisteredLeaderboardCallbacks()
    }

    @JvmStatic
    fun loadCurrentPlayerLeaderboardScore(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        sdkUserId: String? = null,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>,
    ) {

        return sdkDelegate.loadCurrentPlayerLeaderboardScore(
            SessionUtils.generateSessionId(),
            leaderboardId,
            leaderboardCollection,
            sdkUserId,
            callback
        )
    }

    @JvmStatic
    fun loadLeaderboardScores(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        sdkUserId: String? = null,
        openId: String? = null,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) {

        // openId is passed ahead of sdkUserId, the reverse of this method's own parameter order.
        return sdkDelegate.loadLeaderboardScores(
            SessionUtils.generateSessionId(),
            leaderboardId,
            leaderboardCollection,
            openId,
            sdkUserId,
            callback
        )
    }

    @JvmStatic
    fun loadPlayerCenteredScores(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        sdkUserId: String? = null,
        limit: Int? = null,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) {

        return sdkDelegate.loadPlayerCenteredScores(
            SessionUtils.generateSessionId(),
            leaderboardId,
            leaderboardCollection,
            sdkUserId,
            limit,
            callback
        )
    }

    @JvmStatic
    fun setShareCallback(callback: ITapTapLeaderboardShareCallback?) {
        return sdkDelegate.setShareCallback(SessionUtils.generateSessionId(), callback)
    }

    @JvmStatic
    fun getShareCallback(): ITapTapLeaderboardShareCallback? {
        return sdkDelegate.getShareCallback()
    }

    @JvmStatic
    fun openLeaderboard(
        activity: Activity,
        leaderboardId: String,
        collection: String
    ) {
        sdkDelegate.openLeaderboard(
            SessionUtils.generateSessionId(),
            activity,
            LeaderboardDialogArguments(
                leaderboardId = leaderboardId,
                leaderboardCollection = collection,
            ),
        )
    }

    @JvmStatic
    fun showTapUserProfile(
        activity: Activity,
        openId: String = "",
        unionId: String = ""
    ) {
        sdkDelegate.showTapUserProfile(
            SessionUtils.generateSessionId(),
            activity,
            UserProfileDialogArguments(openId, unionId),
        )
    }

    @JvmStatic
    fun submitScores(
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>,
    ) {
        return sdkDelegate.submitScores(SessionUtils.generateSessionId(), scores, callback)
    }
}
