package com.taptap.sdk.leaderboard.androidx.utils

import android.view.View
import android.view.ViewGroup

internal object ViewUtils {
    /** Changes this view's layout params, as type T, with [block] and sets them again. */
    inline fun <reified T : ViewGroup.LayoutParams> View.updateLayoutParams(block: T.() -> Unit) {
        layoutParams = (layoutParams as T).apply(block)
    }
}
