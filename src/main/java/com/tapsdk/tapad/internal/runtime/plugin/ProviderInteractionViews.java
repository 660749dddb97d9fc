/*
 * Freezes three groups of views when the object is built, and answers two questions about them.
 * allViews merges the groups into one list, with nulls dropped and repeats removed. sameViews
 * checks whether two holders carry the very same objects at every position. Both compare views by
 * reference (==) and never call View.equals, so two distinct views that compare equal still count
 * as different.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The core-rendered views a provider should treat as clicks, creative (outside) clicks and direct
 * downloads. Null lists read as empty; the lists never change after construction.
 */
public final class ProviderInteractionViews {
    private final List<View> clickViews;
    private final List<View> creativeViews;
    private final List<View> directDownloadViews;

    public ProviderInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> directDownloadViews) {
        // Each list is copied, so later changes to the caller's list do not reach this object.
        // Null and empty input both become the shared immutable empty list.
        this.clickViews = copy(clickViews);
        this.creativeViews = copy(creativeViews);
        this.directDownloadViews = copy(directDownloadViews);
    }

    private static List<View> copy(List<View> views) {
        return views == null || views.isEmpty()
                ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(views));
    }

    public List<View> getClickViews() {
        return clickViews;
    }

    public List<View> getCreativeViews() {
        return creativeViews;
    }

    public List<View> getDirectDownloadViews() {
        return directDownloadViews;
    }

    /** Every view once, in click, creative, direct-download order. */
    public List<View> allViews() {
        // For example, clicks [A, B], creative [B, null, C] and downloads [A] give [A, B, C]. The
        // first group a view appears in decides its position, and the result is a new mutable list
        // on every call.
        List<View> all = new ArrayList<>();
        addNew(all, clickViews);
        addNew(all, creativeViews);
        addNew(all, directDownloadViews);
        return all;
    }

    private static void addNew(List<View> all, List<View> views) {
        for (View view : views) {
            // Each check for an existing view is a linear scan, so the merge costs time quadratic
            // in the total view count.
            if (view != null && !containsSame(all, view)) {
                all.add(view);
            }
        }
    }

    /** True when other holds the same view objects in the same groups and order. */
    public boolean sameViews(ProviderInteractionViews other) {
        return other != null && same(clickViews, other.clickViews)
                && same(creativeViews, other.creativeViews)
                && same(directDownloadViews, other.directDownloadViews);
    }

    private static boolean containsSame(List<View> views, View view) {
        for (View candidate : views) {
            if (candidate == view) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(List<View> first, List<View> second) {
        // Comparing sizes first keeps the indexed loop in range for both lists. A null entry
        // matches only a null at the same index.
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (first.get(i) != second.get(i)) {
                return false;
            }
        }
        return true;
    }
}
