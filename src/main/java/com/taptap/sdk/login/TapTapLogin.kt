package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback

object TapTapLogin {
    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = null

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
    }
}
