/*
 * Reports cloud-save lifecycle events (init, start, success, fail) as business logs through an
 * open-log instance that is fetched lazily from the service manager. Each track method builds a
 * string map, encodes it to JSON and passes that text to reportBizLog under a single "args" key,
 * with the whole body wrapped in runAsync. If encoding throws, the error is logged and a fixed
 * placeholder string is reported in place of the JSON.
 */
package com.taptap.sdk.cloudsave.internal.track

import com.taptap.sdk.cloudsave.internal.extensions.runAsync
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.encodeToString

internal object CloudSaveTracker {
    // Makes sure the service manager component is loaded before the services are looked up
    init {
        ServiceManagerComponent
    }

    internal val openLogService: OpenLogService by lazy {
        // The cast throws on first access if the service manager returns null or another type.
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    private val loggerHelper: ITapOpenlog? by lazy {
        // The result may be null, and reportBizLog relies on that being possible.
        openLogService.obtainOpenlog(projectId = "TapCloudSave", version = "4.9.4")
    }

    internal fun reportBizLog(
        action: String,
        params: Map<String, String> = mapOf()
    ) {
        logInfo("reportBizLog: action=$action, params=$params")
        // When no open-log instance was obtained, the event appears only in the local info log and
        // is not reported.
        loggerHelper?.reportBusinessLog(
            action = action,
            params = params
        )
    }

    fun trackInit() = runAsync {
        val map = mutableMapOf("func_name" to "init")
        var str: String? = null
        try {
            // For init this yields {"func_name":"init"}.
            str = TapJson.json.encodeToString(map)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
        }
        reportBizLog(
            action = "init", mapOf(
                "args" to (str ?: "json convert error"),
            )
        )
    }

    fun trackStart(funcName: String, sessionId: String) = runAsync {
        val map = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        var str: String? = null
        try {
            // For example, funcName "save" and sessionId "s1" encode as
            // {"func_name":"save","session_id":"s1"}.
            str = TapJson.json.encodeToString(map)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
        }
        reportBizLog(
            action = "start", mapOf(
                "args" to (str ?: "json convert error"),
            )
        )
    }

    fun trackSuccess(funcName: String, sessionId: String) = runAsync {
        val map = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        var str: String? = null
        try {
            str = TapJson.json.encodeToString(map)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
        }
        reportBizLog(
            action = "success", mapOf(
                "args" to (str ?: "json convert error"),
            )
        )
    }

    fun trackFail(funcName: String, sessionId: String, errorCode: Int? = null, errorMessage: String? = null) = runAsync {
        val map = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
        errorCode?.let {
            // The map holds only strings, so error code 404 is stored as "404".
            map["error_code"] = errorCode.toString()
        }
        errorMessage?.let {
            map["error_msg"] = errorMessage
        }
        var str: String? = null
        try {
            // mutableMapOf keeps insertion order, so the keys are encoded as func_name,
            // session_id, error_code, error_msg, and the optional keys are omitted when null.
            str = TapJson.json.encodeToString(map)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
        }
        reportBizLog(
            action = "fail", mapOf(
                "args" to (str ?: "json convert error"),
            )
        )
    }
}
