package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun interface TapHttpParser<T> {
    fun parse(body: String): T?

    /**
     * The SDK servers' envelope {"success": bool, "data": ...}: on success [block] turns data into
     * T; otherwise data holds {"code", "msg", "error"} and the call fails with its msg.
     */
    class SdkDefaultParser<T>(private val block: (JsonElement?) -> T?) : TapHttpParser<T> {
        override fun parse(body: String): T? {
            val envelope = TapJson.json.parseToJsonElement(body).jsonObject
            val data = envelope["data"]
            if (envelope["success"]?.jsonPrimitive?.booleanOrNull == true) {
                return block(data)
            }
            val error = data as? JsonObject
            throw TapTapException(error?.get("msg")?.jsonPrimitive?.contentOrNull ?: "request failed: $body")
        }
    }
}
