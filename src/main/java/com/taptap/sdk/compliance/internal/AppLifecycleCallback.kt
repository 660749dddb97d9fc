package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.compliance.model.TimingModel

/** Times play: heartbeats run while an activity is in front and the player may play. */
internal class AppLifecycleCallback : TapActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        if (TapComplianceInternal.canPlay) TimingModel.start()
    }

    override fun onActivityPaused(activity: Activity) {
        TimingModel.stop()
    }
}
