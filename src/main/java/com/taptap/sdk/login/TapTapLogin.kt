/*
 * Public sign-in entry point. It looks up LoginService in ServiceManager on every call, so it
 * works only once LoginInitializeTask has registered that service.
 */
package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

object TapTapLogin {
    private val service: LoginService?
        get() = ServiceManager.getService(LoginService::class.java) as LoginService?

    /** The kept account, or null before TapTapSdk.init or sign-in. */
    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = service?.currentTapAccount

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        // Without a registered service, the callback fails at once instead of never being called.
        service?.loginWithScopes(activity, scopes, callback, TapTapAccount::class.java)
            ?: callback.onFail(com.taptap.sdk.kit.internal.exception.TapTapException("TapTapSdk.init has not run"))
    }
}
