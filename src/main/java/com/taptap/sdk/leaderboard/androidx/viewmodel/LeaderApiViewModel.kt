/*
 * Turns the repository's suspend calls into callback methods. Each load method and submitScores
 * hands its repository call to answer, which runs it in viewModelScope and sends the Result to the
 * callback. On failure, answer first converts the error with BizErrorConverter. showProfile starts
 * the profile screen by class name from the kit's context. submit sends an error to all callbacks
 * registered with TapTapLeaderboard. When the view model is cleared, viewModelScope cancels any
 * request still running, and that request's callback is not answered.
 */
package com.taptap.sdk.leaderboard.androidx.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.leaderboard.BizErrorConverter
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.repository.LeaderboardRepository
import kotlinx.coroutines.launch

/** The leaderboard's public calls: each answers its callback on the main thread. */
internal class LeaderApiViewModel(baseUrl: String, private val repository: LeaderboardRepository) : ViewModel() {
    /**
     * baseUrl is only a constructor parameter and is used only for this log line.
     */
    init {
        TapLogger.logi(TAG, "leaderboard server $baseUrl")
    }

    /**
     * Passes collection.value, so the repository and the server get the string and not the enum.
     */
    fun loadCurrentPlayerLeaderboardScore(
        leaderboardId: String, collection: LeaderboardCollection, sdkUserId: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>,
    ) = answer(callback) { repository.loadCurrentPlayerScore(leaderboardId, collection.value, sdkUserId) }

    /**
     * Either id may be null; LeaderboardApi then leaves it out of the query.
     */
    fun loadLeaderboardScores(
        leaderboardId: String, collection: LeaderboardCollection, openId: String?, sdkUserId: String?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) = answer(callback) { repository.loadScores(leaderboardId, collection.value, openId, sdkUserId) }

    /**
     * limit is sent as a string; a null limit is left out of the query, so the server picks the
     * count.
     */
    fun loadPlayerCenteredScores(
        leaderboardId: String, collection: LeaderboardCollection, sdkUserId: String?, limit: Int?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) = answer(callback) { repository.loadPlayerCenteredScores(leaderboardId, collection.value, sdkUserId, limit) }

    fun submitScores(
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>,
    ) = answer(callback) { repository.submitScores(scores) }

    /** Opens the profile screen (the profile module's) of the player with these ids. */
    fun showProfile(openId: String, unionId: String) {
        // The activity is named by a string, so this builds without the profile module; if that
        // activity is absent, startActivity throws ActivityNotFoundException.
        TapTapKit.context.startActivity(Intent().setClassName(TapTapKit.context, PROFILE_ACTIVITY)
            .putExtra("open_id", openId).putExtra("union_id", unionId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Uses the numeric value of the ErrorCode; with no callbacks registered, nothing happens.
     */
    fun submit(leaderboardError: LeaderboardError) = TapTapLeaderboard.getRegisteredLeaderboardCallbacks()
        .forEach { it.onLeaderboardResult(leaderboardError.code.code, leaderboardError.message) }

    private fun <T> answer(callback: ITapTapLeaderboardResponseCallback<T>, request: suspend () -> Result<T>) {
        viewModelScope.launch {
            // The request returns a Result rather than throwing, so exactly one of onSuccess and
            // onFailure reaches the callback.
            request().onSuccess(callback::onSuccess).onFailure {
                // Any throwable becomes a LeaderboardError, so callers always get an ErrorCode's
                // number and a message.
                val error = BizErrorConverter.convert(it)
                callback.onFailure(error.code.code, error.message)
            }
        }
    }

    private companion object {
        const val TAG = "TapLeaderboard"
        const val PROFILE_ACTIVITY = "com.taptap.sdk.profile.internal.ui.UserProfileActivity"
    }
}
