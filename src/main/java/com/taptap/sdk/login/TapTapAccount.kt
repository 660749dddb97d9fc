package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in player as the sign-in server gives it; kept by the login service. */
@Serializable
class TapTapAccount(
    @SerialName("open_id") val openId: String,
    @SerialName("union_id") val unionId: String,
    val name: String,
    val avatar: String,
    @SerialName("access_token") val sdkToken: AccessToken,
) {
    val accessToken: String
        get() = sdkToken.kid
}

/** The player's token for the SDK's servers: its id and the key that signs requests with it. */
@Serializable
class AccessToken(
    val kid: String,
    @SerialName("mac_key") val macKey: String,
)
