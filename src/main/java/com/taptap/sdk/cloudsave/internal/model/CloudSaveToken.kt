/*
 * Carries a key id and a MAC key, read from the serialized fields "kid" and "key".
 */
package com.taptap.sdk.cloudsave.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both properties have defaults, so a field missing from the input decodes to an empty string
 * rather than failing.
 */
@Serializable
internal data class CloudSaveToken(
    @SerialName("kid")
    val kid: String = "",
    @SerialName("key")
    val macKey: String = ""
)
