/*
 * Wraps one nullable code string for kotlinx.serialization; a missing field decodes as null.
 */
package com.taptap.sdk.review.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class TapCrossAppCode(
    var code: String? = null,
)
