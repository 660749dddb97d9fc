package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.view.View;

/**
 * Hands a core-rendered interaction view over to a provider SDK: the core's own click and touch
 * listeners come off, so a tap reaches only the provider's listeners (which report it back with the
 * view's action tag) and is not counted twice.
 */
public final class ProviderInteractionOwnership {
    private ProviderInteractionOwnership() {
    }

    public static void transfer(View view) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(null);
        view.setOnTouchListener(null);
        view.setClickable(true);
    }
}
