/*
 * Turns a fetched user anti-addiction config into an IdentityVerifyState for the caller. On
 * success it writes a derived age limit into the state given at construction, sets the timer
 * interval to the policy heartbeat or 120, picks a new 32-character play-log session id, then lets
 * the config's age check choose success or failure. A failed fetch emits code 1200 before the
 * caller's onFail.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.getRandomString
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * 获取用户反作弊配置回调处理类
 * 处理用户实名认证配置，管理用户年龄验证状态和防沉迷检查
 */
class FetchUserAntiConfigCallback : TapTapCallback<UserAntiConfig> {
    private var callback: TapTapCallback<IdentityVerifyState>
    private var verifyState: IdentityVerifyState

    constructor(state: IdentityVerifyState, callback: TapTapCallback<IdentityVerifyState>) {
        this.verifyState = state
        this.callback = callback
    }

    override fun onSuccess(result: UserAntiConfig) {
        val state = verifyState
        val realState = result.realNameState
        // A missing real-name state or age limit returns here without notifying the callback at
        // all.
        if (realState == null) {
            return
        }

        val ageLimit = realState.ageLimit
        if (ageLimit == null) {
            return
        }

        val age: Int
        // A non-negative ageLimit is used as is; otherwise isAdult picks 110 for true and 100 for
        // false or null, e.g. ageLimit -1 with isAdult true gives 110.
        if (ageLimit.toInt() > -1) {
            age = ageLimit.toInt()
        } else {
            age = when (realState.isAdult) {
                true -> 110
                else -> 100
            }
        }

        state.ageLimit = age

        // 设置定时器间隔
        TimingModel.setTimingInterval(result.antiAddiction?.policyHeartbeatInterval ?: 120)
        // Set before the age check, so the session id changes even when the check then fails.
        PlayLogModel.sessionId = getRandomString(32)

        val ageCheckResult = result.ageCheckResult
        if (ageCheckResult == null || !ageCheckResult.allow) {
            // 年龄检查不通过，返回1100给厂商
            TapComplianceInternal.notifyMessageInternal(1100)
            callback.onFail(TapTapException("age check result: not allow"))
            return
        }

        callback.onSuccess(state)
    }

    override fun onFail(exception: TapTapException) {
        TapComplianceInternal.notifyMessageInternal(1200, mapOf("description" to "网络异常，请稍后重试"))
        callback.onFail(exception)
    }
}
