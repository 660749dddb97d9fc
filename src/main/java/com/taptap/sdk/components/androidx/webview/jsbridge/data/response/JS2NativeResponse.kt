package com.taptap.sdk.components.androidx.webview.jsbridge.data.response

/** A handler's answer: its own flag, and the data (JSON) the page gets back. */
class JS2NativeResponse(val result: Boolean, val data: String? = null)
