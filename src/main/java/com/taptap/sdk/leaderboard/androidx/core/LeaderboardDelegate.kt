package com.taptap.sdk.leaderboard.androidx.core

import com.taptap.sdk.leaderboard.core.LeaderboardInterface

/**
 * The implementation that TapTapLeaderboard calls through. Arguments keep their meaning on the way:
 * TapTapLeaderboard's sdkUserId and openId land on the parameters of those names.
 */
internal class LeaderboardDelegate(impl: LeaderboardInterface) : LeaderboardInterface by impl
