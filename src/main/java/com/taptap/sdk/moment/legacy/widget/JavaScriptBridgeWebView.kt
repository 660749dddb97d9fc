/*
 * Lets a page call native handlers registered by name and get their answers back as script calls,
 * with all handler work moved onto the main thread. Handlers answer through a callback, so they
 * may answer later, as the coroutine-based ones do.
 */
package com.taptap.sdk.moment.legacy.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.taptap.sdk.kit.internal.TapLogger
import org.json.JSONObject

/**
 * A WebView whose page calls named native handlers:
 * `window.WebViewJavascriptBridge.callHandler(name, data, callbackId)`; a handler's answer comes
 * back as `window.onBridgeResult(callbackId, answer)`.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class JavaScriptBridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {
    /**
     * Registering a name again replaces its handler.
     */
    private val handlers = HashMap<String, BridgeHandler>()

    init {
        settings.javaScriptEnabled = true
        // Added in init, before any page loads, so the first page already sees the object.
        addJavascriptInterface(Bridge(), "WebViewJavascriptBridge")
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }

    fun interface WebViewJavascriptBridgeResponseCallback {
        fun onResult(data: String)
    }

    fun interface BridgeHandler {
        fun handle(data: String, callback: WebViewJavascriptBridgeResponseCallback)
    }

    /** The object the page sees; its calls arrive off the main thread and run on it. */
    inner class Bridge {
        @JavascriptInterface
        fun callHandler(name: String, data: String?, callbackId: String) {
            // Script calls arrive on a WebView thread; post runs the handler, and later its reply,
            // on the main thread.
            post {
                // Both the id and the answer are quoted as script strings, so the page parses the
                // answer itself. For example, id 7 and answer {} give window.onBridgeResult("7",
                // "{}").
                val reply = WebViewJavascriptBridgeResponseCallback { result ->
                    post { evaluateJavascript("window.onBridgeResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result)})", null) }
                }
                try {
                    // Missing data becomes "{}"; an unknown name is answered with {"err":"no
                    // handler <name>"}.
                    handlers[name]?.handle(data ?: "{}", reply) ?: reply.onResult(JSONObject().put("err", "no handler $name").toString())
                } catch (e: Exception) {
                    TapLogger.loge("JSBridge", "handler $name failed", e)
                    // A throwing handler's message is answered the same way, so the page's call
                    // still gets a result.
                    reply.onResult(JSONObject().put("err", e.message ?: e.toString()).toString())
                }
            }
        }
    }
}
