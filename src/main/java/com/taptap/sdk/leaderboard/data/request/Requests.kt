/*
 * The collection's value goes into the collection query, and SubmitScoresRequest is the JSON body
 * for submitting scores.
 */
package com.taptap.sdk.leaderboard.data.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whose scores a board lists: [PUBLIC], every player's. */
enum class LeaderboardCollection(val value: String) {
    PUBLIC("public"),
}

@Serializable
data class SubmitScoresRequest(val scores: List<ScoreItem>) {
    /**
     * Serialized as leaderboard_id and score.
     */
    @Serializable
    data class ScoreItem(@SerialName("leaderboard_id") val leaderboardId: String, val score: Long)
}
