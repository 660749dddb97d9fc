package com.tapsdk.tapad.group.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.ArrayList;
import java.util.List;

/**
 * The media's native feed layout handed to the adapter: the container, the views that click and
 * the creative (download) views, where the provider's logo goes, and whether a download needs the
 * second confirmation window.
 */
public final class AdapterNativeFeedBinding {
    private final DirichletAdNativeContainer container;
    private final ProviderInteractionViews views;
    private final FrameLayout.LayoutParams logoLayoutParams;
    private final boolean doubleWindow;

    /** dialog: the route asks for the confirmation window; selfDoubleWindow: the media shows its own. */
    public AdapterNativeFeedBinding(DirichletAdNativeContainer container, List<View> clickViews,
                                    List<View> creativeViews, FrameLayout.LayoutParams logoLayoutParams,
                                    boolean dialog, boolean selfDoubleWindow) {
        this.container = container;
        this.views = new ProviderInteractionViews(clickViews, creativeViews, null);
        this.logoLayoutParams = logoLayoutParams;
        this.doubleWindow = dialog && !selfDoubleWindow;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public List<View> getClickViews() {
        return views.getClickViews();
    }

    public List<View> getCreativeViews() {
        return views.getCreativeViews();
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
