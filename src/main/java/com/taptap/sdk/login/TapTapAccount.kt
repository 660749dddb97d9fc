package com.taptap.sdk.login

class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String,
    val avatar: String,
    val accessToken: String
)
