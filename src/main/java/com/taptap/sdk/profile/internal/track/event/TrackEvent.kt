/*
 * Describes a tracking event that carries its parameters and a coroutine scope and is sent through
 * submit.
 */
package com.taptap.sdk.profile.internal.track.event

import kotlinx.coroutines.CoroutineScope

interface TrackEvent {
    val trackParams: TrackParams
    val coroutineScope: CoroutineScope

    data class TrackParams(
        val action: String = "",
        val page: String = "",
        val objectType: String = "",
        val ctx: Map<String, String> = mapOf(),
        val extras: Map<String, String> = mapOf(),
        val args: Map<String, String> = mapOf(),
    ) {
        /**
         * The reducer receives a copy, and its return value, not this instance, is the result.
         */
        fun reduce(reducer: (TrackParams) -> TrackParams): TrackParams {
            val currentParams = copy()
            return reducer(currentParams)
        }
    }

    fun submit()
}
