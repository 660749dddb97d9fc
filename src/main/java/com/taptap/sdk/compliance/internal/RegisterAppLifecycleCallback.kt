package com.taptap.sdk.compliance.internal

import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker

/**
 * 注册应用生命周期回调（可玩才执行）
 * 如果用户允许进入游戏，则注册应用生命周期回调监听器
 */
internal fun registerAppLifecycleCallbackIfPlayable() {
    // 可玩才执行
    if (TapComplianceInternal.canPlay) {
        // 将应用生命周期回调添加到TapActivityLifecycleTracker
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(TapComplianceInternal.appLifecycleCallback)
    }
}
