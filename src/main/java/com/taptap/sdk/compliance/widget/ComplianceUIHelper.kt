/*
 * Every dialog here is built by dialog() from a layout and made non-cancelable, and each button
 * dismisses its dialog before running the caller's callback. Only the loading dialog is held in a
 * field, so dismissLoading can close it from anywhere; the other two are not held.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.taptap.sdk.compliance.R

/** The anti-addiction flow's dialogs: loading, real-name verification and under review. */
internal object ComplianceUIHelper {
    private var loading: Dialog? = null

    fun showLoading(activity: Activity) {
        // Closes any earlier loading dialog first, so two calls never leave one on screen with no
        // reference to it.
        dismissLoading()
        loading = dialog(activity, R.layout.compliance_dialog_loading).apply { show() }
    }

    fun dismissLoading() {
        loading?.dismiss()
        loading = null
    }

    fun showRealNameDialog(activity: Activity, onVerify: () -> Unit, onClose: () -> Unit) {
        val dialog = dialog(activity, R.layout.compliance_dialog_realname)
        dialog.requireViewById<View>(R.id.compliance_verify).setOnClickListener { dialog.dismiss(); onVerify() }
        dialog.requireViewById<View>(R.id.compliance_close).setOnClickListener { dialog.dismiss(); onClose() }
        dialog.show()
    }

    fun showUnderReviewDialog(activity: Activity, onClose: () -> Unit) {
        val dialog = dialog(activity, R.layout.compliance_dialog_review)
        dialog.requireViewById<View>(R.id.compliance_close).setOnClickListener { dialog.dismiss(); onClose() }
        dialog.show()
    }

    private fun dialog(activity: Activity, layout: Int) = Dialog(activity).apply {
        setContentView(layout)
        setCancelable(false)
    }
}
