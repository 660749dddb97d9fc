/*
 * Pause and resume hooks with empty defaults, so an implementer overrides only what it needs.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity

interface TapActivityLifecycleCallbacks {
    fun onActivityPaused(activity: Activity) {}

    fun onActivityResumed(activity: Activity) {}
}
