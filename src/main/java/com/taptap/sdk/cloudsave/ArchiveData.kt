package com.taptap.sdk.cloudsave

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One archive of the account as the cloud save server lists it. */
@Serializable
class ArchiveData(
    val uuid: String,
    @SerialName("file_id")
    val fileId: String,
    @SerialName("modified_time")
    val modifiedTime: Long,
    val extra: String
)
