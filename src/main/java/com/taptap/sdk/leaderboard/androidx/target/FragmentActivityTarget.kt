package com.taptap.sdk.leaderboard.androidx.target

import android.app.Activity

/** The activity a leaderboard dialog is shown in. */
internal class FragmentActivityTarget(val activity: Activity)
