/*
 * Page-view and element-exposure trackers for the profile pages, each submitting a
 * ProfileTrackEvent. PageTracker reports when its lifecycle resumes or its fragment becomes
 * visible, but only while both hold; ElementTracker reports a view once until it is reset.
 */
package com.taptap.sdk.profile.androidx.internal.track.tracker

import android.graphics.Rect
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.taptap.sdk.profile.internal.track.event.ProfileTrackEvent
import com.taptap.sdk.profile.internal.track.event.TrackEvent

/** Reports a page view each time the page comes to the front while it is visible. */
class PageTracker(private val page: String, private val ctxMap: Map<String, String>) : DefaultLifecycleObserver {
    /**
     * Starts true, so a page that is never told about visibility reports on every resume.
     */
    private var visible = true
    private var resumed = false

    override fun onResume(owner: LifecycleOwner) {
        resumed = true
        report()
    }

    override fun onPause(owner: LifecycleOwner) {
        resumed = false
    }

    fun setFragmentVisible(visible: Boolean) {
        this.visible = visible
        // For example, if the page is resumed and then shown after being hidden, it reports here;
        // if it is shown while paused, it waits for onResume.
        report()
    }

    fun reset() {
        // Needs a fresh onResume before the next report.
        resumed = false
    }

    private fun report() {
        if (visible && resumed) ProfileTrackEvent(TrackEvent.TrackParams("page_view", page, ctx = ctxMap)).submit()
    }
}

/** Reports a view's exposure once, when it is first seen on screen, until reset. */
class ElementTracker(
    private val view: View,
    private val page: String,
    private val objType: String,
    private val ctxMap: Map<String, String>,
    private val extraMap: Map<String, String>,
) {
    private var reported = false

    fun checkVisibilityAndReport() {
        // getGlobalVisibleRect is true if any part of the view is on screen.
        if (reported || !view.isShown || !view.getGlobalVisibleRect(Rect())) return
        reported = true
        ProfileTrackEvent(TrackEvent.TrackParams("view", page, objType, ctxMap, extraMap)).submit()
    }

    fun reset() {
        reported = false
    }
}
