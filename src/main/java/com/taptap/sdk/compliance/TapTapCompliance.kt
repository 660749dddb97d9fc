package com.taptap.sdk.compliance

import android.app.Activity

object TapTapCompliance {
    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
    }

    @JvmStatic
    fun startup(activity: Activity, userId: String) {
    }
}
