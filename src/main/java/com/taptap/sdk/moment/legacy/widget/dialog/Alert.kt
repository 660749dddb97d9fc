/*
 * Confirmation dialog for closing the community page. Each answer is broadcast as a close_confirm
 * or close_cancel action, and only a confirm then closes the page through TapTapMomentPlatform.
 */
package com.taptap.sdk.moment.legacy.widget.dialog

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.moment.R
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform

/** Asks whether to close the community page: confirm closes it, cancel keeps it. */
class Alert : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.ttos_moment_dialog_alert, container, false).apply {
            findViewById<View>(R.id.tv_alert_negative)!!.setOnClickListener { answer(false) }
            findViewById<View>(R.id.tv_alert_positive)!!.setOnClickListener { answer(true) }
        }

    /**
     * Back or a tap outside counts as cancel, so the page keeps showing.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        answer(false)
    }

    /**
     * The broadcast is sent synchronously before the close is posted, so the receiver hears the
     * answer before the page's disappear event.
     */
    private fun answer(close: Boolean) {
        SimpleLocalBroadcastManager.getInstance()
            .sendBroadcast(if (close) "close_confirm.moment.taptap.action" else "close_cancel.moment.taptap.action", emptyMap())
        dismissAllowingStateLoss()
        if (close) TapTapMomentPlatform.closeMomentDialog()
    }

    companion object {
        const val TAG = "MomentAlert"
    }
}
