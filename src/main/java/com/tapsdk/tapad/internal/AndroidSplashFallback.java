/*
 * Draws a splash ad into a caller-supplied FrameLayout: a center-cropped image, an ad label and a
 * skip button. The image is loaded from a local file URI, or is a bundled placeholder when the URI
 * is not local. Creating the Session renders the views and calls onShow with the 5000 ms close
 * delay. It then posts onValidShow at 1000 ms and completion at 5000 ms on a main-looper Handler.
 * Completion or the skip button calls finish once, reporting whether the ad was skipped. release
 * cancels the timers and empties the layout without reporting.
 */
package com.tapsdk.tapad.internal;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.util.concurrent.atomic.AtomicBoolean;

/** Full-frame splash presentation drawn into a host layout; finishes after a fixed delay or on skip. */
public final class AndroidSplashFallback {
    public interface Listener {
        void onShow(long closeDelayMs);
        void onValidShow();
        void onFinished(boolean skipped);
    }

    private static final long VALID_DELAY_MS = 1_000L;
    /**
     * Also passed to onShow so the caller knows when completion is due.
     */
    private static final long CLOSE_DELAY_MS = 5_000L;

    public static Session show(FrameLayout root, String localFileUri, Listener listener) {
        // A null root or listener gets the same IllegalStateException as a call from the wrong
        // thread. localFileUri may be anything; a non-local value falls back to the placeholder.
        if (root == null || listener == null || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Splash fallback must start on the main thread");
        }
        return new Session(root, localFileUri, listener);
    }

    private AndroidSplashFallback() {}

    public static final class Session {
        private final FrameLayout root;
        private final Listener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * finish() and release() share this flag; finish() runs only while it is unset, and
         * release() sets it. finish() reports to the listener and leaves the views in place.
         * release() clears the image and views silently.
         */
        private final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Kept so release can hand it to the image loader for clearing.
         */
        private ImageView imageView;
        private final Runnable valid;
        private final Runnable complete;

        /**
         * Views are rendered before onShow, so the listener is called with the splash already in
         * the layout. Both timers start only after onShow returns.
         */
        private Session(FrameLayout root, String localFileUri, Listener listener) {
            this.root = root;
            this.listener = listener;
            valid = () -> {
                // Rechecks finished so a skip or release earlier in the same frame suppresses the
                // valid-show report.
                if (!finished.get()) this.listener.onValidShow();
            };
            complete = () -> finish(false);
            render(localFileUri);
            listener.onShow(CLOSE_DELAY_MS);
            handler.postDelayed(valid, VALID_DELAY_MS);
            handler.postDelayed(complete, CLOSE_DELAY_MS);
        }

        private void render(String localFileUri) {
            // Replaces whatever the host layout held before.
            root.removeAllViews();
            root.setBackgroundColor(Color.BLACK);
            imageView = new ImageView(root.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(0xff10141a);
            // -1 is MATCH_PARENT for both width and height, so the image fills the layout.
            root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
            // Only local file URIs go through the loader. Because its placeholder and error images
            // are the bundled drawable, a failed load looks the same as a non-local URI.
            if (RustResolvedAsset.isLocalFileUri(localFileUri)) {
                MechanicalImageLoader.load(imageView, localFileUri, MechanicalImageLoader.Options.builder()
                        .placeholderResId(R.drawable.tapad_default_lava)
                        .errorResId(R.drawable.tapad_default_lava)
                        .build());
            } else {
                // Not a local file: show the bundled placeholder image.
                imageView.setImageResource(R.drawable.tapad_default_lava);
            }

            TextView advertising = pill("广告", 12);
            // The ad label is 48 x 28 dp, bottom-left, with 16 dp margins.
            FrameLayout.LayoutParams advertisingParams = new FrameLayout.LayoutParams(dp(48), dp(28), Gravity.BOTTOM | Gravity.LEFT);
            advertisingParams.setMargins(dp(16), 0, 0, dp(16));
            root.addView(advertising, advertisingParams);

            TextView skip = pill("跳过", 14);
            // A tap reports skipped=true; the timed completion reports false.
            skip.setOnClickListener(view -> finish(true));
            FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(dp(72), dp(36), Gravity.TOP | Gravity.RIGHT);
            skipParams.setMargins(0, dp(16), dp(16), 0);
            root.addView(skip, skipParams);
        }

        private TextView pill(String label, float size) {
            TextView view = new TextView(root.getContext());
            view.setText(label);
            view.setTextColor(Color.WHITE);
            view.setTextSize(size);
            view.setGravity(Gravity.CENTER);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0x99000000);
            // An 18 dp radius is half the skip button's 36 dp height, which gives it fully rounded
            // ends.
            background.setCornerRadius(dp(18));
            view.setBackground(background);
            return view;
        }

        public void release() {
            // This is set unconditionally, so release also works after finish. Any later timer or
            // skip tap then does nothing.
            finished.set(true);
            handler.removeCallbacks(valid);
            handler.removeCallbacks(complete);
            // The loader is cleared before the views are removed, so no load completes into a
            // detached image view.
            MechanicalImageLoader.clear(imageView);
            root.removeAllViews();
        }

        private void finish(boolean skipped) {
            // The first of the skip tap or the timer wins; a second tap returns here. The timers
            // are cancelled before the listener is told.
            if (!finished.compareAndSet(false, true)) return;
            handler.removeCallbacks(valid);
            handler.removeCallbacks(complete);
            listener.onFinished(skipped);
        }
        private int dp(int value) {
            float density = root.getResources().getDisplayMetrics().density;
            // A density of zero or less counts as 1, so 16 dp is 16 px; at density 3 it is 48 px.
            return Math.round(value * (density <= 0f ? 1f : density));
        }
    }
}
