package com.taptap.sdk.common.model

import kotlinx.serialization.Serializable

/** An image as the SDK's servers give it. */
@Serializable
class Image(val url: String = "")
