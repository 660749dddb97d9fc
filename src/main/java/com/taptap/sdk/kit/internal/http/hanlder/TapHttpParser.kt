package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun interface TapHttpParser<T> {
    fun parse(body: String): T?

    /**
     * The SDK servers' envelope {"success": bool, "data": ...}: on success [block] turns data into
     * T; otherwise data holds {"code", "msg", "error"} and the call fails with them as a
     * TapNetworkException.
     */
    class SdkDefaultParser<T>(private val block: (JsonElement?) -> T?) : TapHttpParser<T> {
        override fun parse(body: String): T? {
            val envelope = TapJson.json.parseToJsonElement(body).jsonObject
            val data = envelope["data"]
            if (envelope["success"]?.jsonPrimitive?.booleanOrNull == true) {
                return block(data)
            }
            val error = data as? JsonObject
            val msg = error?.get("msg")?.jsonPrimitive?.contentOrNull ?: "request failed: $body"
            throw TapNetworkException(TapNetworkException.Err(error?.get("code")?.jsonPrimitive?.intOrNull ?: -1, msg,
                TapNetworkException.ApiErr(error?.get("error")?.jsonPrimitive?.contentOrNull ?: "")))
        }
    }
}
