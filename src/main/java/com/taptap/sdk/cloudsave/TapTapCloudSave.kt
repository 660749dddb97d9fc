package com.taptap.sdk.cloudsave

import com.taptap.sdk.cloudsave.internal.CloudSaveApi
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.cloudsave.internal.extensions.runAsync
import com.taptap.sdk.cloudsave.internal.toCloudSaveError
import com.taptap.sdk.cloudsave.internal.track.CloudSaveTracker
import java.util.UUID

/** The signed-in account's archives on the cloud save server; results reach the callbacks in the background. */
object TapTapCloudSave {
    /**
     * [callback] gets the status of the account's cloud save token: 200 once it is had, else the
     * error's code (401 when not signed in, -1 when the server cannot be reached).
     */
    @JvmStatic
    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) {
        CloudSaveApi.statusCallback = callback
        CloudSaveApi.reset()
        runAsync { runCatching { CloudSaveApi.token() } }
    }

    @JvmStatic
    fun createArchive(metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?, callback: TapCloudSaveRequestCallback?) =
        request("createArchive", callback, { CloudSaveApi.create(metadata, archiveFilePath, archiveCoverPath) }) { onArchiveCreated(it) }

    @JvmStatic
    fun updateArchive(archiveUuid: String, metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?, callback: TapCloudSaveRequestCallback?) =
        request("updateArchive", callback, { CloudSaveApi.update(archiveUuid, metadata, archiveFilePath, archiveCoverPath) }) { onArchiveUpdated(it) }

    @JvmStatic
    fun getArchiveList(callback: TapCloudSaveRequestCallback?) =
        request("getArchiveList", callback, { CloudSaveApi.list() }) { onArchiveListResult(it) }

    @JvmStatic
    fun getArchiveData(archiveUuid: String, archiveFileId: String, callback: TapCloudSaveRequestCallback?) =
        request("getArchiveData", callback, { CloudSaveApi.data(archiveUuid, archiveFileId) }) { onArchiveDataResult(it) }

    /** Runs [call] in the background and hands its result to [deliver], or its error to onRequestError. */
    private fun <T> request(func: String, callback: TapCloudSaveRequestCallback?, call: suspend () -> T, deliver: TapCloudSaveRequestCallback.(T) -> Unit) {
        runAsync {
            val sessionId = UUID.randomUUID().toString()
            CloudSaveTracker.trackStart(func, sessionId)
            runCatching { call() }.fold({
                CloudSaveTracker.trackSuccess(func, sessionId)
                callback?.deliver(it)
            }, {
                val error = it.toCloudSaveError()
                CloudSaveTracker.trackFail(func, sessionId, error.code, error.msg)
                callback?.onRequestError(error.code, error.msg)
            })
        }
    }
}
