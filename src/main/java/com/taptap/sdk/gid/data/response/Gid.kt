/*
 * Holds a serializable id; updatedAt is excluded from serialization and so takes its default, the
 * time the object is created or decoded.
 */
package com.taptap.sdk.gid.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Gid(
    @SerialName("id") val id: String,
    @Transient val updatedAt: Long = System.currentTimeMillis()
)
