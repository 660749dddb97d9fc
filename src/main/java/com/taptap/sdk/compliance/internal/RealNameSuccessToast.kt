/*
 * Shows the real-name success string from the app resources as a bottom toast, passing 20
 * converted with toPx.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.R
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.utils.TapToast

/**
 * 显示实名成功的提示信息
 * 在实名认证成功时显示相应提示
 */
internal fun showRealNameSuccessToast() {
    TapToast.showBottomToast(
        TapTapKit.context.getString(R.string.compliance_realname_success),
        20f.toPx()
    )
}
