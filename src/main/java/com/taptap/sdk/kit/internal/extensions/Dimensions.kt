package com.taptap.sdk.kit.internal.extensions

import android.util.TypedValue
import com.taptap.sdk.kit.internal.TapTapKit

/** This many dp in pixels on the device's screen. */
fun Float.toPx(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, TapTapKit.context.resources.displayMetrics).toInt()
