/*
 * Keeps the signed-in account as JSON in a private preferences file. currentTapAccount is decoded
 * from that file when the service is made, and every assignment writes it back. loginWithScopes
 * builds a LoginRequest, adds TapLoginFragment to the activity, and waits for its onCode. If
 * onCode gives an authorization code, the code is exchanged on the main scope through the Retrofit
 * API, which is built lazily. The account is then stored before the callback succeeds. If onCode
 * gives an error, the callback gets onFail; if it gives neither, the callback gets onCancel.
 */
package com.taptap.sdk.login.impl

import android.app.Activity
import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapFirstPartyLoginOptions
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.core.LoginRequestBuilder
import com.taptap.sdk.login.impl.data.model.LoginTypes
import com.taptap.sdk.login.impl.data.model.Orientation
import com.taptap.sdk.login.impl.repository.LoginApiService
import com.taptap.sdk.login.impl.ui.fragment.TapLoginFragment
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.UUID

/**
 * Signs in through the sign-in app's screen and the sign-in server, and keeps the account in the
 * app's preferences, so that it outlives the activity and the process.
 */
internal class TapLoginService(context: Context, private val options: TapTapSdkOptions) : LoginService {
    private val prefs = context.getSharedPreferences("tapsdk_login", Context.MODE_PRIVATE)
    /**
     * Uses the main dispatcher, so the exchange's callback and the account write run on the main
     * thread.
     */
    private val scope = MainScope()

    private val api: LoginApiService by lazy {
        // Any region other than CN uses the global host.
        val host = if (options.region == RegionType.CN) "tapsdk.tapapis.cn" else "tapsdk.tapapis.com"
        // Retrofit needs a base URL that ends in "/". The API paths start with "/", so they
        // resolve from the host root and not from any path that baseUrl adds.
        Retrofit.Builder().baseUrl(TapTapKit.baseUrl(host) + "/")
            .addConverterFactory(TapJson.json.asConverterFactory("application/json".toMediaType()))
            .build().create(LoginApiService::class.java)
    }

    override var currentTapAccount: TapTapAccount? =
        prefs.getString(KEY_ACCOUNT, null)?.let { TapJson.json.decodeFromString<TapTapAccount>(it) }
        /**
         * Being private, the account changes only through logout and a successful login.
         */
        private set(value) {
            field = value
            // Putting a null value removes the key, so logout also clears the stored account;
            // apply writes the file in the background.
            prefs.edit().putString(KEY_ACCOUNT, value?.let { TapJson.json.encodeToString(it) }).apply()
        }

    override fun logout() {
        currentTapAccount = null
    }

    override fun <T> loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<T>, clazz: Class<T>) {
        val request = LoginRequestBuilder(options.clientId, options.region, Orientation.from(options.screenOrientation))
            .buildLoginRequest(scopes.toList(), LoginTypes.CLIENT, TapFirstPartyLoginOptions(), UUID.randomUUID().toString(), false)
        val fragment = TapLoginFragment.provide(request) as TapLoginFragment
        // onCode gives a code or an error; when both are null, the player is treated as having
        // cancelled.
        fragment.onCode = { code, error ->
            when {
                code != null -> scope.launch {
                    // Resends the same request with the code filled in. runCatching turns any
                    // exception from the call, including Retrofit's HTTP errors, into onFail.
                    runCatching { api.loginByCode(request.copy(code = code)) }.fold({
                        // The field is set before onSuccess, so getCurrentTapAccount already
                        // returns the new account inside the callback.
                        currentTapAccount = it.account
                        callback.onSuccess(clazz.cast(it.account))
                    }, {
                        TapLogger.loge("TapLogin", "login-by-authorization-code failed", it)
                        callback.onFail(TapTapException(it.message ?: "login failed"))
                    })
                }
                // An error from the sign-in screen never reaches the server and leaves the stored
                // account unchanged.
                error != null -> callback.onFail(TapTapException(error))
                else -> callback.onCancel()
            }
        }
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, though the add may then be lost on restore.
        activity.fragmentManager.beginTransaction().add(fragment, "tap_login").commitAllowingStateLoss()
    }

    private companion object {
        const val KEY_ACCOUNT = "account"
    }
}
