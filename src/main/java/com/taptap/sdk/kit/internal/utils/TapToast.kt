package com.taptap.sdk.kit.internal.utils

import android.view.Gravity
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit

object TapToast {
    /** A short toast centred at the bottom, [yOffset] pixels up. */
    fun showBottomToast(text: String, yOffset: Int) {
        Toast.makeText(TapTapKit.context, text, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)
        }.show()
    }
}
