/*
 * ViewModel factory that builds one LeaderboardRepository per factory instance from the SDK
 * options and shares it with every view model it creates. LeaderboardViewModel gets the
 * repository; LeaderApiViewModel also gets the resolved base URL.
 */
package com.taptap.sdk.leaderboard.androidx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.leaderboard.androidx.utils.NetworkUtils
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderApiViewModel
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.repository.LeaderboardRepository
import com.taptap.sdk.servicemanager.ServiceManager
import kotlin.reflect.KClass

internal class LeaderboardFactory(sdkOptions: TapTapSdkOptions) : ViewModelProvider.Factory {
    /**
     * Although lazy, this is resolved during construction, because the repository initializer
     * below reads it.
     */
    private val initializerService: InitializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }
    /**
     * The URL depends on TapTapKit.isRND() and the options, and is kept so LeaderApiViewModel
     * receives the same value the API service uses.
     */
    private val baseUrl = NetworkUtils.getBaseUrl(TapTapKit.isRND(), sdkOptions)
    /**
     * Property initializers run in declaration order, so baseUrl must stay declared above this
     * line.
     */
    private val repository = LeaderboardRepository(
        NetworkUtils.provideApiService(baseUrl, sdkOptions),
        initializerService
    )

    /**
     * isAssignableFrom matches when the requested class is the view model or one of its
     * supertypes, so a common supertype resolves to the first branch. The cast to T is unchecked,
     * and any other class throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return when {
            modelClass.java.isAssignableFrom(LeaderboardViewModel::class.java) -> LeaderboardViewModel(
                repository,
            )
            modelClass.java.isAssignableFrom(LeaderApiViewModel::class.java) -> LeaderApiViewModel(
                baseUrl,
                repository,
            )
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        } as T
    }
}
