package com.taptap.sdk.login.impl.data.model

/** How the player signs in; [value] goes to the sign-in screen and the server. */
enum class LoginTypes(val value: String) {
    CLIENT("client"),
}
