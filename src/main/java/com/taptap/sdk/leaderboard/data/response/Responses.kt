package com.taptap.sdk.leaderboard.data.response

import com.taptap.sdk.leaderboard.data.response.common.Leaderboard
import com.taptap.sdk.leaderboard.data.response.common.Score
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The player's score on each board a submission named, as the board now keeps it. */
@Serializable
data class SubmitScoresResponse(val items: List<Item> = emptyList()) {
    @Serializable
    data class Item(@SerialName("leaderboard_id") val leaderboardId: String, val score: Score)
}

/** The player's score on a board; null when they have none there. */
@Serializable
data class UserScoreResponse(val leaderboard: Leaderboard? = null, val score: Score? = null)
