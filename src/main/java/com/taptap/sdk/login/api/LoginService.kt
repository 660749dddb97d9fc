package com.taptap.sdk.login.api

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    val currentTapAccount: TapTapAccount?

    fun logout()

    /** Shows the sign-in screen; the account, as [clazz], goes to [callback] once it is kept. */
    fun <T> loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<T>, clazz: Class<T>)
}
