/*
 * Gathers what a native splash session needs to draw into the core's splash: the host container,
 * click and creative views wrapped in a ProviderInteractionViews, the logo layout params and the
 * attribution slots. The constructor builds a ProviderAttributionMirror over the container and
 * slots; applyProviderAttributionBitmap writes through that mirror and release frees it when the
 * binding is done with.
 */
package com.tapsdk.tapad.group.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionMirror;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * The core-drawn splash a native splash binds into: its container, interaction views, where the
 * provider's own logo goes when the core shows no attribution slot, and those slots.
 */
public final class AdapterNativeSplashBinding {
    private final DirichletAdNativeContainer container;
    private final ProviderInteractionViews views;
    private final FrameLayout.LayoutParams adLogoLayoutParams;
    private final ProviderAttributionSlots slots;
    private final ProviderAttributionMirror attribution;

    /**
     * Private, so withDynamicAttributionSlots is the only way to create one; no third view list is
     * handed to ProviderInteractionViews here.
     */
    private AdapterNativeSplashBinding(DirichletAdNativeContainer container, List<View> clickViews,
                                       List<View> creativeViews, FrameLayout.LayoutParams adLogoLayoutParams,
                                       ProviderAttributionSlots slots) {
        this.container = container;
        this.views = new ProviderInteractionViews(clickViews, creativeViews, null);
        this.adLogoLayoutParams = adLogoLayoutParams;
        this.slots = slots;
        // The mirror is built even when slots is null; applyProviderAttributionBitmap then returns
        // false before ever using it.
        this.attribution = new ProviderAttributionMirror(container, slots);
    }

    public static AdapterNativeSplashBinding withDynamicAttributionSlots(
            DirichletAdNativeContainer container, List<View> clickViews, List<View> creativeViews,
            FrameLayout.LayoutParams adLogoLayoutParams, ProviderAttributionSlots slots) {
        return new AdapterNativeSplashBinding(container, clickViews, creativeViews, adLogoLayoutParams, slots);
    }

    public void installProviderContainer(FrameLayout providerContainer) {
        AdapterNativeFeedBinding.installInto(container, providerContainer);
    }

    public FrameLayout getHostContainer() {
        return container;
    }

    public List<View> getClickViews() {
        return views.getClickViews();
    }

    public List<View> getCreativeViews() {
        return views.getCreativeViews();
    }

    public FrameLayout.LayoutParams getAdLogoLayoutParams() {
        return adLogoLayoutParams;
    }

    /** False without a core attribution slot (the adapter then places its logo itself) or bitmap. */
    public boolean applyProviderAttributionBitmap(Bitmap bitmap) {
        // Short-circuit order matters: the mirror is asked to apply the bitmap only when slots is
        // non-null and its snapshot holds at least one slot.
        return slots != null && !slots.snapshot().isEmpty() && attribution.applyBitmap(bitmap);
    }

    public void release() {
        attribution.release();
    }
}
