/*
 * Bridges JavaScript calls from a WebView into native handlers. notice parses the incoming JSON
 * string into a RawJSResponse and wraps it in a JS2NativeRequest. It then blocks while
 * jsBridgeManager executes that request on the IO dispatcher, and returns the response data string
 * to the page, or null on any failure. A concurrent map keyed by handler name and params hash
 * drops identical calls already in flight. Entries leave the map when their call finishes, when
 * they are older than five seconds at the start of a later notice call, or when cleanup clears
 * them all.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.delegate

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.taptap.sdk.components.androidx.webview.jsbridge.DefaultJSBridgeManager
import com.taptap.sdk.components.androidx.webview.jsbridge.DefaultWebViewContext
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.RawJSResponse
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.TapLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * WebView JS接口代理 - 负责处理JS与Native的通信
 */
internal class JavascriptInterfaceDelegate(private val webView: WebView) {

    private val jsBridgeManager = DefaultJSBridgeManager.getInstance()
    
    // 防止重复处理相同JS调用的去重机制
    private val processingRequests = ConcurrentHashMap<String, Long>()
    /**
     * Only tags log lines so interleaved calls can be told apart; the first call logs CallId 1.
     */
    private val callIdCounter = AtomicLong(0)
    
    companion object {
        // 请求超时时间（毫秒）
        private const val REQUEST_TIMEOUT_MS = 5000L
        private const val TAG = "JavascriptInterfaceDelegate"
    }
    
    /**
     * 清理超时的请求记录
     */
    private fun cleanupTimeoutRequests() {
        val currentTime = System.currentTimeMillis()
        val timeoutKeys = mutableListOf<String>()
        
        for ((key, timestamp) in processingRequests) {
            // Strictly greater than, so an entry stamped at 1000 survives a check at 6000 and is
            // removed at 6001.
            if (currentTime - timestamp > REQUEST_TIMEOUT_MS) {
                timeoutKeys.add(key)
            }
        }
        
        for (key in timeoutKeys) {
            processingRequests.remove(key)
            TapLogger.logi(TAG, "清理超时的JS请求: key=$key (超时${REQUEST_TIMEOUT_MS}ms)")
        }
    }
    
    /**
     * 清理所有请求记录
     */
    fun cleanup() {
        val count = processingRequests.size
        processingRequests.clear()
        if (count > 0) {
            TapLogger.logi(TAG, "清理了 $count 个未完成的JS请求")
        }
    }

    /**
     * This annotation lets page scripts call notice through the object added to the WebView; such
     * calls arrive on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun notice(params: String?): String? {
        val callId = callIdCounter.incrementAndGet()
        val startTime = System.currentTimeMillis()
        
        TapLogger.logi(TAG, "[CallId: $callId] notice方法被调用, params: $params")
        
        return try {
            // 清理超时的请求记录
            cleanupTimeoutRequests()
            
            // A null params string reaches the IllegalStateException, which the outer catch turns
            // into a null result for JavaScript.
            val rawJsResponse = params?.let {
                Json.decodeFromString<RawJSResponse>(params)
            } ?: throw IllegalStateException("parse raw js response failed, params: $params")

            // 生成请求唯一标识符用于去重
            val requestKey = "${rawJsResponse.handlerName}_${params.hashCode()}"
            
            // 检查是否正在处理相同的请求
            val existingTimestamp = processingRequests.putIfAbsent(requestKey, startTime)
            // A non-null result means another call with the same handler name and params hash is
            // still in the map, so this one returns a fixed success JSON without running the
            // handler.
            if (existingTimestamp != null) {
                TapLogger.logi(TAG, "[CallId: $callId] 检测到重复的JS调用: action=${rawJsResponse.handlerName}, 忽略重复请求")
                return """{"success": true, "message": "duplicate request ignored"}"""
            }
            
            TapLogger.logi(TAG, "[CallId: $callId] 开始处理JS调用: action=${rawJsResponse.handlerName}")

            val request = JS2NativeRequest(
                webViewContext = DefaultWebViewContext(webView),
                action = rawJsResponse.handlerName,
                data = rawJsResponse.data?.toString() ?: "{}"
            )

            // 执行JS调用，使用IO调度器
            val response = try {
                // runBlocking holds the bridge thread until execute returns; the IO dispatcher
                // only decides where the suspended work runs.
                runBlocking(Dispatchers.IO) {
                    jsBridgeManager.execute(request)
                }
            } finally {
                // 确保无论成功还是失败都清理请求记录
                processingRequests.remove(requestKey)
                // The finally block removes the key even when execute throws, otherwise an
                // identical retry would be ignored until the five-second expiry.
                TapLogger.logi(TAG, "[CallId: $callId] 完成JS调用处理: action=${rawJsResponse.handlerName}")
            }

            TapLogger.logi(TAG, "[CallId: $callId] JS调用成功: action=${rawJsResponse.handlerName}")
            // The handler's data string is what JavaScript receives as the return value of notice.
            response.data
        } catch (ex: Throwable) {
            TapLogger.loge(TAG, "[CallId: $callId] JS调用失败", ex)
            null
        }
    }
}
