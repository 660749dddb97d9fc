/*
 * Sign-in options; TapLoginService passes the defaults: not pre-approved, with no phone token and
 * no preferred type.
 */
package com.taptap.sdk.login

class TapFirstPartyLoginOptions(
    val isPreApproved: Boolean = false,
    val phoneVerifyToken: String? = null,
    val preferLoginType: String? = null,
)
