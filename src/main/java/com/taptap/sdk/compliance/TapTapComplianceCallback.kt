/*
 * Receives each compliance result code, with optional string extras.
 */
package com.taptap.sdk.compliance

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, String>?)
}
