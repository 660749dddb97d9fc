package com.taptap.sdk.leaderboard.data.response.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(val id: String = "", val name: String = "")

/** One player's kept score on a board, with its rank (1 = best). */
@Serializable
data class Score(
    val rank: Int,
    val score: Long,
    val name: String = "",
    @SerialName("open_id") val openId: String = "",
    @SerialName("union_id") val unionId: String = "",
)
