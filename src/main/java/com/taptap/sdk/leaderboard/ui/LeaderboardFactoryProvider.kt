/*
 * Picks one ILeaderboardFactory implementation at runtime by reflection and shares it through a
 * process-wide singleton. getInstance hands out the single provider, getFactory reads a lazy
 * property, and the first read runs loadFactoryByReflect, which tries the AndroidX class before
 * the Support class. A successful result is cached for all later calls.
 */
package com.taptap.sdk.leaderboard.ui

import android.util.Log
import org.joor.Reflect

/**
 * Provides factory instances for both AndroidX and Support library implementations
 */
internal class LeaderboardFactoryProvider private constructor() {

    @get:JvmName("lazyFactory") // keeps the delegate's getter apart from getFactory() on the JVM
    private val factory: ILeaderboardFactory by lazy {
        loadFactoryByReflect()
    }

    companion object {
        private const val TAG = "LeaderboardProvider"

        private const val ANDROIDX_LEADERBOARD_FACTORY =
            "com.taptap.sdk.leaderboard.androidx.AndroidXLeaderboardFactory"
        private const val SUPPORT_LEADERBOARD_FACTORY =
            "com.taptap.sdk.leaderboard.support.SupportLeaderboardFactory"

        /**
         * Volatile makes a provider written inside the lock visible to threads taking the unlocked
         * fast path.
         */
        @Volatile
        private var INSTANCE: LeaderboardFactoryProvider? = null

        fun getInstance(): LeaderboardFactoryProvider {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating a provider.
                INSTANCE ?: LeaderboardFactoryProvider().also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Loads the appropriate factory using reflection
     * Tries AndroidX implementation first, then falls back to Support implementation
     */
    private fun loadFactoryByReflect(): ILeaderboardFactory {
        return try {
            checkNotNull(
                createFactoryByReflect(
                    ANDROIDX_LEADERBOARD_FACTORY
                )
            )
        } catch (e: Exception) {
            // Any exception counts as "not available", including a missing class or a failing
            // constructor, so the Support class is tried next.
            Log.d(TAG, "AndroidX implementation not available: ${e.message}")
            try {
                checkNotNull(
                    createFactoryByReflect(
                        SUPPORT_LEADERBOARD_FACTORY
                    )
                )
            } catch (e: Exception) {
                Log.d(TAG, "Support implementation not available: ${e.message}")
                // Only the two messages are logged; neither cause is attached to this exception.
                throw IllegalStateException("No suitable implementation found for LeaderboardFactory")
            }
        }
    }

    /**
     * Creates a factory instance using reflection
     */
    private fun createFactoryByReflect(className: String): ILeaderboardFactory {
        // create() calls the public no-argument constructor, and get() is an unchecked cast, so a
        // class of the wrong type fails with ClassCastException on return, which the caller's
        // catch treats like a missing class.
        return Reflect.onClass(className)
            .create()
            .get()
    }


    /**
     * The first call may throw the IllegalStateException from loadFactoryByReflect when neither
     * implementation loads.
     */
    fun getFactory(): ILeaderboardFactory {
        return factory
    }
}
