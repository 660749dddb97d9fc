/*
 * Sends profile lookups and follow or unfollow calls to the injected UserProfileApi and returns
 * its responses unchanged. Each suspend method builds one request, makes one API call and keeps no
 * state between calls.
 */
package com.taptap.sdk.profile.internal.repo

import com.taptap.sdk.profile.androidx.internal.network.request.FollowRequest
import com.taptap.sdk.profile.androidx.internal.network.request.UnfollowRequest
import com.taptap.sdk.profile.androidx.internal.network.response.FriendshipResponse
import com.taptap.sdk.profile.internal.network.api.UserProfileApi
import com.taptap.sdk.profile.internal.network.response.UserProfileResponse

internal class UserProfileRepository(private val apiService: UserProfileApi) {

    suspend fun getUserProfile(openId: String, unionId: String): UserProfileResponse {
        // Empty ids are left out of the query map, so passing only an open id sends just open_id.
        // If both ids are empty, the map is sent empty.
        val params = hashMapOf<String, String>()
        if (openId.isNotEmpty()) {
            val openInfo = "open_id" to openId
            params[openInfo.first] = openInfo.second
        }
        if (unionId.isNotEmpty()) {
            val unionInfo = "union_id" to unionId
            params[unionInfo.first] = unionInfo.second
        }
        return apiService.getUserProfile(params)
    }

    suspend fun follow(userId: String): FriendshipResponse {
        val followRequest = FollowRequest(userId)
        return apiService.follow(followRequest)
    }

    suspend fun unfollow(userId: String): FriendshipResponse {
        val unFollowRequest = UnfollowRequest(userId)
        return apiService.unfollow(unFollowRequest)
    }
}
