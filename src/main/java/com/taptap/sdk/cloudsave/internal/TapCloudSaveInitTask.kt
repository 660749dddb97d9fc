package com.taptap.sdk.cloudsave.internal

import android.content.Context
import com.taptap.sdk.cloudsave.internal.track.CloudSaveTracker
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.task.InitializeTask

/** Keeps the SDK options for the cloud save requests and reports the module's init event. */
class TapCloudSaveInitTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        CloudSaveApi.options = options
        CloudSaveTracker.trackInit()
    }
}
