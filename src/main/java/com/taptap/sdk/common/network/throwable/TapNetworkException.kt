package com.taptap.sdk.common.network.throwable

import com.taptap.sdk.kit.internal.exception.TapTapException

/** A server's error answer: its [err] holds the code, the message and the API error word. */
class TapNetworkException(val err: Err) : TapTapException(err.msg) {
    class Err(val code: Int, val msg: String, val apiErr: ApiErr)

    /** The API error word, e.g. business_code_error or insufficient_scope. */
    class ApiErr(val err: String)
}
