/*
 * Records moment-feature events as business logs through an openlog handle that is fetched lazily
 * from the service manager. Each public track method builds a string map that starts with
 * func_name and the session id, merges the caller's extra params, and serializes the map to JSON.
 * It then hands reportBizLog a single "args" entry holding that JSON, along with an action name.
 * reportBizLog writes a local log line and forwards the event only when an openlog handle exists.
 */
package com.taptap.sdk.moment

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.toJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * @hide
 * 埋点类
 */
internal object MomentTracker {
    /**
     * The non-null cast throws if the service lookup gives null, and because the value is lazy,
     * that failure shows up on the first report rather than at load time.
     */
    private val openLogService: OpenLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * Lazy caches the result once, null included, so if no openlog is obtained at first use, later
     * reports are only logged locally.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        MomentTracker.openLogService.obtainOpenlog("TapMoment", "4.9.4")
    }

    private fun reportBizLog(action: String, params: Map<String, String> = emptyMap()) {
        TapLogger.logi("TapMomentLog", "reportBizLog: action=$action, params=$params")
        loggerHelper?.reportBusinessLog(action = action, params = params)
    }

    internal fun trackStart(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
    ) {
        // toJson can return null; the fallback string keeps the event reported with an "args"
        // entry instead of dropping it.
        reportBizLog(action = "start", params = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        ).apply {
            // Caller params are merged after the defaults, so a caller key such as session_id="b"
            // replaces the passed sessionId.
            putAll(params)
        }.toJson().let { mapOf("args" to (it ?: "json convert error")) })
    }

    internal fun trackSuccess(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
    ) {
        reportBizLog(action = "success", params = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        ).apply {
            putAll(params)
        }.toJson().let { mapOf("args" to (it ?: "json convert error")) })
    }

    internal fun trackCancel(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
    ) {
        reportBizLog(action = "cancel", params = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        ).apply {
            putAll(params)
        }.toJson().let { mapOf("args" to (it ?: "json convert error")) })
    }

    internal fun trackFail(
        funcName: String,
        sessionId: String,
        params: Map<String, String> = emptyMap(),
        errorCode: Int? = null,
        errorMsg: String? = null,
    ) {
        reportBizLog(action = "fail", params = mutableMapOf(
            "func_name" to funcName,
            "session_id" to sessionId,
        ).apply {
            putAll(params)
            // Error fields are put after params, so they override same-named caller keys;
            // errorCode 404 is sent as the string "404".
            if (errorCode != null) {
                put("error_code", errorCode.toString())
            }
            if (errorMsg != null) {
                put("error_msg", errorMsg)
            }
        }.toJson().let { mapOf("args" to (it ?: "json convert error")) })
    }

    internal fun trackInit(
    ) {
        // Init carries no session id, so only func_name is serialized.
        reportBizLog(action = "init", params = mutableMapOf(
            "func_name" to "init",
        ).toJson().let { mapOf("args" to (it ?: "json convert error")) })
    }

}
