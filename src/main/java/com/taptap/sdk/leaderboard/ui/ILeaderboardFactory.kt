package com.taptap.sdk.leaderboard.ui

/** The leaderboard UI factory that LeaderboardFactoryProvider loads by name; nothing asks it for anything yet. */
internal interface ILeaderboardFactory
