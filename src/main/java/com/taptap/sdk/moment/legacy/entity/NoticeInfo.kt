package com.taptap.sdk.moment.legacy.entity

import com.taptap.sdk.moment.TapCloudNotice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The community server's reminder for the signed-in player. */
@Serializable
class NoticeInfo(@SerialName("new_count") override val newCount: Int = 0) : TapCloudNotice
