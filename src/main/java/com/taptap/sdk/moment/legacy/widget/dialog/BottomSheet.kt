package com.taptap.sdk.moment.legacy.widget.dialog

import android.app.Dialog
import android.content.Context

/** A sheet of actions over the community page; closing the page takes a showing one down. */
class BottomSheet(context: Context) : Dialog(context) {
    override fun onStart() {
        super.onStart()
        showing = this
    }

    override fun onStop() {
        super.onStop()
        if (showing === this) showing = null
    }

    companion object {
        private var showing: BottomSheet? = null

        @JvmStatic
        fun dismissWhenShow() {
            showing?.dismiss()
            showing = null
        }
    }
}
