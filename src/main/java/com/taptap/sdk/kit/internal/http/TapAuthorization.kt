package com.taptap.sdk.kit.internal.http

import android.util.Base64
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import okhttp3.Interceptor
import okhttp3.Response
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs each request with the signed-in player's token: `Authorization: MAC id, ts, nonce, mac`,
 * where mac is the Base64 HMAC-SHA1, keyed with the token's mac_key, of the lines ts, nonce,
 * method, path with query, host, port and an empty line. Without a signed-in player the request
 * goes unsigned.
 */
internal object TapAuthorization : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = (ServiceManager.getService(LoginService::class.java) as LoginService?)?.currentTapAccount?.sdkToken
            ?: return chain.proceed(request)
        val url = request.url
        val ts = (System.currentTimeMillis() / 1000).toString()
        val nonce = UUID.randomUUID().toString().substring(0, 8)
        val target = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
        val text = listOf(ts, nonce, request.method, target, url.host, url.port.toString(), "", "").joinToString("\n")
        val mac = Mac.getInstance("HmacSHA1").run {
            init(SecretKeySpec(token.macKey.toByteArray(), "HmacSHA1"))
            Base64.encodeToString(doFinal(text.toByteArray()), Base64.NO_WRAP)
        }
        val header = "MAC id=\"${token.kid}\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$mac\""
        return chain.proceed(request.newBuilder().header("Authorization", header).build())
    }
}
