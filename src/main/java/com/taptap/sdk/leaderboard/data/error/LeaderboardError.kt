package com.taptap.sdk.leaderboard.data.error

/** The leaderboard errors the game can tell apart; [code] is the server's business code. */
enum class ErrorCode(val code: Int) {
    UNKNOWN(-1),
    INSUFFICIENT_SCOPES(403),
    LEADERBOARD_NOT_FOUND(404);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}

data class LeaderboardError(val code: ErrorCode, val message: String)
