/*
 * Base fragment that wires exposure tracking into the fragment lifecycle. A lazily built
 * PageTracker observes the lifecycle from onCreate and is told of hide and show changes. Element
 * trackers that subclasses register in initElementTrackers are checked for visibility after resume
 * or unhide. They are reset on pause and hide, and dropped when the view or fragment is destroyed.
 * Subclasses supply trackPage and may override trackCtxMap and registerObservers.
 */
package com.taptap.sdk.profile.androidx.internal.base

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.taptap.sdk.profile.androidx.internal.track.tracker.ElementTracker
import com.taptap.sdk.profile.androidx.internal.track.tracker.PageTracker
import com.taptap.sdk.profile.internal.extension.uiStyle
import java.util.LinkedHashMap

abstract class BaseProfileFragment:Fragment() {

    protected abstract val trackPage: String

    /**
     * Lazy, so trackPage and any overridden trackCtxMap are first read in onCreate, after subclass
     * construction has finished.
     */
    private val pageTracker: PageTracker by lazy { PageTracker(page = trackPage, ctxMap = trackCtxMap) }

    private val elementTrackers:MutableList<ElementTracker> = mutableListOf()

    private var isFirstShown: Boolean = true

    /**
     * An override replaces this whole map, so ui_style_type is kept only if the override includes
     * it.
     */
    open val trackCtxMap: Map<String, String> = mutableMapOf(
        "ui_style_type" to uiStyle,
    )

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerObservers()
    }

    open fun registerObservers() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(pageTracker)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initElementTrackers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Trackers hold the old views; they are registered again when the view is recreated.
        elementTrackers.clear()
    }

    open fun initElementTrackers() {}

    protected fun registerElementTracker(
        view: View,
        page: String,
        objType: String = "",
        ctxMap: Map<String, String> = LinkedHashMap(),
        extraMap: Map<String, String> = LinkedHashMap()
    ) {
        elementTrackers.add(
            ElementTracker(
                view = view,
                page = page,
                objType = objType,
                ctxMap = ctxMap,
                extraMap = extraMap
            )
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // This only fires for show and hide transactions, not for resume or pause.
        pageTracker.setFragmentVisible(!hidden)
        if(!hidden)
            // The post lets the view finish its pending layout, and checkAllElementsVisibility
            // then waits 200 ms more before measuring.
            view?.post { checkAllElementsVisibility() }
        else
            resetAllElementExposures()
    }

    override fun onPause() {
        super.onPause()
        isFirstShown = false
        resetAllElementExposures()
    }

    // Waits briefly so the layout settles before visibility is measured
    private fun checkAllElementsVisibility() {
        // If the view is already gone, view is null and no check is scheduled.
        view?.postDelayed({
            elementTrackers.forEach {
                it.checkVisibilityAndReport()
            }
        }, 200L)
    }

    override fun onResume() {
        super.onResume()
        view?.post { checkAllElementsVisibility() }
    }

    override fun onDestroy() {
        super.onDestroy()
        pageTracker.reset()
        elementTrackers.clear()
    }

    private fun resetAllElementExposures() {
        elementTrackers.forEach {
            it.reset()
        }
    }
}
