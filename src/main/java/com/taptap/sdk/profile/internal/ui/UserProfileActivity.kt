/*
 * Hosts the profile screen. The activity adds a UserProfileFragment once, with its own extras as
 * the arguments. The fragment keeps one UiState, which every load moves through Loading to Success
 * or Error and which render draws. The profile load and the follow toggle both go through update,
 * and the toggle works only from a Success state.
 */
package com.taptap.sdk.profile.internal.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.taptap.sdk.profile.R
import com.taptap.sdk.profile.androidx.internal.base.BaseProfileFragment
import com.taptap.sdk.profile.internal.network.api.UserProfileApi
import com.taptap.sdk.profile.internal.network.response.UserProfileResponse
import com.taptap.sdk.profile.internal.repo.UserProfileRepository
import com.taptap.sdk.profile.internal.utils.LoginHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** A player's profile; started with the extras "open_id" and "union_id" (either may be empty). */
class UserProfileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored activity gets its fragment back from the fragment manager, so adding it again
        // would show two.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .add(android.R.id.content, UserProfileFragment().apply { arguments = intent.extras ?: Bundle() }).commit()
        }
    }
}

/** Loads the profile, shows it, and lets a signed-in player follow or unfollow someone else. */
class UserProfileFragment : BaseProfileFragment() {
    override val trackPage = "user_profile"
    /**
     * Created on first use.
     */
    private val repository by lazy { UserProfileRepository(UserProfileApi.create()) }
    private val scope = MainScope()
    private var state: UiState<UserProfileResponse> = UiState.Loading
    /**
     * Missing ids read as "", e.g. when the screen is opened from the community page with only
     * open_id.
     */
    private val openId get() = arguments.getString("open_id").orEmpty()
    private val unionId get() = arguments.getString("union_id").orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.profile_user, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.profile_follow)!!.setOnClickListener { toggleFollow() }
        // The click listener is set before the load starts; taps while loading are ignored by
        // toggleFollow's guard.
        update { UiState.Success(repository.getUserProfile(openId, unionId)) }
    }

    override fun initElementTrackers() {
        registerElementTracker(view!!.findViewById(R.id.profile_follow)!!, trackPage, "follow_button")
    }

    override fun onDestroy() {
        // Cancels pending loads and follow calls when the fragment is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    private fun toggleFollow() {
        // update sets Loading before its request, so a second tap during a follow call returns
        // here.
        val profile = (state as? UiState.Success)?.data ?: return
        update {
            val id = profile.user.sdkUserId
            // A null following counts as not following, so the tap follows.
            val friendship = if (profile.friendship.following == true) repository.unfollow(id) else repository.follow(id)
            // Keeps the loaded profile and replaces only its friendship with the server's answer.
            UiState.Success(profile.copy(friendship = UserProfileResponse.Friendship(friendship.followedBy, friendship.following)))
        }
    }

    private fun update(load: suspend () -> UiState<UserProfileResponse>) {
        // Renders at once, so the loading text shows before the request starts.
        state = UiState.Loading
        render()
        scope.launch {
            state = try {
                load()
            } catch (e: Exception) {
                // On failure the state keeps only the message, so render blanks the profile fields
                // and hides the follow button.
                UiState.Error(e.message ?: e.toString())
            }
            render()
        }
    }

    private fun render() {
        // Without a view, e.g. when a load finishes after the view is gone, the state is kept but
        // nothing is drawn.
        val root = view ?: return
        val current = state
        val profile = (current as? UiState.Success)?.data
        fun text(id: Int) = root.findViewById<TextView>(id)!!
        text(R.id.profile_state).text = when (current) {
            is UiState.Loading -> getString(R.string.profile_loading)
            is UiState.Error -> current.message
            is UiState.Success -> ""
        }
        text(R.id.profile_name).text = profile?.user?.name.orEmpty()
        text(R.id.profile_spent).text = profile?.spentTips.orEmpty()
        text(R.id.profile_achievement).text = profile?.achievement?.let {
            // For example, 3 completed out of 10 fills the string's two arguments with 3 and 10.
            getString(R.string.profile_achievement, it.completedCount, it.achievementsTotal)
        }.orEmpty()
        text(R.id.profile_follow).apply {
            // Shown only when there is a loaded profile, the player is signed in, and the profile
            // is not the player's own.
            visibility = if (profile != null && LoginHelper.isLogin() && !LoginHelper.isPlayerSelf(openId, unionId)) View.VISIBLE else View.GONE
            setText(if (profile?.friendship?.following == true) R.string.profile_unfollow else R.string.profile_follow)
        }
    }
}
