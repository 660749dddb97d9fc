/*
 * Looks up the three views once, at construction, and requireViewById throws if the layout lacks
 * one. When attachToParent is true, inflate returns parent, so the lookups search the whole
 * parent.
 */
package com.taptap.sdk.leaderboard.androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.leaderboard.R

/** The views of layout leaderboard_view_empty_tips, as a view binding gives them. */
internal class LeaderboardViewEmptyTipsBinding private constructor(root: View) {
    val ivEmptyIcon: ImageView = root.requireViewById<ImageView>(R.id.iv_empty_icon)
    val tvEmptyTitle: TextView = root.requireViewById<TextView>(R.id.tv_empty_title)
    val tvEmptyDescription: TextView = root.requireViewById<TextView>(R.id.tv_empty_description)

    companion object {
        // With a null parent, the root is inflated without parent layout parameters.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            LeaderboardViewEmptyTipsBinding(inflater.inflate(R.layout.leaderboard_view_empty_tips, parent, attachToParent))
    }
}
