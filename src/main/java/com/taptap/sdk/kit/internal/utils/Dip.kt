package com.taptap.sdk.kit.internal.utils

import com.taptap.sdk.kit.internal.extensions.toPx

/** This many dp in pixels on the device's screen. */
fun Int.getDip(): Int = toFloat().toPx()
