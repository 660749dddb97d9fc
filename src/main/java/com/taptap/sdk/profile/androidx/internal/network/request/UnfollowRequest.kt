package com.taptap.sdk.profile.androidx.internal.network.request

/** Unfollowing names the player as following does. */
typealias UnfollowRequest = FollowRequest
