/*
 * Shows a dialog titled with the board id, with a loading message at first, and asks
 * TapTapLeaderboard for the given player's score on the public collection. When the answer
 * arrives, the message is replaced by a formatted row or by the error text. newInstance puts the
 * board id and player id in the arguments bundle, and onCreateDialog reads them back. The positive
 * button opens the whole public board for the same id, even while the score is still loading.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.taptap.sdk.kit.internal.callback.LeaderboardCallback
import com.taptap.sdk.leaderboard.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.target.FragmentActivityTarget
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.model.LeaderboardFilterArguments
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse

/**
 * A dialog with one player's score and rank on a board, and a button that opens the whole board.
 * The callback gets code 0 and the text shown, or the error's code and message.
 */
@Suppress("DEPRECATION")
internal class AndroidxLeaderboardFilterDialogFragment : DialogFragment() {
    /**
     * Only newInstance sets this, and it is not stored in the arguments bundle. While it is null,
     * a result only changes the message.
     */
    private var callback: LeaderboardCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val id = arguments.getString(ARG_ID).orEmpty()
        val dialog = AlertDialog.Builder(activity).setTitle(id).setMessage(R.string.leaderboard_loading)
            .setPositiveButton(R.string.leaderboard_open) { _, _ ->
                TapTapLeaderboard.openLeaderboard(activity, id, LeaderboardCollection.PUBLIC.value)
            }.create()
        // Both answers go through this lambda, so the dialog and the callback get the same code
        // and text. It returns Unit so it can be the body of the callback's expression-bodied
        // methods.
        val show = { code: Int, text: String ->
            dialog.setMessage(text)
            callback?.onLeaderboardResult(code, text)
            Unit
        }
        TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(id, LeaderboardCollection.PUBLIC, arguments.getString(ARG_USER),
            object : ITapTapLeaderboardResponseCallback<UserScoreResponse> {
                // A present score gives the row string with rank, name and score, in that order. A
                // null score gives the empty-title string and still reports code 0.
                override fun onSuccess(data: UserScoreResponse): Unit = show(0, data.score?.let {
                    dialog.context.getString(R.string.leaderboard_row, it.rank, it.name, it.score)
                } ?: dialog.context.getString(R.string.leaderboard_empty_title))

                override fun onFailure(code: Int, message: String): Unit = show(code, message)
            })
        return dialog
    }

    fun show(target: FragmentActivityTarget) = show(target.activity.fragmentManager, TAG)

    companion object {
        private const val TAG = "LeaderboardFilterDialog"
        private const val ARG_ID = "leaderboard_id"
        private const val ARG_USER = "sdk_user_id"

        fun newInstance(arguments: LeaderboardFilterArguments, callback: LeaderboardCallback) =
            AndroidxLeaderboardFilterDialogFragment().apply {
                setArguments(Bundle().apply {
                    putString(ARG_ID, arguments.leaderboardId)
                    putString(ARG_USER, arguments.sdkUserId)
                })
                this.callback = callback
            }
    }
}
