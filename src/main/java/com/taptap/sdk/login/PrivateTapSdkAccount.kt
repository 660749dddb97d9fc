package com.taptap.sdk.login

import kotlinx.serialization.Serializable

/** The sign-in server's answer to a login: the account and the scopes it granted. */
@Serializable
class PrivateTapSdkAccount(
    val account: TapTapAccount,
    val scopes: List<String> = emptyList(),
)
