/*
 * Writes to Logcat through android.util.Log; logi is dropped while disabled but loge never is, and
 * loge falls back to the throwable's message, then to an empty string.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    /** Set from TapTapSdkOptions.enableLog by TapTapSdk.init; errors are logged either way. */
    var enabled = false

    fun logi(tag: String, msg: String) {
        if (enabled) Log.i(tag, msg)
    }

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag, msg ?: throwable?.message ?: "", throwable)
    }
}

fun logInfo(msg: String) = TapLogger.logi("TapSDK", msg)

fun logError(msg: String, throwable: Throwable) = TapLogger.loge("TapSDK", msg, throwable)
