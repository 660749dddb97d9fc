package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

/** One module's start-up work, run once by TapTapSdk.init after the tasks it depends on. */
interface InitializeTask {
    fun execute(context: Context, options: TapTapSdkOptions)
}
