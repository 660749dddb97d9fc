/*
 * Routes a playability check into the compliance flow: a true flag passes the check result to
 * handleUnlimitedAge, false emits code 500, and a failure is forwarded to the bound callback
 * before code 1200 is emitted with a description.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * 可玩性检查回调处理类
 * 处理可玩性检查结果，处理用户可玩性状态和成年状态
 */
class CheckPlayableCallback : TapTapCallback<Pair<Boolean,CheckPlayResult>> {
    private var bindCallback: TapTapCallback<Any?>? = null

    constructor(callback: TapTapCallback<Any?>?) {
        this.bindCallback = callback
    }

    override fun onSuccess(result: Pair<Boolean,CheckPlayResult>) {
        if(result.first){
            //检查结果为 true 时，交由 handleUnlimitedAge 处理返回的检查结果
            TapComplianceInternal.handleUnlimitedAge(result.second)
        }else{
            //返回500给厂商
            TapComplianceInternal.notifyMessageInternal(500)
        }
        // Runs after either branch, so the bound callback learns only that the check finished,
        // never its outcome; a null callback is skipped.
        bindCallback?.onSuccess(null)
    }

    override fun onFail(exception: TapTapException) {
        bindCallback?.onFail(exception)
        TapComplianceInternal.notifyMessageInternal(1200, mapOf("description" to "网络异常，请稍后重试"))
    }
}
