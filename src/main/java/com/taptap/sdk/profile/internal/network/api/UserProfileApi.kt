/*
 * Retrofit interface for loading a player's profile and following or unfollowing them. create
 * builds the HTTP client with authorization enabled and decodes responses with the SDK's shared
 * JSON settings.
 */
package com.taptap.sdk.profile.internal.network.api

import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.androidx.internal.network.request.FollowRequest
import com.taptap.sdk.profile.androidx.internal.network.request.UnfollowRequest
import com.taptap.sdk.profile.androidx.internal.network.response.FriendshipResponse
import com.taptap.sdk.profile.internal.network.response.UserProfileResponse
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/** The profile server, asked as the signed-in player (requests signed as TapHttp signs them). */
internal interface UserProfileApi {
    /**
     * The leading slash resolves the path from the host's root, whatever path the base URL has.
     */
    @GET("/profile/v1/user")
    suspend fun getUserProfile(@QueryMap params: Map<String, String>): UserProfileResponse

    @POST("/friendship/v1/follow")
    suspend fun follow(@Body request: FollowRequest): FriendshipResponse

    /**
     * Sends the same body shape as follow, since UnfollowRequest is FollowRequest.
     */
    @POST("/friendship/v1/unfollow")
    suspend fun unfollow(@Body request: UnfollowRequest): FriendshipResponse

    companion object {
        fun create(): UserProfileApi {
            // Each call to create builds a new client and a new Retrofit instance.
            val http = TapHttp.newBuilder("TapProfile", "4.9.4").enableAuthorization().domain("tapsdk.tapapis.cn").build()
            // The base URL is the client's address for "/", so requests go to the host given to
            // the builder.
            return Retrofit.Builder().baseUrl(http.url("/")).client(http.client)
                .addConverterFactory(TapJson.json.asConverterFactory("application/json".toMediaType()))
                .build().create(UserProfileApi::class.java)
        }
    }
}
