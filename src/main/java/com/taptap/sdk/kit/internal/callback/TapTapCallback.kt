/*
 * Receives an async result: success, failure, or cancel, which does nothing by default.
 */
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onFail(exception: TapTapException)

    fun onCancel() {
    }
}
