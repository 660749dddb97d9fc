package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.compliance.option.TapTapComplianceOptions

object TapTapSdk {
    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions? = null) {
    }
}
