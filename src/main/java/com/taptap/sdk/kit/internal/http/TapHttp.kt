/*
 * Each module builds one client with Builder, choosing its domain, timeouts and optional signing.
 * get and post then return a TapHttpParam tied to that client, which TapHttpCall turns into an
 * OkHttp Request through toRequest. The host is resolved at request time through
 * TapTapKit.baseUrl, so a manifest override redirects every module.
 */
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpBackoff
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** An HTTP client for one SDK module: its host, timeouts and the requests made from it. */
class TapHttp private constructor(
    val module: String,
    val version: String,
    private val domain: String,
    internal val client: OkHttpClient,
) {
    operator fun get(path: String) = TapHttpParam(this, "GET", path)

    fun post(path: String) = TapHttpParam(this, "POST", path)

    internal fun url(path: String) = TapTapKit.baseUrl(domain).trimEnd('/') + path

    class Builder(private val module: String, private val version: String) {
        private var domain = ""
        private val client = OkHttpClient.Builder()

        fun domain(domain: String) = apply { this.domain = domain }
        /** Signs the requests with the signed-in player's token (TapAuthorization). */
        fun enableAuthorization() = apply { client.addInterceptor(TapAuthorization) }
        fun connectTimeout(ms: Long) = apply { client.connectTimeout(ms, TimeUnit.MILLISECONDS) }
        fun writeTimeout(ms: Long) = apply { client.writeTimeout(ms, TimeUnit.MILLISECONDS) }
        fun readTimeout(ms: Long) = apply { client.readTimeout(ms, TimeUnit.MILLISECONDS) }
        fun build() = TapHttp(module, version, domain, client.build())
    }

    companion object {
        @JvmStatic
        fun newBuilder(module: String, version: String) = Builder(module, version)
    }
}

/** One request: its queries, headers and JSON body; sent by TapHttpCall. */
class TapHttpParam internal constructor(val http: TapHttp, private val method: String, private val path: String) {
    /**
     * Insertion-ordered; adding the same key again replaces its value.
     */
    private val queries = linkedMapOf<String, String>()
    private val headers = linkedMapOf<String, String>()
    private var body: String? = null
    val backoffHandler = TapHttpBackoff()

    fun addQuery(key: String, value: String) = apply { queries[key] = value }
    fun addHeader(key: String, value: String) = apply { headers[key] = value }
    fun body(json: String) = apply { body = json }

    internal fun toRequest(): Request {
        val url = http.url(path).toHttpUrl().newBuilder()
        queries.forEach { (k, v) -> url.addQueryParameter(k, v) }
        // User-Agent is "module/version". It is set before the custom headers and header()
        // replaces, so addHeader("User-Agent", ...) wins.
        val builder = Request.Builder().url(url.build()).header("User-Agent", "${http.module}/${http.version}")
        headers.forEach { (k, v) -> builder.header(k, v) }
        // A GET with no body sends none, and other methods default to "{}"; OkHttp rejects a GET
        // that has a body, so body() must not be used on get().
        val content = body ?: if (method == "GET") null else "{}"
        return builder.method(method, content?.toRequestBody("application/json".toMediaType())).build()
    }
}
