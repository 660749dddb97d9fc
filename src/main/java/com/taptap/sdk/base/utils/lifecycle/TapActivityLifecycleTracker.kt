/*
 * Registers itself with one Application and forwards only activity resume and pause events to a
 * set of SDK callbacks. It also remembers the activity that is currently resumed, so a callback
 * added later hears at once about the activity already in front.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

/** Hands the app's activity pauses and resumes to the SDK's registered callbacks. */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private val callbacks = CopyOnWriteArraySet<TapActivityLifecycleCallbacks>()
    private var tracked: Application? = null
    private var resumed: Activity? = null

    fun init(application: Application) {
        // Calling init again with the same Application does nothing. A different Application moves
        // the registration, so events are not received twice.
        if (tracked === application) return
        tracked?.unregisterActivityLifecycleCallbacks(this)
        tracked = application
        application.registerActivityLifecycleCallbacks(this)
    }

    /** Adds [callback]; if an activity is in front now, it hears of that activity's resume at once. */
    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        // add returns false for a callback already in the set, so a duplicate is neither stored
        // twice nor replayed.
        if (callbacks.add(callback)) resumed?.let(callback::onActivityResumed)
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = activity
        callbacks.forEach { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears the remembered activity only if it is the one pausing, so a pause from another
        // activity does not wipe the current one.
        if (resumed === activity) resumed = null
        callbacks.forEach { it.onActivityPaused(activity) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
