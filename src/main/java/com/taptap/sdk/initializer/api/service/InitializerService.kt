package com.taptap.sdk.initializer.api.service

/**
 * What the SDK's start-up hands the modules it starts, so that they need not reach into the login
 * module: the signed-in player's token for the SDK's servers. TapTapSdk.init registers it.
 */
fun interface InitializerService {
    /** The signed-in player's token id, or null before sign-in. */
    fun getAccessToken(): String?
}
