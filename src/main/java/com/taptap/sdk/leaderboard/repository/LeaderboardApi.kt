/*
 * Builds each request on the shared TapHttp client and runs it through call. call adds the client
 * id, the non-null query values and the token header, then decodes the JSON into the wanted type
 * and returns a Result. submitScores sends its request as a JSON body with an empty query map. The
 * three reads differ only in path and response type.
 */
package com.taptap.sdk.leaderboard.repository

import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapHttpParam
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The leaderboard server, for one game: each request names the game's [clientId] and carries the
 * player's token as `Authorization: MAC id="<token id>"`. A null query value is left out.
 */
internal class LeaderboardApi(private val http: TapHttp, private val clientId: String) {
    suspend fun submitScores(token: String?, request: SubmitScoresRequest) = call<SubmitScoresResponse>(
        http.post("/leaderboard/v1/scores").body(TapJson.json.encodeToString(SubmitScoresRequest.serializer(), request)),
        token, emptyMap())

    suspend fun userScore(token: String?, query: Map<String, String?>) =
        call<UserScoreResponse>(http["/leaderboard/v1/user-score"], token, query)

    suspend fun scores(token: String?, query: Map<String, String?>) =
        call<LeaderboardScoresResponse>(http["/leaderboard/v1/scores"], token, query)

    suspend fun centeredScores(token: String?, query: Map<String, String?>) =
        call<LeaderboardScoresResponse>(http["/leaderboard/v1/centered-scores"], token, query)

    private suspend inline fun <reified T> call(param: TapHttpParam, token: String?, query: Map<String, String?>): Result<T> {
        param.addQuery("client_id", clientId)
        // For example, "sdk_user_id" to null and "page" to "p2" adds only page=p2.
        query.forEach { (key, value) -> value?.let { param.addQuery(key, it) } }
        // When no player is signed in, the token is null and the request goes out without an
        // Authorization header.
        token?.let { param.addHeader("Authorization", "MAC id=\"$it\"") }
        // The parser's lambda decodes the JSON element as T with the shared TapJson settings, and
        // returns null when the element is null.
        return TapHttpCall(param, TapHttpParser.SdkDefaultParser { it?.let { TapJson.json.decodeFromJsonElement<T>(it) } })
            .enqueueResult()
    }
}
