package com.taptap.sdk.moment

import android.content.res.Configuration
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.moment.model.Orientation

object TapTapMoment {
    /** Hears the community page's events by code (the codes MomentInitializeTask sends). */
    @JvmStatic
    var tapMomentCallback: TapMomentCallback? = null

    /** Shows the game's community page over the game, laid out for the screen's orientation. */
    @JvmStatic
    fun open() {
        val landscape = TapTapKit.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        Moment.openTapMoment((if (landscape) Orientation.LANDSCAPE else Orientation.PORTRAIT).ordinal)
    }

    fun interface TapMomentCallback {
        fun onCallback(code: Int, msg: String?)
    }
}
