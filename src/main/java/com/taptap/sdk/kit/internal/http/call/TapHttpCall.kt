/*
 * Sends on Dispatchers.IO. On any exception it asks retry for a wait, then calls send again with
 * the next attempt number. With the defaults, IOExceptions wait 500 ms and then 1000 ms, and
 * attempt 3 gives up, so there are at most three sends.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.TapHttpParam
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Sends [param], retrying as [retry] says, and hands the answer to [parser]. */
class TapHttpCall<T>(
    private val param: TapHttpParam,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry = TapHttpRetry.SdkDefault(param.backoffHandler),
) {
    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) { send(1) }

    @Suppress("UNCHECKED_CAST")
    private suspend fun send(attempt: Int): Result<T> {
        val error = try {
            val body = param.http.client.newCall(param.toRequest()).execute().use { it.body?.string() ?: "" }
            // A null from the parser is still returned as success.
            return Result.success(parser.parse(body) as T)
        } catch (e: Exception) {
            e
        }
        val wait = retry.delayBefore(attempt, error) ?: return Result.failure(error)
        delay(wait)
        return send(attempt + 1)
    }
}
