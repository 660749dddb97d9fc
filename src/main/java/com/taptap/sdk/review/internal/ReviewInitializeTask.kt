package com.taptap.sdk.review.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.task.InitializeTask

/** Keeps the game's options for TapTapReview. */
class ReviewInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        sdkOptions = options
    }

    companion object {
        /** Null until TapTapSdk.init has run. */
        var sdkOptions: TapTapSdkOptions? = null
    }
}
