/*
 * Reads the board id and collection from the intent, starts collecting the view model's state into
 * render, then requests the first page. render rebuilds the screen from scratch for each state,
 * and More asks for the page named by the current Success state's nextPage. This instance owns its
 * scope and store and releases both in onDestroy.
 */
package com.taptap.sdk.leaderboard.androidx.delegate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.components.EmptyTipsView
import com.taptap.sdk.leaderboard.androidx.utils.viewModels
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.ui.UiState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The leaderboard screen: the board's players in rank order, a page at a time ("More" loads the
 * next); the empty tips when the board has no scores or could not be loaded. A row opens the
 * player's profile.
 */
class LeaderboardDelegateActivity : Activity() {
    /**
     * A plain Activity is not a ViewModelStoreOwner, so the view model lives in this store; a
     * recreated activity gets a new store and loads again.
     */
    private val store = ViewModelStore()
    private val viewModel: LeaderboardViewModel by viewModels { store }
    private val scope = MainScope()
    private lateinit var rows: LinearLayout
    private lateinit var more: Button
    private lateinit var loading: View
    private lateinit var tips: EmptyTipsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.leaderboard_activity)
        rows = requireViewById<LinearLayout>(R.id.leaderboard_rows)
        more = requireViewById<Button>(R.id.leaderboard_more)
        loading = requireViewById<View>(R.id.leaderboard_loading)
        tips = requireViewById<EmptyTipsView>(R.id.leaderboard_empty)
        // Missing extras become empty strings, not null.
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        val collection = intent.getStringExtra(EXTRA_COLLECTION).orEmpty()
        more.setOnClickListener {
            // Outside a Success state, this passes null as the page.
            viewModel.load(id, collection, (viewModel.state.value as? UiState.Success)?.data?.nextPage)
        }
        scope.launch { viewModel.state.collect(::render) }
        viewModel.load(id, collection)
    }

    private fun render(state: UiState<LeaderboardScoresResponse>) {
        // Every tips state carries the screen orientation from the SDK options.
        val orientation = LeaderboardInitializeTask.sdkOptions.screenOrientation
        loading.visibility = if (state is UiState.Loading) View.VISIBLE else View.GONE
        // Rows are cleared and More is hidden for every state, so the rows show only the latest
        // Success's scores, and the list is empty while loading.
        rows.removeAllViews()
        more.visibility = View.GONE
        when (state) {
            is UiState.Success -> {
                state.data.leaderboard?.let { title = it.name }
                state.data.scores.forEach { score ->
                    rows.addView(TextView(this).apply {
                        text = getString(R.string.leaderboard_row, score.rank, score.name, score.score)
                        // The listener captures this row's score, so each row opens its own
                        // player's profile.
                        setOnClickListener { TapTapLeaderboard.showTapUserProfile(this@LeaderboardDelegateActivity, score.openId, score.unionId) }
                    })
                }
                if (state.data.nextPage.isNotEmpty()) more.visibility = View.VISIBLE
                // Non-empty scores give the Default tips state; no scores give the Empty state
                // with the empty icon and texts.
                tips.setState(if (state.data.scores.isNotEmpty()) EmptyTipsView.State.Default(orientation) else EmptyTipsView.State.Empty(
                    R.drawable.leaderboard_empty_icon, getString(R.string.leaderboard_empty_title),
                    getString(R.string.leaderboard_empty_description), orientation))
            }

            is UiState.Error -> tips.setState(EmptyTipsView.State.Empty(
                R.drawable.leaderboard_error_icon, getString(R.string.leaderboard_error_title), state.message, orientation))

            // Loading needs nothing more, because the spinner was shown and the rows were cleared
            // above.
            UiState.Loading -> Unit
        }
    }

    override fun onDestroy() {
        // The collector is cancelled before the store is cleared, so render gets no state once the
        // view model is cleared.
        scope.cancel()
        store.clear()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ID = "leaderboard_id"
        private const val EXTRA_COLLECTION = "leaderboard_collection"

        /**
         * Its extras are the ones onCreate reads back.
         */
        fun createIntent(activity: Activity, arguments: LeaderboardDialogArguments): Intent =
            Intent(activity, LeaderboardDelegateActivity::class.java)
                .putExtra(EXTRA_ID, arguments.leaderboardId)
                .putExtra(EXTRA_COLLECTION, arguments.leaderboardCollection)
    }
}
