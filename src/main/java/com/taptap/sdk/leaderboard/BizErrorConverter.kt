/*
 * Turns any failure into a LeaderboardError, using the API error kind for network exceptions and
 * UNKNOWN with the exception message for everything else.
 */
package com.taptap.sdk.leaderboard

import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.leaderboard.data.error.ErrorCode
import com.taptap.sdk.leaderboard.data.error.LeaderboardError

object BizErrorConverter {
    fun convert(error: Throwable): LeaderboardError {
        return when (error) {
            is TapNetworkException -> {
                // Only business_code_error keeps the server's own code, mapped through
                // ErrorCode.fromCode; insufficient_scope gets a fixed code, and any other kind
                // becomes UNKNOWN, each keeping the server message.
                when (error.err.apiErr.err) {
                    "business_code_error" -> LeaderboardError(
                        ErrorCode.fromCode(error.err.code),
                        error.err.msg
                    )

                    "insufficient_scope" -> LeaderboardError(
                        ErrorCode.INSUFFICIENT_SCOPES,
                        error.err.msg
                    )

                    else -> LeaderboardError(ErrorCode.UNKNOWN, error.err.msg)
                }
            }

            else -> LeaderboardError(ErrorCode.UNKNOWN, error.message ?: "未知错误")
        }
    }
}
