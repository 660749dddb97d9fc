/*
 * Maps a tapped view to an integer action. It walks from the tapped view up through its View
 * ancestors and takes the first non-negative Integer stored under the provider action tag. Failing
 * that, it returns the fallback when the view or an ancestor is one of the provider's click views,
 * or the close action if not.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;
import android.view.ViewParent;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

final class ProviderClickCallbacks {
    /**
     * Together with the count, this makes complete-template actions 10000 through 10255 inclusive:
     * 10255 passes, 10256 fails.
     */
    private static final int COMPLETE_TEMPLATE_ACTION_BASE = 10000;
    private static final int COMPLETE_TEMPLATE_ACTION_COUNT = 256;
    private ProviderClickCallbacks() { }
    /**
     * Walks up the ancestor chain so a tap on a child inside a registered click view still counts;
     * a null list matches nothing.
     */
    private static boolean belongsTo(View source, List<View> views) {
        View current = source;
        while (current != null) {
            if (views != null && views.contains(current)) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }
    public static boolean isCompleteTemplateAction(int action) {
        return action >= COMPLETE_TEMPLATE_ACTION_BASE
            && action < COMPLETE_TEMPLATE_ACTION_BASE + COMPLETE_TEMPLATE_ACTION_COUNT;
    }
    public static int resolve(View source, ProviderInteractionViews views, int fallback, int closeAction) {
        View current = source;
        while (current != null) {
            Object tag = current.getTag(R.id.tapad_dirichlet_provider_action_callback_tag);
            // A negative tag does not stop the search, which moves on to the parent.
            if (tag instanceof Integer && ((Integer) tag).intValue() >= 0) {
                return (Integer) tag;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        if (views != null && belongsTo(source, views.getClickViews())) {
            return fallback;
        }
        return closeAction;
    }
}
