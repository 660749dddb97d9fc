package com.taptap.sdk.components.androidx.webview.jsbridge

import android.webkit.WebView
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import java.util.concurrent.ConcurrentHashMap

/** The bridge's handlers by action; a later handler for an action replaces the earlier one. */
class DefaultJSBridgeManager private constructor() {
    private val handlers = ConcurrentHashMap<String, JSHandler>()

    fun register(handler: JSHandler) {
        handlers[handler.action] = handler
    }

    /** Runs the handler of the request's action; an action without one throws. */
    suspend fun execute(request: JS2NativeRequest): JS2NativeResponse =
        (handlers[request.action] ?: throw IllegalArgumentException("no handler for ${request.action}")).handle(request)

    companion object {
        private val instance = DefaultJSBridgeManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The page a bridge call comes from. */
class DefaultWebViewContext(val webView: WebView)
