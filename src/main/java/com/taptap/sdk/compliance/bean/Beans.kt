package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The game's compliance settings on the server. */
@Serializable
class RealNameConfig(
    @SerialName("manual_verify") val manualVerify: Boolean = false,
) {
    override fun toString() = "RealNameConfig(manualVerify=$manualVerify)"
}

/** A player's identity for the game: unverified, reviewing or verified (then with its token). */
@Serializable
class IdentityVerifyState(
    val status: String = UNVERIFIED,
    @SerialName("age_limit") var ageLimit: Int = -1,
    @SerialName("access_token") val accessToken: String? = null,
) {
    companion object {
        const val UNVERIFIED = "unverified"
        const val REVIEWING = "reviewing"
        const val VERIFIED = "verified"
    }
}

/** The server's anti-addiction settings for a verified player. */
@Serializable
class UserAntiConfig(
    @SerialName("real_name_state") val realNameState: RealNameState? = null,
    @SerialName("anti_addiction") val antiAddiction: AntiAddiction? = null,
    @SerialName("age_check_result") val ageCheckResult: AgeCheckResult? = null,
) {
    @Serializable
    class RealNameState(
        @SerialName("age_limit") val ageLimit: Int? = null,
        @SerialName("is_adult") val isAdult: Boolean? = null,
    )

    @Serializable
    class AntiAddiction(@SerialName("policy_heartbeat_interval") val policyHeartbeatInterval: Int? = null)

    @Serializable
    class AgeCheckResult(val allow: Boolean)
}

/** Whether the player may play now (the answer to check-play and to each heartbeat). */
@Serializable
class CheckPlayResult(
    @SerialName("can_play") val canPlay: Boolean,
    @SerialName("remain_time") val remainTime: Int = -1,
)
