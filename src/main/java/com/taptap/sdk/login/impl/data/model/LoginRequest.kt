package com.taptap.sdk.login.impl.data.model

import com.taptap.sdk.initializer.api.model.RegionType
import kotlinx.serialization.Serializable

/**
 * One sign-in: what the sign-in screen is asked for, then (with [code], the authorization code it
 * gave) the body that login-by-authorization-code exchanges for the account.
 */
@Suppress("PropertyName")
@Serializable
data class LoginRequest(
    val request_id: String,
    val client_id: String,
    val scopes: List<String>,
    val version: String,
    val data: String,
    val track_data: String,
    val regionType: RegionType,
    val preApproved: Boolean,
    val preApproved_phone_number: String?,
    val prefer_login_type: String?,
    val isAuth: Boolean,
    val tapsdk_login_type: String,
    val session_id: String,
    val orientation: Int,
    val code: String? = null,
)
