package com.taptap.sdk.login

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.TapLoginService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.task.InitializeTask

/** Registers the login service, which loads the account kept from an earlier sign-in. */
class LoginInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        ServiceManager.registerService(LoginService::class.java, TapLoginService(context, options))
    }
}
