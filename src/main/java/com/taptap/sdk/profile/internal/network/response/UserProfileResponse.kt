/*
 * Holds a user profile payload decoded with kotlinx.serialization, split into achievement,
 * friendship, leaderboard and user sections. The SerialName annotations map snake_case keys to
 * camelCase properties. Absent keys with defaults decode to empty strings, zeros, false, empty
 * lists or null.
 */
package com.taptap.sdk.profile.internal.network.response

import com.taptap.sdk.common.model.Image
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * friendship, spentTips and user have no defaults, so decoding fails if any of those keys is
 * missing, while a missing achievement becomes all zeros and a missing leaderboard becomes null.
 */
@Serializable
internal data class UserProfileResponse(
    val achievement: Achievement = Achievement(),
    val friendship: Friendship,
    val leaderboard: Leaderboard? = null,
    @SerialName("spent_tips")
    val spentTips: String,
    val user: User,
) {
    @Serializable
    internal data class Achievement(
        @SerialName("achievements_total")
        val achievementsTotal: Int = 0,
        @SerialName("completed_count")
        val completedCount: Int = 0,
        @SerialName("has_platinum")
        val hasPlatinum: Boolean = false,
    )

    /**
     * Both flags default to null rather than false, which keeps an unreported relation apart from
     * a known false.
     */
    @Serializable
    internal data class Friendship(
        @SerialName("followed_by")
        val followedBy: Boolean? = null,
        val following: Boolean? = null,
    )

    @Serializable
    internal data class Leaderboard(
        @SerialName("leaderboard_id")
        val leaderboardId: String = "",
        @SerialName("leaderboard_name")
        val leaderboardName: String = "",
        val score: Score = Score(),
    ) {
        /**
         * An absent rank stays null rather than zero, while rankDisplay falls back to an empty
         * string.
         */
        @Serializable
        internal data class Score(
            val rank: Int? = null,
            @SerialName("rank_display")
            val rankDisplay: String = "",
        )
    }

    @Serializable
    internal data class User(
        val alias: String = "",
        val avatar: String = "",
        @SerialName("background_image")
        val backgroundImage: Image? = null,
        val badges: List<Image> = emptyList(),
        @SerialName("follow_source")
        val followSource: String = "",
        @SerialName("is_deactivated")
        val isDeactivated: Boolean = false,
        @SerialName("is_deleted")
        val isDeleted: Boolean = false,
        val name: String = "",
        @SerialName("sdk_user_id")
        val sdkUserId: String = "",
    )
}
