/*
 * Deserialized friendship flags and user id; a missing field falls back to false or an empty
 * string.
 */
package com.taptap.sdk.profile.androidx.internal.network.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendshipResponse(
    @SerialName("followed_by")
    val followedBy: Boolean = false,
    val following: Boolean = false,
    @SerialName("sdk_user_id")
    val sdkUserId: String = "",
)
