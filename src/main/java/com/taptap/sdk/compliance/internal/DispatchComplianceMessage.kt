package com.taptap.sdk.compliance.internal

/**
 * 分发合规消息
 * 将合规消息分发给所有已注册的合规回调
 * @param code 消息代码
 * @param extra 附加信息
 */
internal fun deliverComplianceResult(
    code: Int,
    extra: Map<String, String>?
) {
    // Iterates a snapshot, so changes to the callback list during dispatch don't affect this loop.
    val callbacks = TapComplianceInternal.complianceCallbacks.toTypedArray()
    for (complianceCallback in callbacks) {
        complianceCallback.onComplianceResult(code, extra)
    }
}
