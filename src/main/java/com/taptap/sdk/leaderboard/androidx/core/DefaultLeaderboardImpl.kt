/*
 * Implements the leaderboard interface by forwarding score loading, score submission, profile
 * display and error reporting to a LeaderApiViewModel kept in a private ViewModelStore. It opens
 * the leaderboard screen through LeaderboardDelegateActivity. It also holds the registered
 * leaderboard callbacks and one share callback, which other code reads back through the getters.
 * None of the overridden methods that take a sessionId pass it on.
 */
package com.taptap.sdk.leaderboard.androidx.core

import android.app.Activity
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.leaderboard.androidx.delegate.LeaderboardDelegateActivity
import com.taptap.sdk.leaderboard.androidx.utils.softReference
import com.taptap.sdk.leaderboard.androidx.utils.viewModels
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderApiViewModel
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.core.LeaderboardInterface
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.model.UserProfileDialogArguments
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse

internal class DefaultLeaderboardImpl : LeaderboardInterface {

    /**
     * The store is created here and not tied to any activity, so the view model obtained from it
     * is kept as long as this object holds the store.
     */
    private val viewModelStore = ViewModelStore()

    private val viewModel: LeaderApiViewModel by viewModels(
        storeProducer = { viewModelStore },
    )

    /**
     * A read-only list that is replaced on each change: += and -= build a new list, so a list
     * returned earlier by getRegisteredLeaderboardCallbacks does not see later registrations or
     * removals.
     */
    private var leaderboardCallbacks: List<TapTapLeaderboardCallback> = emptyList()

    override fun getRegisteredLeaderboardCallbacks(): List<TapTapLeaderboardCallback> {
        return leaderboardCallbacks
    }

    /**
     * Only one share callback is kept, and each setShareCallback call overwrites the value stored
     * through the softReference delegate.
     */
    private var leaderboardShareCallback: ITapTapLeaderboardShareCallback? by softReference()

    override fun getShareCallback(): ITapTapLeaderboardShareCallback? {
        return leaderboardShareCallback
    }

    override fun loadCurrentPlayerLeaderboardScore(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        sdkUserId: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>
    ) {
        viewModel.loadCurrentPlayerLeaderboardScore(
            leaderboardId,
            leaderboardCollection,
            sdkUserId,
            callback,
        )
    }

    override fun loadLeaderboardScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        openId: String?,
        sdkUserId: String?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        viewModel.loadLeaderboardScores(
            leaderboardId,
            leaderboardCollection,
            openId,
            sdkUserId,
            callback,
        )
    }

    override fun loadPlayerCenteredScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        sdkUserId: String?,
        limit: Int?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        viewModel.loadPlayerCenteredScores(
            leaderboardId,
            leaderboardCollection,
            sdkUserId,
            limit,
            callback,
        )
    }

    override fun openLeaderboard(
        sessionId: String,
        activity: Activity,
        arguments: LeaderboardDialogArguments
    ) {
        // The arguments travel inside the intent built by createIntent, and the caller's activity
        // starts the delegate activity.
        val intent = LeaderboardDelegateActivity.createIntent(activity, arguments)
        activity.startActivity(intent)
    }

    override fun registerLeaderboardCallback(
        sessionId: String,
        leaderBoardCallback: TapTapLeaderboardCallback?
    ) {
        // A null callback is ignored. The same callback can be added twice, and it then appears
        // twice in the list.
        leaderBoardCallback ?: return
        leaderboardCallbacks += leaderBoardCallback
    }

    override fun setShareCallback(
        sessionId: String,
        leaderBoardShareCallback: ITapTapLeaderboardShareCallback?
    ) {
        leaderboardShareCallback = leaderBoardShareCallback
    }

    override fun showTapUserProfile(
        sessionId: String,
        activity: Activity,
        arguments: UserProfileDialogArguments
    ) {
        // Only openId and unionId reach the view model, and the passed activity is not used here.
        viewModel.showProfile(arguments.openId, arguments.unionId)
    }

    override fun submit(leaderboardError: LeaderboardError) {
        viewModel.submit(leaderboardError)
    }

    override fun submitScores(
        sessionId: String,
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>
    ) {
        viewModel.submitScores(scores, callback)
    }

    override fun unregisterLeaderboardCallback(
        sessionId: String,
        leaderBoardCallback: TapTapLeaderboardCallback?
    ) {
        leaderBoardCallback ?: run {
            return
        }
        // Removes only the first occurrence, so a callback registered twice stays in the list once
        // after one unregister. Removing one that is not registered leaves the contents unchanged.
        leaderboardCallbacks -= leaderBoardCallback
    }
}
