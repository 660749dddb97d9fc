package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.bean.IdentityVerifyState

/** What the identity check asks of the start-up flow, and how the real-name dialog ends. */
interface ComplianceAuthorizationCallback {
    fun goToRealNameManual(isFirstCheck: Boolean)

    fun goToUnderReview()

    fun onCancel()

    fun onRealNameSuccess(identifyState: IdentityVerifyState)

    fun onCloseRealName()
}
