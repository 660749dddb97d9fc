package com.taptap.sdk.cloudsave

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback

object TapTapCloudSave {
    @JvmStatic
    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) {
    }

    @JvmStatic
    fun createArchive(metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?, callback: TapCloudSaveRequestCallback?) {
    }

    @JvmStatic
    fun updateArchive(archiveUuid: String, metadata: ArchiveMetadata, archiveFilePath: String, archiveCoverPath: String?, callback: TapCloudSaveRequestCallback?) {
    }

    @JvmStatic
    fun getArchiveList(callback: TapCloudSaveRequestCallback?) {
    }

    @JvmStatic
    fun getArchiveData(archiveUuid: String, archiveFileId: String, callback: TapCloudSaveRequestCallback?) {
    }
}
