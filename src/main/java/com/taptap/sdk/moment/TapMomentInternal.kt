package com.taptap.sdk.moment

import com.taptap.sdk.initializer.api.model.RegionType

/**
 * @hide
 * 全局配置
 */
internal object TapMomentInternal {
    /**
     * 初始化时的参数
     */
    var regionType: RegionType = RegionType.CN

    /**
     * 客户端 ClientID
     */
    var clientId: String = ""

    /**
     * 当前的发布操作会话
     */
    var currentPublishSessionId: String = ""
}
