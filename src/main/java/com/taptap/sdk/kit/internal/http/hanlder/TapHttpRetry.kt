package com.taptap.sdk.kit.internal.http.hanlder

import java.io.IOException

fun interface TapHttpRetry {
    /** Milliseconds to wait before try number [attempt] + 1 after [error], or null to give up. */
    fun delayBefore(attempt: Int, error: Throwable): Long?

    /** Retries only when the server could not be reached, waiting as [backoffHandler] says. */
    class SdkDefault(private val backoffHandler: TapHttpBackoff) : TapHttpRetry {
        override fun delayBefore(attempt: Int, error: Throwable) =
            if (error is IOException) backoffHandler.delayFor(attempt) else null
    }
}

/** Exponential backoff: [baseMs], then twice as long each time, for at most [maxRetries] retries. */
class TapHttpBackoff(private val maxRetries: Int = 2, private val baseMs: Long = 500) {
    fun delayFor(attempt: Int): Long? = if (attempt > maxRetries) null else baseMs shl (attempt - 1)
}
