/*
 * Starts the SDK in a fixed order: the logging flag, the TapTapKit context, activity tracking,
 * service registration, compliance, then every start-up task. The tasks are each listed module's
 * factory tasks, where the factory class exists, plus the base tasks. Task.order sorts them, and
 * each then runs with TapTapKit.context, so TapTapKit.init must come before the loop.
 */
package com.taptap.sdk.core

import android.app.Activity
import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.openlog.TapOpenlog
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.task.Task

object TapTapSdk {
    /** The modules whose com.taptap.sdk.initialize.Sdk_tap_<module>_TaskFactory is loaded if present. */
    private val modules = listOf("cloudsave", "leaderboard", "moment", "review")

    /** The base tasks that every module's tasks depend on; they run even without a module. */
    private val baseTasks = listOf(
        "com.taptap.sdk.gid.GidInitializeTask",
        "com.taptap.sdk.db.DBInitializeTask",
        "com.taptap.sdk.login.LoginInitializeTask",
    )

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, sdkOptions: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions? = null) {
        TapLogger.enabled = sdkOptions.enableLog
        TapTapKit.init(context)
        TapActivityLifecycleTracker.init(context.applicationContext as Application)
        (context as? Activity)?.let(TapActivityLifecycleTracker::onActivityResumed) // the game, in front as it starts the SDK
        ServiceManager.registerService(OpenLogService::class.java, TapOpenlog)
        // The lambda reads the current account on every call, so after init the token follows
        // sign-in and sign-out.
        ServiceManager.registerService(InitializerService::class.java, InitializerService { TapTapLogin.getCurrentTapAccount()?.accessToken })
        TapComplianceInternal.init(sdkOptions, complianceOptions ?: TapTapComplianceOptions())
        // mapNotNull drops any base task name that Task.named turns into null.
        for (task in Task.order(factoryTasks() + baseTasks.mapNotNull(Task::named))) {
            TapLogger.logi("TapSDK", "init task ${task.name}")
            // Each task class needs a no-argument constructor, and any reflection failure
            // propagates out of init.
            task.clazz.getDeclaredConstructor().newInstance().execute(TapTapKit.context, sdkOptions)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun factoryTasks(): List<Task> = modules.flatMap { module ->
        try {
            // Only a missing factory class is skipped; a factory without create(), or one that
            // throws, makes init fail.
            val factory = Class.forName("com.taptap.sdk.initialize.Sdk_tap_${module}_TaskFactory")
            factory.getMethod("create").invoke(factory.getDeclaredConstructor().newInstance()) as List<Task>
        } catch (e: ClassNotFoundException) {
            emptyList()
        }
    }
}
