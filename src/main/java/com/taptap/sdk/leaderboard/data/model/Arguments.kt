package com.taptap.sdk.leaderboard.data.model

/** The board the leaderboard screen shows, and its collection (LeaderboardCollection.value). */
data class LeaderboardDialogArguments(val leaderboardId: String, val leaderboardCollection: String)

/** The player whose profile is opened; either id may be empty. */
data class UserProfileDialogArguments(val openId: String, val unionId: String)

/** The board and the player that the filter dialog shows. */
data class LeaderboardFilterArguments(val leaderboardId: String, val sdkUserId: String)
