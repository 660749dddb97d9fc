/*
 * Handles the JS action that sets the native close control. It reads "status" from the request
 * JSON, converts it to a Boolean and passes it to the callback on the main dispatcher, then always
 * replies with a response built from false.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class NativeCloseHandler(
    override val action: String,
    override val context: Context,
    private val callback: (Boolean) -> Unit
) : JSHandler {

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val json = Json.decodeFromString<JsonObject>(request.data)

        // A missing status key gives true; toBoolean ignores case, so "TRUE" gives true while
        // "yes" or "1" gives false.
        val showNativeClose = json["status"]?.jsonPrimitive?.content?.toBoolean() ?: true
        // handle suspends until the callback has run on the main dispatcher, so the response is
        // only built after it returns.
        withContext(Dispatchers.Main) {
            callback.invoke(showNativeClose)
        }
        val jsResponse = JS2NativeResponse(
            false
        )
        return jsResponse
    }

}
