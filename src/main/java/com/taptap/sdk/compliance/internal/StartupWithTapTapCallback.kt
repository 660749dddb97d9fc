/*
 * Handles the real-name config fetch at startup: both outcomes first dismiss the loading UI, then
 * success moves on to user identification in the activity, while failure logs the error and emits
 * code 1200 with a description.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * 带TapTap的启动回调
 * 处理使用TapTap实名认证时的启动流程，包括获取实名配置等
 */
class StartupWithTapTapCallback(private val activity: Activity) : TapTapCallback<RealNameConfig?> {
    override fun onSuccess(result: RealNameConfig?) {
        ComplianceUIHelper.dismissLoading()
        // Identification proceeds even when the result is null; the config itself is only logged.
        TapComplianceInternal.checkUserIdentification(activity)
        logInfo("fetchRealNameConfig success: result=" + result)
    }

    override fun onFail(exception: TapTapException) {
        ComplianceUIHelper.dismissLoading()
        logError("fetchRealNameConfig fail: cause " + exception.message, exception)
        TapComplianceInternal.notifyMessageInternal(1200, mapOf("description" to  "应用配置参数无效"))
    }
}
