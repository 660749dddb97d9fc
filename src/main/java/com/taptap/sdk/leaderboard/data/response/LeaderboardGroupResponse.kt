/*
 * Holds a decoded response that lists leaderboards sorted into named groups.
 */
package com.taptap.sdk.leaderboard.data.response

import com.taptap.sdk.leaderboard.data.response.common.Leaderboard
import kotlinx.serialization.Serializable

@Serializable
internal data class LeaderboardGroupResponse(
    val groups: List<Group> = emptyList(),
) {
    /**
     * A group whose keys are missing decodes to an empty leaderboard list and an empty name.
     */
    @Serializable
    data class Group(
        val leaderboards: List<Leaderboard> = emptyList(),
        val name: String = ""
    )
}
