/*
 * Sizes a view to 60% of the device's shorter side plus getDip(84f). The height is set this way in
 * portrait and the width in landscape, and the other axis fills the parent.
 */
package com.taptap.sdk.moment.wrapper

import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.moment.model.Orientation

object ViewSizeUtils {

    @JvmStatic
    fun update(view: View?, orientation: Orientation) {
        if (view == null) return
        val arr = DeviceUtils.getDeviceSize(view.context)
        // On a 1080×2340 device the shorter side is 1080, so the sized axis becomes 648 plus
        // getDip(84f).
        val minDeviceSize = arr[0].coerceAtMost(arr[1])
        // When the device size is zero or negative, the view is left untouched.
        if (minDeviceSize <= 0) return

        // Orientations other than portrait and landscape return without changing anything.
        val layoutParams = when (orientation) {
            Orientation.PORTRAIT -> {
                // This changes the view's existing params object in place.
                view.layoutParams.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = (minDeviceSize * 0.6).toInt() + getDip(84f)
                }
            }

            Orientation.LANDSCAPE -> {
                view.layoutParams.apply {
                    width = (minDeviceSize * 0.6).toInt() + getDip(84f)
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }

            else -> return
        }
        // Assigning the params back makes the view apply its new size.
        view.layoutParams = layoutParams
    }

}
