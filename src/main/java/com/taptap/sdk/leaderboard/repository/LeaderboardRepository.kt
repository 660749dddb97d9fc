package com.taptap.sdk.leaderboard.repository

import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest

/** The leaderboard requests, made as the signed-in player that [initializerService] names. */
internal class LeaderboardRepository(private val api: LeaderboardApi, private val initializerService: InitializerService) {
    private val token get() = initializerService.getAccessToken()

    suspend fun submitScores(scores: List<SubmitScoresRequest.ScoreItem>) = api.submitScores(token, SubmitScoresRequest(scores))

    suspend fun loadCurrentPlayerScore(leaderboardId: String, collection: String, sdkUserId: String?) =
        api.userScore(token, board(leaderboardId, collection) + ("sdk_user_id" to sdkUserId))

    /** One page of the board, from [page] (a response's nextPage) or from the top. */
    suspend fun loadScores(leaderboardId: String, collection: String, openId: String?, sdkUserId: String?, page: String? = null) =
        api.scores(token, board(leaderboardId, collection) + mapOf("open_id" to openId, "sdk_user_id" to sdkUserId, "page" to page))

    /** The scores around the player's, [limit] of them at most (null: the server's number). */
    suspend fun loadPlayerCenteredScores(leaderboardId: String, collection: String, sdkUserId: String?, limit: Int?) =
        api.centeredScores(token, board(leaderboardId, collection) + mapOf("sdk_user_id" to sdkUserId, "limit" to limit?.toString()))

    private fun board(leaderboardId: String, collection: String) =
        mapOf<String, String?>("leaderboard_id" to leaderboardId, "collection" to collection)
}
