package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media's native feed layout handed to the adapter: the container, the views that click and
 * the creative (download) views, where the provider's logo goes, and whether a download needs the
 * second confirmation window.
 */
public final class AdapterNativeFeedBinding {
    private final DirichletAdNativeContainer container;
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final FrameLayout.LayoutParams logoLayoutParams;
    private final boolean doubleWindow;

    /** dialog: the route asks for the confirmation window; selfDoubleWindow: the media shows its own. */
    public AdapterNativeFeedBinding(DirichletAdNativeContainer container, List<View> clickViews,
                                    List<View> creativeViews, FrameLayout.LayoutParams logoLayoutParams,
                                    boolean dialog, boolean selfDoubleWindow) {
        this.container = container;
        this.clickViews = copy(clickViews);
        this.creativeViews = copy(creativeViews);
        this.logoLayoutParams = logoLayoutParams;
        this.doubleWindow = dialog && !selfDoubleWindow;
    }

    static List<View> copy(List<View> views) {
        return views == null ? Collections.<View>emptyList() : Collections.unmodifiableList(new ArrayList<>(views));
    }

    public FrameLayout getContainer() {
        return container;
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public boolean isDoubleWindow() {
        return doubleWindow;
    }

    /** Puts the media's views into the provider's own container, which then fills the media's. */
    public void installProviderContainer(FrameLayout providerContainer) {
        installInto(container, providerContainer);
    }

    /** Adds a provider overlay (its logo) above the media's views at the logo position. */
    public void addOverlay(View overlay) {
        if (overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        container.addView(overlay, logoLayoutParams);
    }

    static void installInto(FrameLayout host, FrameLayout providerContainer) {
        if (providerContainer.getParent() == host) {
            return;
        }
        List<View> children = new ArrayList<>();
        List<ViewGroup.LayoutParams> params = new ArrayList<>();
        for (int index = 0; index < host.getChildCount(); index++) {
            children.add(host.getChildAt(index));
            params.add(host.getChildAt(index).getLayoutParams());
        }
        host.removeAllViews();
        for (int index = 0; index < children.size(); index++) {
            providerContainer.addView(children.get(index), params.get(index));
        }
        host.addView(providerContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
