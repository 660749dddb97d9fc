package com.taptap.sdk.components.androidx.webview.jsbridge

import android.content.Context
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse

/**
 * Handler for one bridge action; handle takes a JS2NativeRequest and answers a JS2NativeResponse.
 */
interface JSHandler {
    val action: String

    suspend fun handle(request: JS2NativeRequest): JS2NativeResponse

    val context: Context
}
