/*
 * Fetches the reminder data for a client from the feed endpoint and decodes it into a NoticeInfo
 * wrapped in a Result. encodeXua builds a URL-encoded client descriptor from the region-dependent
 * product name, fixed version fields, and the device language and country. getNoticeInfo appends
 * that descriptor to the client_id query value, so both travel in one parameter. The request uses
 * the SDK's default parser and retry, with the backoff handler taken from the same request
 * parameters.
 */
package com.taptap.sdk.moment.wrapper

import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.moment.TapMomentApi
import com.taptap.sdk.moment.TapMomentInternal
import com.taptap.sdk.moment.legacy.entity.NoticeInfo
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

internal class NoticeUtils private constructor() {
    companion object {
        private fun encodeXua(): String {
            // Any region other than CN gets the international product name.
            val pn: String = when (TapMomentInternal.regionType) {
                RegionType.CN -> "itkMoments"
                else -> "itkMomentsIntl"
            }
            // With an en_US locale, this builds "V=1&PN=…&LANG=en&LOC=US". Encoding then turns
            // each & and = into %26 and %3D, so the whole string fits inside a single query value.
            var xua = "V=1&PN=$pn"
            xua += "&VN_CODE=409040000&VN=4.9.4"
            xua += "&LANG=" + Locale.getDefault().language
            xua += "&LOC=" + Locale.getDefault().country

            // 进行编码
            return URLEncoder.encode(xua, "UTF-8")
        }

        suspend fun getNoticeInfo(
            clientId: String
        ): Result<NoticeInfo> {
            var xUa = ""
            try {
                // If UTF-8 encoding is unsupported, xUa stays empty and only the bare client id is
                // sent.
                xUa = "&X-UA=" + encodeXua()
            } catch (ignore: UnsupportedEncodingException) {
            }
            // The X-UA text is appended to the client_id value rather than added as its own query
            // key.
            val query = mapOf("client_id" to "$clientId$xUa")
            val headers = mapOf<String, String>()
            val param = TapMomentApi.netApi["/feed/v1/reminder-with-user"]
            for ((key, value) in query) {
                param.addQuery(key, value)
            }
            for ((key, value) in headers) {
                param.addHeader(key, value)
            }
            val call = TapHttpCall<NoticeInfo>(
                param = param,
                parser = TapHttpParser.SdkDefaultParser { jsonObject ->
                    var result: NoticeInfo? = null
                    // A decoding error is logged and yields null instead of propagating, and a
                    // null JSON object also yields null; what happens after that is left to the
                    // parser.
                    try {
                        result = jsonObject?.let {
                            TapJson.json.decodeFromJsonElement<NoticeInfo>(jsonObject)
                        }
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", null, e)
                    }
                    result
                },
                retry = TapHttpRetry.SdkDefault(backoffHandler = param.backoffHandler)
            )
            return call.enqueueResult()
        }
    }
}
