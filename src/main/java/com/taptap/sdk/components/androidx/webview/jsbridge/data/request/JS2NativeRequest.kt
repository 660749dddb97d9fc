package com.taptap.sdk.components.androidx.webview.jsbridge.data.request

import com.taptap.sdk.components.androidx.webview.jsbridge.DefaultWebViewContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One call from the page: its action and its data as a JSON string. */
class JS2NativeRequest(val webViewContext: DefaultWebViewContext, val action: String, val data: String)

/** What the page hands the bridge: {"handlerName": action, "data": JSON}. */
@Serializable
class RawJSResponse(val handlerName: String, val data: JsonElement? = null)
