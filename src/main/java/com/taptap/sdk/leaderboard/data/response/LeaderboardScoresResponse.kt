/*
 * Holds one decoded page of scores for a leaderboard, along with a next-page string.
 */
package com.taptap.sdk.leaderboard.data.response

import com.taptap.sdk.leaderboard.data.response.common.Leaderboard
import com.taptap.sdk.leaderboard.data.response.common.Score
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardScoresResponse(
    val leaderboard: Leaderboard? = null,
    val scores: List<Score>,
    @SerialName("next_page")
    val nextPage: String,
)
