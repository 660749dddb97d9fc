/*
 * Shows or hides an empty-result placeholder made of an icon, a title and a description, driven by
 * a State value. Callers pass a state to setState, which stores it in an observed property whose
 * change handler calls updateUI. updateUI then either hides the view for Default or fills and
 * sizes the child views for Empty.
 */
package com.taptap.sdk.leaderboard.androidx.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.leaderboard.androidx.databinding.LeaderboardViewEmptyTipsBinding
import com.taptap.sdk.leaderboard.androidx.utils.ViewUtils
import kotlin.properties.Delegates

internal class EmptyTipsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Inflated with attachToParent set to true, so the layout's views are added as children of
     * this FrameLayout during construction.
     */
    private val binding: LeaderboardViewEmptyTipsBinding =
        LeaderboardViewEmptyTipsBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * The observer runs on every assignment, even of an equal state, but not for the initial
     * Default(0), so nothing is hidden or filled until a state is first set.
     */
    private var curState: State by Delegates.observable(State.Default(0)) { _, oldValue, newValue ->
        updateUI(newValue)
    }

    internal fun updateUI(state: State) {
        when (state) {
            is State.Empty -> {
                visibility = VISIBLE

                binding.ivEmptyIcon.setImageResource(state.iconRes)

                binding.tvEmptyTitle.setText(state.title)

                binding.tvEmptyDescription.setText(state.description)

                // 0: full-size layout, 1: compact layout
                when (state.screenOrientation) {
                    // Full-size layout: a 200 by 160 dip icon, a 16 sp title and a 14 sp
                    // description, since textSize with a float is read in sp.
                    0 -> {
                        with(ViewUtils) {
                            binding.ivEmptyIcon.updateLayoutParams<ViewGroup.LayoutParams> {
                                width = 200.getDip()
                                height = 160.getDip()
                            }
                        }
                        binding.tvEmptyTitle.textSize = 16f
                        binding.tvEmptyDescription.textSize = 14f
                    }

                    // Compact layout. Any orientation value other than 0 or 1 leaves the icon and
                    // text sizes set by an earlier Empty state.
                    1 -> {
                        with(ViewUtils) {
                            binding.ivEmptyIcon.updateLayoutParams<ViewGroup.LayoutParams> {
                                width = 140.getDip()
                                height = 112.getDip()
                            }
                        }
                        binding.tvEmptyTitle.textSize = 14f
                        binding.tvEmptyDescription.textSize = 10f
                    }
                }
            }

            is State.Default -> {
                visibility = GONE
            }
        }
    }

    fun setState(state: State) {
        curState = state
    }


    internal sealed class State {

        data class Empty(
            @DrawableRes val iconRes: Int,
            val title: String,
            val description: String,
            val screenOrientation: Int
        ) : State()

        data class Default(val screenOrientation: Int) :
            State()
    }
}
