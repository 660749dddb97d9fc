/*
 * reportBusinessLog builds the event at once and posts it from a shared IO scope, returning before
 * the request ends; a failed report is only logged. The scope's SupervisorJob keeps one failure
 * from cancelling the other reports, and every instance shares the one lazily built client.
 */
package com.taptap.sdk.kit.internal.openlog

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Sends one project's business events to the log server, in the background. */
class TapOpenlog(private val projectId: String, private val version: String) : ITapOpenlog {
    override fun reportBusinessLog(action: String, params: Map<String, String>) {
        val event = buildJsonObject {
            put("project", projectId)
            put("version", version)
            put("action", action)
            // Each value becomes a JSON string, so the params nest as {"k": "v"} under "params".
            put("params", buildJsonObject { params.forEach { (k, v) -> put(k, JsonPrimitive(v)) } })
        }
        scope.launch {
            // The parser hands data back unchanged and the result is dropped; a non-success
            // envelope also ends in onFailure.
            TapHttpCall(http.post("/openlog/v1/business").body(TapJson.json.encodeToString(event)),
                TapHttpParser.SdkDefaultParser { it }).enqueueResult()
                .onFailure { TapLogger.loge("TapOpenlog", "report $action failed", it) }
        }
    }

    /** The OpenLogService that TapTapSdk.init registers. */
    companion object : OpenLogService {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val http by lazy { TapHttp.newBuilder("TapOpenlog", "4.9.4").domain("tapsdk.tapapis.cn").build() }

        /**
         * Returns a new reporter on each call.
         */
        override fun obtainOpenlog(projectId: String, version: String): ITapOpenlog = TapOpenlog(projectId, version)
    }
}
