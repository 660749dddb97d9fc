/*
 * Models a screen's state as loading, a failure message, or loaded data.
 */
package com.taptap.sdk.profile.internal.ui

internal sealed class UiState<out T> {
    data class Success<out T>(val data: T): UiState<T>()
    data class Error(val message: String): UiState<Nothing>()
    object Loading: UiState<Nothing>()
}
