/*
 * Shows a full-screen, non-cancelable Dialog holding a placeholder image, a label and a close
 * button, and closes it after three seconds. The static show builds a Session on the main thread
 * and shows it. If showing throws, it releases the session. Session.show reports onShow, then
 * posts a valid-show callback at 800 ms and a close at 3000 ms on a main-looper Handler. close and
 * release each set a one-shot terminal flag, cancel both posts and dismiss the dialog. An optional
 * tracker receives window focus changes, touches and shown/hidden events.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/** Minimal full-screen dialog interstitial that closes itself after a fixed delay. */
public final class AndroidInterstitialFallback {
    /**
     * onValidShow fires at this point only if the session has not been closed or released by then.
     */
    private static final long VALID_DELAY_MS = 800L;
    /**
     * Because this is longer than the valid delay, an untouched session reports onShow, then
     * onValidShow at 800 ms, then onClose at 3000 ms.
     */
    private static final long AUTO_CLOSE_MS = 3_000L;

    /**
     * The timed callbacks run on the main looper because the Handler is bound to it.
     */
    public interface Listener {
        void onShow();
        void onValidShow();
        void onClose();
    }

    public static final class Session {
        private final Dialog dialog;
        /**
         * Bound to the main looper, so the posted runnables run on the UI thread even if show was
         * called elsewhere.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Listener listener;
        private final IoniaAdWindowTracker ioniaTracker;
        /**
         * Set once by whichever of close or release runs first. Every later callback and tracker
         * update checks it, so both methods act at most once.
         */
        private final AtomicBoolean terminal = new AtomicBoolean(false);
        /**
         * Cleared only by release, which silences onValidShow and onClose without touching the
         * tracker.
         */
        private boolean callbacksEnabled = true;
        private final Runnable validRunnable;
        private final Runnable closeRunnable;

        public Session(Activity activity, Listener listener, IoniaAdWindowTracker ioniaTracker) {
            this.listener = listener;
            this.ioniaTracker = ioniaTracker;
            // Forwards focus gains and losses to the tracker as shown and hidden. After the
            // session turns terminal they are ignored, so a focus loss during dismiss cannot
            // follow the onHidden that close already sent.
            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);
                    if (ioniaTracker != null && !terminal.get()) {
                        if (hasFocus) {
                            ioniaTracker.onShown();
                        } else {
                            ioniaTracker.onHidden();
                        }
                    }
                }
            };
            validRunnable = () -> {
                // This is rechecked at run time so that a post already being dispatched cannot
                // report a valid show after close or release.
                if (!terminal.get() && callbacksEnabled && this.listener != null) {
                    this.listener.onValidShow();
                }
            };
            // Held in a field so removeCallbacks gets the same instance that show posted; a fresh
            // method reference would not match.
            closeRunnable = this::close;
            // This runs after the fields are assigned because the root view's touch override reads
            // ioniaTracker and the views are added to dialog.
            configureDialog(activity);
        }

        private void configureDialog(Activity context) {
            // Overriding dispatchTouchEvent lets the tracker see every touch, including taps on
            // the close button, before the children handle it.
            FrameLayout root = new FrameLayout(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    if (ioniaTracker != null) {
                        ioniaTracker.onTouchEvent(event);
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            root.setBackgroundColor(Color.rgb(18, 18, 18));

            ImageView image = new ImageView(context);
            image.setImageResource(R.drawable.tapad_default_lava);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is added first so it sits beneath the label and close button.
            root.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            TextView banner = new TextView(context);
            banner.setText("广告");
            banner.setTextColor(Color.WHITE);
            banner.setTextSize(12);
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(0x66000000);
            // The label is 44 x 26 dp, anchored bottom-left with 16 dp left and 24 dp bottom
            // margins.
            FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                    dp(context, 44),
                    dp(context, 26),
                    Gravity.BOTTOM | Gravity.LEFT);
            bannerParams.setMargins(dp(context, 16), 0, 0, dp(context, 24));
            root.addView(banner, bannerParams);

            TextView close = new TextView(context);
            close.setText("关闭");
            close.setTextColor(Color.WHITE);
            close.setTextSize(14);
            close.setGravity(Gravity.CENTER);
            close.setBackgroundColor(0x88000000);
            // A tap takes the same path as the timer, so onClose is reported once, whichever comes
            // first.
            close.setOnClickListener(view -> close());
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                    dp(context, 56),
                    dp(context, 36),
                    Gravity.TOP | Gravity.RIGHT);
            closeParams.setMargins(0, dp(context, 24), dp(context, 16), 0);
            root.addView(close, closeParams);

            dialog.setContentView(root);
            // Not cancelable, so the back key does not dismiss it. Only the close button, the
            // timer or release end the session.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        public void show() {
            // A closed or released session cannot be shown again.
            if (terminal.get()) return;
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                // The match-parent layout is applied again after show() so the displayed window
                // fills the screen.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
            // onShow is called synchronously, before either timer is posted.
            if (listener != null) listener.onShow();
            if (ioniaTracker != null) ioniaTracker.onShown();
            handler.postDelayed(validRunnable, VALID_DELAY_MS);
            handler.postDelayed(closeRunnable, AUTO_CLOSE_MS);
        }

        /**
         * compareAndSet lets only the first caller proceed. Timers are cancelled, the tracker is
         * told hidden, and the dialog is dismissed before onClose, so the listener sees the dialog
         * already gone.
         */
        public void close() {
            if (terminal.compareAndSet(false, true)) {
                handler.removeCallbacks(validRunnable);
                handler.removeCallbacks(closeRunnable);
                if (ioniaTracker != null) ioniaTracker.onHidden();
                if (dialog.isShowing()) dialog.dismiss();
                if (callbacksEnabled && listener != null) listener.onClose();
            }
        }

        /**
         * The flag is cleared before the compareAndSet, so release after close still blocks any
         * queued onValidShow. Unlike close, it never reports onClose.
         */
        public void release() {
            callbacksEnabled = false;
            if (terminal.compareAndSet(false, true)) {
                handler.removeCallbacks(validRunnable);
                handler.removeCallbacks(closeRunnable);
                if (ioniaTracker != null) ioniaTracker.onHidden();
                if (dialog.isShowing()) dialog.dismiss();
            }
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 44 dp becomes 121 px.
     */
    private static int dp(Activity context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static Session show(Activity activity, Listener listener) {
        return show(activity, listener, null);
    }

    public static Session show(Activity activity, Listener listener, IoniaAdWindowTracker tracker) {
        // Dialog and view creation need the main thread, so any other thread gets an
        // IllegalStateException before anything is built.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Interstitial fallback must start on main thread");
        }
        Session session = new Session(activity, listener, tracker);
        // If dialog.show throws, onShow has not been called yet. release cancels the timers
        // silently and the original exception is rethrown.
        try {
            session.show();
            return session;
        } catch (RuntimeException exception) {
            session.release();
            throw exception;
        }
    }

    private AndroidInterstitialFallback() {}
}
