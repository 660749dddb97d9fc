/*
 * Leaderboard service that opens the filter dialog for one leaderboard and SDK user, passing the
 * caller's callback into the dialog.
 */
package com.taptap.sdk.leaderboard.androidx

import android.app.Fragment
import com.taptap.sdk.kit.internal.callback.LeaderboardCallback
import com.taptap.sdk.leaderboard.androidx.dialog.AndroidxLeaderboardFilterDialogFragment
import com.taptap.sdk.leaderboard.androidx.target.FragmentActivityTarget
import com.taptap.sdk.leaderboard.api.LeaderboardService
import com.taptap.sdk.leaderboard.data.model.LeaderboardFilterArguments
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class LeaderboardServiceImpl : LeaderboardService {

    /**
     * Takes a platform android.app.Fragment, and only its activity is used.
     */
    override fun showLeaderboard(
        fragment: Fragment,
        leaderboardId: String,
        sdkUserId: String,
        callback: LeaderboardCallback
    ) {
        // The leaderboard and user ids travel in LeaderboardFilterArguments, while the callback is
        // handed to the dialog separately.
        val dialog = AndroidxLeaderboardFilterDialogFragment.newInstance(
            LeaderboardFilterArguments(
                leaderboardId = leaderboardId,
                sdkUserId = sdkUserId,
            ),
            callback = callback
        )
        // checkNotNull throws IllegalStateException if the fragment is not attached. The dialog
        // is hosted by the activity, not by the fragment.
        dialog.show(FragmentActivityTarget(checkNotNull(fragment.activity)))
    }
}
