/*
 * Open base exception, carrying only a message, that TapTapCallback.onFail is given.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String) : Exception(message)
