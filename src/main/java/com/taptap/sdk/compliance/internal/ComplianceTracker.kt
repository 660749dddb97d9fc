/*
 * Reports cancel events to the compliance module's log reporter. The function name and session ID
 * are merged with the extra params, which win on a key clash, into one JSON args string.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.json.TapJson

internal object ComplianceTracker {
    private val openlog by lazy { OpenLogServiceInjector().obtainOpenlog("TapCompliance", "4.9.4") }

    fun trackCancel(funcName: String, sessionId: String, params: Map<String, String>) {
        val args = mapOf("func_name" to funcName, "session_id" to sessionId) + params
        openlog?.reportBusinessLog("cancel", mapOf("args" to TapJson.json.encodeToString(args)))
    }
}
