/*
 * Looks up a log reporter for a project name and version; the result may be null.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface OpenLogService {
    fun obtainOpenlog(projectId: String, version: String): ITapOpenlog?
}
