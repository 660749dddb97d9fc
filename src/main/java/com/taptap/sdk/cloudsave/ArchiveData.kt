package com.taptap.sdk.cloudsave

class ArchiveData(
    val uuid: String,
    val fileId: String,
    val modifiedTime: Long,
    val extra: String
)
