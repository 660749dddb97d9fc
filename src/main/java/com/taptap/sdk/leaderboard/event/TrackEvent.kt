package com.taptap.sdk.leaderboard.event

import kotlinx.coroutines.CoroutineScope

interface TrackEvent {

    val trackParams: TrackParams

    val coroutineScope: CoroutineScope

    fun submit()

    /**
     * sdk page track 事件数据类
     * @param action 事件名称
     * @param page 页面名称
     * @param objectType 事件类型
     * @param ctx 派生属性
     * @param extras 派生属性
     * @param args 派生属性
     */
    data class TrackParams(
        val action: String = "",
        val page: String = "",
        val objectType: String = "",
        val ctx: Map<String, String?> = emptyMap(),
        val extras: Map<String, String?> = emptyMap(),
        val args: Map<String, String?> = emptyMap()
    ) {
        // The function gets a copy, and its result, not the receiver, is what callers keep;
        // Builder relies on this to replace params.
        fun reduce(function: (TrackParams) -> TrackParams) = function(copy())
    }
}
