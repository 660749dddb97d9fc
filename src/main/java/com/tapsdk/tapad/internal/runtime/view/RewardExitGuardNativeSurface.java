package com.tapsdk.tapad.internal.runtime.view;

import android.view.View;

/**
 * The native view that draws a reward exit guard from the core's payload: its click action, a
 * holder for fallback content, and the payload to render.
 */
public interface RewardExitGuardNativeSurface {
    void setExitGuardClickAction(Runnable action);

    void addExitGuardFallbackChild(View child);

    void renderExitGuardPayload(String payloadJson);
}
