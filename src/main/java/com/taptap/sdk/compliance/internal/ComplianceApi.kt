/*
 * Wraps the anti-addiction HTTP endpoints for one client ID and region. Each call returns a Result
 * decoded from the SDK's default response envelope instead of throwing. Config and identity
 * requests are keyed by client and user ID, while user-config, check-play and heartbeat send the
 * access token as a Bearer header. deliver turns such a Result into a call on a TapTapCallback.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapHttpParam
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.decodeFromJsonElement

/** The anti-addiction server: the game's config, the player's identity, age and play checks. */
internal class ComplianceApi(private val clientId: String, region: RegionType) {
    /**
     * The region picks the CN host or the global host. The 10 s connect timeout and 5 s read and
     * write timeouts limit how long each step waits on a slow server.
     */
    private val http = TapHttp.newBuilder("TapCompliance", "4.9.4")
        .domain(if (region == RegionType.CN) "tapsdk.tapapis.cn" else "tapsdk.tapapis.com")
        .connectTimeout(10000).readTimeout(5000).writeTimeout(5000)
        .build()

    suspend fun config() = call<RealNameConfig>(http["/anti-addiction/v1/config"].addQuery("client_id", clientId))

    suspend fun identity(userId: String) =
        call<IdentityVerifyState>(http["/anti-addiction/v1/identity"].addQuery("client_id", clientId).addQuery("user_id", userId))

    /** Verifies the player with the identity their sign-in account holds. */
    suspend fun verify(userId: String) = call<IdentityVerifyState>(
        http.post("/anti-addiction/v1/identity").body(json("client_id" to clientId, "user_id" to userId)))

    suspend fun userConfig(token: String?) = call<UserAntiConfig>(authorized(http["/anti-addiction/v1/user-config"], token))

    suspend fun checkPlay(token: String?) = call<CheckPlayResult>(authorized(http.post("/anti-addiction/v1/check-play"), token))

    /**
     * The body carries the play session ID and the seconds to report. For example, session "abc"
     * with 60 gives {"session_id":"abc","seconds":60}.
     */
    suspend fun heartbeat(token: String?, sessionId: String, seconds: Int) = call<CheckPlayResult>(authorized(
        http.post("/anti-addiction/v1/heartbeat").body(json("session_id" to sessionId, "seconds" to seconds)), token))

    private fun authorized(param: TapHttpParam, token: String?) = param.addHeader("Authorization", "Bearer $token")

    /**
     * Building the body through org.json keeps numbers as JSON numbers and quotes and escapes
     * strings.
     */
    private fun json(vararg pairs: Pair<String, Any>) = org.json.JSONObject(pairs.toMap()).toString()

    /**
     * inline with reified T, so the element type is still known when the envelope's data is
     * decoded. The parser lambda yields null when there is no data element.
     */
    private suspend inline fun <reified T> call(param: TapHttpParam): Result<T> =
        TapHttpCall(param, TapHttpParser.SdkDefaultParser { it?.let { TapJson.json.decodeFromJsonElement<T>(it) } }).enqueueResult()
}

/** Hands this result to [callback]: its value, or its failure as a TapTapException. */
internal fun <T> Result<T>.deliver(callback: TapTapCallback<T>) = fold(callback::onSuccess) {
    // A failure that is not already a TapTapException is wrapped, using its message or, when it
    // has none, its toString text.
    callback.onFail(it as? TapTapException ?: TapTapException(it.message ?: it.toString()))
}
