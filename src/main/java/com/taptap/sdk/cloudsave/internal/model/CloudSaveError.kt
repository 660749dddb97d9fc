/*
 * Decoded error reply; absent fields fall back to code -1 and empty text.
 */
package com.taptap.sdk.cloudsave.internal.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CloudSaveError(
    val code: Int = -1,
    val msg: String = "",
    val error: String = ""
)
