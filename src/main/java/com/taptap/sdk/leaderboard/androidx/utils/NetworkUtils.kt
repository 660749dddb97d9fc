package com.taptap.sdk.leaderboard.androidx.utils

import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.leaderboard.repository.LeaderboardApi

internal object NetworkUtils {
    /** The leaderboard server's host for the game's region (the R&D build has its own). */
    fun getBaseUrl(isRnd: Boolean, options: TapTapSdkOptions): String = when (options.region) {
        RegionType.CN -> if (isRnd) "tapsdk.api.xdrnd.cn" else "tapsdk.tapapis.cn"
        RegionType.GLOBAL -> if (isRnd) "tapsdk.api.xdrnd.com" else "tapsdk.tapapis.com"
    }

    /** The leaderboard server's API at [baseUrl] (SDK_API_BASE_URL wins), for the game's client id. */
    fun provideApiService(baseUrl: String, options: TapTapSdkOptions) = LeaderboardApi(
        TapHttp.newBuilder("TapLeaderboard", "4.9.4").domain(baseUrl)
            .connectTimeout(10000).readTimeout(5000).writeTimeout(5000).build(),
        options.clientId,
    )
}
