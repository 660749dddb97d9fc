package com.taptap.sdk.leaderboard.androidx.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taptap.sdk.leaderboard.BizErrorConverter
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.repository.LeaderboardRepository
import com.taptap.sdk.leaderboard.ui.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The leaderboard screen's board: the scores of the pages loaded so far, in rank order. */
internal class LeaderboardViewModel(private val repository: LeaderboardRepository) : ViewModel() {
    val state = MutableStateFlow<UiState<LeaderboardScoresResponse>>(UiState.Loading)

    /**
     * Loads the first page, or with [nextPage] the page after those shown. An error replaces the
     * list and goes to the registered leaderboard callbacks too.
     */
    fun load(leaderboardId: String, collection: String, nextPage: String? = null) {
        val shown = (state.value as? UiState.Success)?.data?.scores.orEmpty().takeIf { nextPage != null }.orEmpty()
        viewModelScope.launch {
            repository.loadScores(leaderboardId, collection, null, null, nextPage).onSuccess {
                state.value = UiState.Success(it.copy(scores = shown + it.scores))
            }.onFailure {
                val error = BizErrorConverter.convert(it)
                TapTapLeaderboard.getRegisteredLeaderboardCallbacks().forEach { callback ->
                    callback.onLeaderboardResult(error.code.code, error.message)
                }
                state.value = UiState.Error(error.message)
            }
        }
    }
}
