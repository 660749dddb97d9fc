/*
 * Describes a screen's state as loading, a success carrying data, or an error message.
 */
package com.taptap.sdk.leaderboard.ui

sealed class UiState<out T> {
    object Loading : UiState<Nothing>()
    data class Success<T>(val data: T) : UiState<T>()
    data class Error(val message: String) : UiState<Nothing>()
}
