/*
 * Gives moment features HTTP access: the host comes from the region and the RND flag, a single
 * TapHttp client is built lazily, and a generic GET helper decodes the response body into T. The
 * host is read only when netApi is first built. TapMomentInternal.regionType must therefore be set
 * before the first request, because later region changes never reach the cached client.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.decodeFromJsonElement

object TapMomentApi {

    /**
     * @hide
     * 获取 API Host
     */
    private val host: String
        get() {
            // Region and RND together pick one of four hosts, for example GLOBAL without RND gives
            // tapsdk.tapapis.com.
            return when (TapMomentInternal.regionType) {
                RegionType.CN -> if (TapTapKit.isRND()) {
                    "tapsdk.api.xdrnd.cn"
                } else {
                    "tapsdk.tapapis.cn"
                }

                RegionType.GLOBAL -> if (TapTapKit.isRND()) {
                    "tapsdk.api.xdrnd.com"
                } else {
                    "tapsdk.tapapis.com"
                }
            }
        }

    /**
     * @hide
     * 单例化 TapHttp 实例
     */
    val netApi: TapHttp by lazy {
        // Building reads the host once, which fixes the domain for the lifetime of the client.
        TapHttp.newBuilder("TapMoment", "4.9.4")
            .enableAuthorization()
            .domain(TapMomentApi.host)
            .connectTimeout(10000)
            .writeTimeout(5000)
            .readTimeout(5000)
            .build()
    }

    /**
     * @hide
     * 快速创建 GET 请求
     * @param path 请求路径
     * @param queries 请求参数
     * @param headers 请求头
     */
    @JvmStatic
    suspend inline fun <reified T> get(
        path: String,
        queries: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ): Result<T?> {
        // Each call starts a fresh request built on the shared client, so queries and headers do
        // not leak between calls.
        val param = TapMomentApi.netApi.get(path)
        queries.forEach { (key, value) ->
            param.addQuery(key, value)
        }
        headers.forEach { (key, value) ->
            param.addHeader(key, value)
        }
        // The parser turns a null body into null, and any decode exception is logged and also
        // turns into null, so a bad payload never throws from here; retries use this request's own
        // backoff handler.
        return TapHttpCall(
            param = param,
            parser = TapHttpParser.SdkDefaultParser { it ->
                return@SdkDefaultParser it?.let {
                    try {
                        TapJson.json.decodeFromJsonElement<T>(it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
            },
            retry = TapHttpRetry.SdkDefault(param.backoffHandler)
        ).enqueueResult()
    }
}
