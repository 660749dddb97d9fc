/*
 * Keeps an ordered list of registered views with no duplicates and tells listeners whenever that
 * list, or the visibility of a registered view or one of its ancestors, changes. register and
 * unregister notify only when the list actually changes. onVisibilityChanged notifies when the
 * changed view is a registered view or an ancestor of one. snapshot(View) sorts the registered
 * views that are currently visible inside a content view into three groups, using the role tag on
 * each view.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewParent;

import com.tapsdk.tapad.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProviderActionSlots {

    public interface Listener {
        void onSlotsChanged(List<View> slots);
    }

    private final List<View> slots = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Walks up the parent chain from child, stopping at the first parent that is not a View, such
     * as the view root. A view counts as its own descendant.
     */
    static boolean isDescendantOrSame(View child, View ancestor) {
        View current = child;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Each view on the path from child up to ancestor, both ends included, must be VISIBLE; views
     * above ancestor are not checked. A slot outside ancestor's tree returns false once the walk
     * runs off the top.
     */
    private static boolean isEffectivelyVisibleDescendant(View child, View ancestor) {
        if (child == null || ancestor == null) {
            return false;
        }

        View current = child;
        while (current != null) {
            if (current.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Both lists are copied first, so a listener may register views or add and remove listeners
     * during the callback without breaking this loop. Every listener gets the same unmodifiable
     * list.
     */
    private void notifyChanged() {
        List<View> snapshot = snapshot();
        List<Listener> listenerSnapshot = new ArrayList<>(listeners);
        for (Listener listener : listenerSnapshot) {
            listener.onSlotsChanged(snapshot);
        }
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Drops views and listeners together without notifying anyone, so no listener hears about the
     * emptied list.
     */
    public void clear() {
        slots.clear();
        listeners.clear();
    }

    /**
     * A tag of "click" or "direct_download" picks that group, and any other tag, including none,
     * falls into outsideClickViews. For example, visible slots tagged "click", null and
     * "direct_download" give one view in each group, and a slot whose parent is GONE is skipped
     * entirely.
     */
    public ProviderInteractionViews snapshot(View contentView) {
        List<View> clickViews = new ArrayList<>();
        List<View> outsideClickViews = new ArrayList<>();
        List<View> directDownloadViews = new ArrayList<>();

        for (View slot : slots) {
            if (!isEffectivelyVisibleDescendant(slot, contentView)) {
                continue;
            }

            Object role = slot.getTag(R.id.tapad_dirichlet_provider_action_role_tag);
            if ("click".equals(role)) {
                if (!clickViews.contains(slot)) {
                    clickViews.add(slot);
                }
                continue;
            }

            if ("direct_download".equals(role)) {
                if (!directDownloadViews.contains(slot)) {
                    directDownloadViews.add(slot);
                }
                continue;
            }

            if (!outsideClickViews.contains(slot)) {
                outsideClickViews.add(slot);
            }
        }

        return new ProviderInteractionViews(clickViews, outsideClickViews, directDownloadViews);
    }

    /**
     * Sends at most one notification however many slots sit under changedView, because the loop
     * returns after the first match.
     */
    public void onVisibilityChanged(View changedView) {
        if (changedView == null) {
            return;
        }

        for (View slot : slots) {
            if (isDescendantOrSame(slot, changedView)) {
                notifyChanged();
                return;
            }
        }
    }

    public void register(View view) {
        if (view != null && !slots.contains(view)) {
            slots.add(view);
            notifyChanged();
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A null view or one that is not registered makes remove return false, so no notification is
     * sent.
     */
    public void unregister(View view) {
        if (slots.remove(view)) {
            notifyChanged();
        }
    }

    /**
     * Returns a copy, so later register or unregister calls do not change a list a listener
     * already holds.
     */
    public List<View> snapshot() {
        if (slots.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(slots));
    }
}
