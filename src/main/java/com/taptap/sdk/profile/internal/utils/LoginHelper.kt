/*
 * Answers login checks from the current account of a login service that may be absent, in which
 * case each check returns false.
 */
package com.taptap.sdk.profile.internal.utils

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

object LoginHelper {
    val loginService: LoginService? by ServiceManagerComponent.injectOrNull()

    fun isLogin(): Boolean {
        return loginService?.currentTapAccount != null
    }

    // Matches the current account by open id first, then by union id.
    fun isPlayerSelf(openId: String = "", unionId: String = ""): Boolean {
        // Both ids empty means false; an unmatched open id still falls through to the union id
        // check.
        if (openId.isNotEmpty() || unionId.isNotEmpty()) {
            if (openId == loginService?.currentTapAccount?.openId) {
                return true
            }
            if (unionId == loginService?.currentTapAccount?.unionId) {
                return true
            }
        }
        return false
    }
}
