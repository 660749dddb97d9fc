package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.internal.TapComplianceInternal

object TapTapCompliance {
    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.complianceCallbacks.add(callback)
    }

    /** Runs the anti-addiction start-up for the signed-in player [userId] (their unionId). */
    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        TapComplianceInternal.startup(activity, userId)
    }
}
