package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.extensions.toPx

object DeviceUtils {
    /** The screen's width and height in pixels. */
    @JvmStatic
    fun getDeviceSize(context: Context): IntArray =
        context.resources.displayMetrics.let { intArrayOf(it.widthPixels, it.heightPixels) }
}

/** [dp] density-independent pixels in pixels. */
fun getDip(dp: Float): Int = dp.toPx()
