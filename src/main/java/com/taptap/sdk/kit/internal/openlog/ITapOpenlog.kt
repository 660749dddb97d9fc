/*
 * Reports one named business event with its string parameters.
 */
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(action: String, params: Map<String, String>)
}
