/*
 * Results of cloud save requests: each successful request reaches its matching result method, and
 * a failure reaches onRequestError with a code and a message.
 */
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData

interface TapCloudSaveRequestCallback {
    fun onArchiveListResult(archiveList: List<ArchiveData>)

    fun onArchiveDataResult(archiveData: ByteArray?)

    fun onArchiveCreated(data: ArchiveData?)

    fun onArchiveUpdated(data: ArchiveData?)

    fun onArchiveCoverResult(archiveCover: ByteArray?)

    fun onArchiveDeleted(data: ArchiveData?)

    fun onRequestError(code: Int, msg: String?)
}
