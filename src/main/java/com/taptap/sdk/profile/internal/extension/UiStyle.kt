package com.taptap.sdk.profile.internal.extension

import android.content.res.Configuration
import com.taptap.sdk.kit.internal.TapTapKit

/** The screen's layout the profile pages show in, for their track events. */
val uiStyle: String
    get() = if (TapTapKit.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
