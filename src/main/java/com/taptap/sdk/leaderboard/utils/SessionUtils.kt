/*
 * Makes a new random UUID string on each call, used as a session id.
 */
package com.taptap.sdk.leaderboard.utils

import java.util.UUID

object SessionUtils {
    fun generateSessionId(): String = UUID.randomUUID().toString()
}
