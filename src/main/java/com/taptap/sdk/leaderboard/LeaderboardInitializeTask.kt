/*
 * Startup task declared to depend on the gid, DB and login tasks. On execute it stores the SDK
 * options for later readers, loads the leaderboard factory provider and submits an "init" tracking
 * event.
 */
package com.taptap.sdk.leaderboard

import android.content.Context
import android.util.Log
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.leaderboard.event.DefaultTrackEvent
import com.taptap.sdk.leaderboard.ui.LeaderboardFactoryProvider
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask
import kotlin.properties.Delegates

@Initialize(dependsOn = ["com.taptap.sdk.gid.GidInitializeTask", "com.taptap.sdk.db.DBInitializeTask", "com.taptap.sdk.login.LoginInitializeTask"])
class LeaderboardInitializeTask : InitializeTask {
    companion object {
        private const val TAG = "Leaderboard"

        /**
         * Delegates.notNull throws IllegalStateException if this is read before execute assigns
         * it.
         */
        var sdkOptions: TapTapSdkOptions by Delegates.notNull()
    }

    override fun execute(context: Context, options: TapTapSdkOptions) {
        // Failures are logged and swallowed so startup continues; sdkOptions is assigned first, so
        // it is already set even if a later step throws.
        try {
            sdkOptions = options
            val factory = LeaderboardFactoryProvider.getInstance()
            DefaultTrackEvent.Builder(action = "init")
                .putArgs(key = "func_name", value = "init")
                .build()
                .submit()
            // Logs the concrete factory class, which shows which implementation getInstance
            // returned.
            Log.i(TAG, "Leaderboard factory loaded: ${factory.javaClass.simpleName}")
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to initialize leaderboard factory", exception)
        }
    }
}
