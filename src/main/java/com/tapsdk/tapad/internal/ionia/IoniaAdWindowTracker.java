/*
 * Turns show, hide, touch and click callbacks for one ad into open/close "window" events and
 * recordings on the shared IoniaIdentityManager. A window opens on show or on a touch while shown.
 * It closes on hide or, for banners, after 15 seconds without a touch or click. Fullscreen
 * trackers have no timer and close only through onHidden. All reporting is skipped when the ad
 * position id or request id is empty. Public methods are synchronized, and the idle close runs on
 * the main looper under the same lock.
 */
package com.tapsdk.tapad.internal.ionia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;

/**
 * Adapts ordinary SDK lifecycle callbacks to the shared IONIA identity manager.
 */
public final class IoniaAdWindowTracker {

    public static final long BANNER_WINDOW_IDLE_TIMEOUT_MS = 15_000L;

    private final IoniaIdentityManager identityManager = IoniaIdentityManager.getInstance();
    private final String windowKey;
    private final String triggerCorrelationId;
    private final long idleTimeoutMs;
    private final Handler closeHandler;

    /**
     * shown follows the SDK's show/hide calls, while windowOpen tracks whether a show was reported
     * without a matching close. After an idle close, shown stays true and the next touch reopens
     * the window.
     */
    private boolean shown;
    private boolean windowOpen;

    private final Runnable idleCloseRunnable = this::closeWindow;

    private IoniaAdWindowTracker(String windowKey, String triggerCorrelationId,
                                 long idleTimeoutMs) {
        this.windowKey = safe(windowKey);
        this.triggerCorrelationId = safe(triggerCorrelationId);
        this.idleTimeoutMs = idleTimeoutMs;
        // A handler is only created when there is a timeout, which is what disables the idle timer
        // for fullscreen trackers.
        this.closeHandler = idleTimeoutMs > 0 ? new Handler(Looper.getMainLooper()) : null;
    }

    /**
     * Removing before reposting restarts the full timeout on every interaction; for example, a
     * touch at 10 s moves the banner's close from 15 s to 25 s.
     */
    private void armIdleClose() {
        if (closeHandler != null && idleTimeoutMs > 0) {
            closeHandler.removeCallbacks(idleCloseRunnable);
            closeHandler.postDelayed(idleCloseRunnable, idleTimeoutMs);
        }
    }

    private void cancelIdleClose() {
        if (closeHandler != null) {
            closeHandler.removeCallbacks(idleCloseRunnable);
        }
    }

    /**
     * Idempotent: a close reaches the manager only once per opened window, whether hide or the
     * timer gets there first.
     */
    private synchronized void closeWindow() {
        cancelIdleClose();
        if (!windowOpen) {
            return;
        }
        windowOpen = false;
        identityManager.onAdPlaybackCloseAsync(windowKey, triggerCorrelationId);
    }

    public static IoniaAdWindowTracker forBanner(String adPosId, String requestId) {
        return new IoniaAdWindowTracker(adPosId, requestId, BANNER_WINDOW_IDLE_TIMEOUT_MS);
    }

    public static IoniaAdWindowTracker forFullscreen(String adPosId, String requestId) {
        return new IoniaAdWindowTracker(adPosId, requestId, 0);
    }

    private boolean hasServerIdentity() {
        return !TextUtils.isEmpty(windowKey) && !TextUtils.isEmpty(triggerCorrelationId);
    }

    private void openWindow() {
        if (windowOpen) {
            return;
        }
        windowOpen = true;
        identityManager.onAdPlaybackShowAsync(windowKey, triggerCorrelationId);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Unlike a touch, a click does not reopen a window closed by the idle timer; it is still
     * recorded and re-arms the timer.
     */
    public synchronized void onDeclaredClick(int clickMarker) {
        if (!shown || !hasServerIdentity()) {
            return;
        }
        identityManager.recordAdClickMarkerAsync(
                windowKey, triggerCorrelationId, clickMarker);
        armIdleClose();
    }

    public synchronized void onHidden() {
        // Also runs when only windowOpen is set, so a window opened earlier is still closed.
        if (!shown && !windowOpen) {
            return;
        }
        shown = false;
        cancelIdleClose();
        closeWindow();
    }

    public synchronized void onShown() {
        if (shown || !hasServerIdentity()) {
            return;
        }
        shown = true;
        openWindow();
        armIdleClose();
    }

    public synchronized void onTouchEvent(MotionEvent event) {
        if (!shown || event == null || !hasServerIdentity()) {
            return;
        }
        openWindow();
        identityManager.recordAdPlaybackMotionEventAsync(
                windowKey, triggerCorrelationId, event);
        armIdleClose();
    }
}
