/*
 * Describes the core-built fullscreen view tree that a native interstitial or reward session binds
 * its ad into, and returns the root and media slot as given. The interaction view lists are held
 * in a ProviderInteractionViews and read through it. Logo handling goes to a
 * ProviderAttributionMirror created over the root and slots; applyProviderAttributionBitmap feeds
 * it and release ends it. Instances come only from the two static factories.
 */
package com.tapsdk.tapad.group.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionMirror;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * The core-drawn fullscreen surface a native interstitial or reward binds into: the root, the
 * media slot, the interaction views, and the attribution slots the core renders, which show the
 * provider's logo bitmap (also in slots the core adds later).
 */
public final class AdapterNativeFullscreenBinding {
    private final FrameLayout hostRoot;
    private final ViewGroup mediaSlot;
    private final ProviderInteractionViews views;
    private final ProviderAttributionMirror attribution;

    /**
     * Private, so the factories are the only way to build one; the mirror is created here, once
     * per binding, over the same root the getters return.
     */
    private AdapterNativeFullscreenBinding(FrameLayout hostRoot, ViewGroup mediaSlot, List<View> clickViews,
                                           List<View> creativeViews, List<View> directDownloadViews,
                                           ProviderAttributionSlots slots) {
        this.hostRoot = hostRoot;
        this.mediaSlot = mediaSlot;
        this.views = new ProviderInteractionViews(clickViews, creativeViews, directDownloadViews);
        this.attribution = new ProviderAttributionMirror(hostRoot, slots);
    }

    /**
     * For surfaces with click views only: the creative and direct-download views are passed as
     * null.
     */
    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout hostRoot, ViewGroup mediaSlot, List<View> clickViews, ProviderAttributionSlots slots) {
        return new AdapterNativeFullscreenBinding(hostRoot, mediaSlot, clickViews, null, null, slots);
    }

    public static AdapterNativeFullscreenBinding withDynamicAttributionSlots(
            FrameLayout hostRoot, ViewGroup mediaSlot, List<View> clickViews, List<View> creativeViews,
            List<View> directDownloadViews, ProviderAttributionSlots slots) {
        return new AdapterNativeFullscreenBinding(hostRoot, mediaSlot, clickViews, creativeViews,
                directDownloadViews, slots);
    }

    public FrameLayout getHostRoot() {
        return hostRoot;
    }

    public ViewGroup getMediaSlot() {
        return mediaSlot;
    }

    public List<View> getClickViews() {
        return views.getClickViews();
    }

    public List<View> getCreativeViews() {
        return views.getCreativeViews();
    }

    public List<View> getDirectDownloadViews() {
        return views.getDirectDownloadViews();
    }

    /** False when the bitmap shows nothing; the caller keeps the bitmap. */
    public boolean applyProviderAttributionBitmap(Bitmap bitmap) {
        // Forwards to the mirror and returns its answer unchanged.
        return attribution.applyBitmap(bitmap);
    }

    /**
     * Only the mirror is released; the root, media slot and view lists stay as they are.
     */
    public void release() {
        attribution.release();
    }
}
