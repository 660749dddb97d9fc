/*
 * Connects the authorization UI's outcomes to TapComplianceInternal for the given activity: manual
 * verification shows the real-name dialog, under-review shows its dialog, success binds the user
 * with the returned access token, closing emits code 9002, and cancel clears the running flag and
 * tracks a startup cancel.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.ComplianceAuthorizationCallback
import com.taptap.sdk.compliance.bean.IdentityVerifyState

/**
 * 前往TapTap快速认证回调处理类
 * 处理用户从启动页面到TapTap实名认证的跳转，以及认证成功和失败的情况
 */
class GoTapFastAuthCallback(private val activity: Activity, private val isManuallyEnable: Boolean) :
    ComplianceAuthorizationCallback  {

    override fun goToRealNameManual(isFirstCheck: Boolean) {
        TapComplianceInternal.showRealNameDialog(activity)
        // Set after the dialog is shown; onCancel reads this flag to label the cancel as manual or
        // fast verification.
        TapComplianceInternal.isManuallyVerify = isManuallyEnable
    }

    override fun goToUnderReview() {
        TapComplianceInternal.showUnderReviewDialog(activity)
    }

    override fun onCancel() {
        TapComplianceInternal.isRunning = false
        ComplianceTracker.trackCancel(
            "startup",
            TapComplianceInternal.currentSessionId,
            mapOf(
                "identity_verify_type" to if (TapComplianceInternal.isManuallyVerify) {
                    "manual_verify"
                } else {
                    "fast_verify"
                }
            )
        )
    }

    override fun onRealNameSuccess(identifyState: IdentityVerifyState) {
        TapComplianceInternal.isFirstUseTapRealName = true
        TapComplianceInternal.bindUser(identifyState.accessToken)
    }

    override fun onCloseRealName() {
        TapComplianceInternal.notifyMessageInternal(9002)
    }
}
