/*
 * Handles the JS action that opens a user profile. It reads "open_id" from the request JSON,
 * passes it to the callback and replies with a response built from true.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class OpenUserProfileDialogHandler(
    override val action: String,
    override val context: Context,
    private val callback: (String) -> Unit
) : JSHandler {

    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val json = Json.decodeFromString<JsonObject>(request.data)

        // A missing key gives an empty string, while a JSON null gives the text "null", because
        // JsonNull is itself a primitive.
        val openId = json["open_id"]?.jsonPrimitive?.content.orEmpty()
        // The callback runs on whatever dispatcher calls handle; unlike NativeCloseHandler, there
        // is no switch to the main dispatcher.
        callback.invoke(openId)
        val jsResponse = JS2NativeResponse(
            true,
        )
        return jsResponse
    }

}
