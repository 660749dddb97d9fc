/*
 * Shows a full-screen fallback view inside a caller's container: a gradient background, a centered
 * default image and a top-end close button that turns active after a delay. A click on the active
 * button or a Back key-up reports onClose to the listener. render and destroy each bump a
 * generation counter, and callbacks capture the number that was current at render, so callbacks
 * from an earlier rendering are ignored. render calls destroy first, so at most one root is
 * attached at a time, and every entry point must run on the main thread.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;

/**
 * Android View adapter that presents a fallback image and a delayed close control.
 */
public final class AndroidFallbackViewRenderer implements FallbackPresentationController.Renderer {
    /**
     * The caller owns this parent; render and destroy only add and remove root within it.
     */
    private final ViewGroup container;
    private FrameLayout root;
    private ImageView imageView;
    private TextView closeView;
    /**
     * Kept so destroy can cancel the pending enable before it runs.
     */
    private Runnable enableClose;
    private FallbackPresentationController.RenderListener listener;
    /**
     * Starting at 0, destroy raises it to 1 and the following ++ gives this rendering 2.
     */
    private int generation;
    private boolean closeEnabled;

    public AndroidFallbackViewRenderer(ViewGroup container) {
        if (container == null) {
            throw new IllegalArgumentException("missing fallback container");
        }
        this.container = container;
    }

    @Override
    public void render(int closeDelayMillis, FallbackPresentationController.RenderListener renderListener) {
        requireMainThread();
        if (closeDelayMillis < 0 || renderListener == null) {
            throw new IllegalArgumentException("invalid fallback render input");
        }
        destroy();
        listener = renderListener;
        final int current = ++generation;

        Context context = container.getContext();
        root = new FrameLayout(context);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF151923, 0xFF222A38, 0xFF10131A}));
        root.setFitsSystemWindows(true);
        // The root must be focusable for its key listener to receive Back.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setContentDescription("内容页面");
        // Only the Back key-up triggers close and is consumed; the key-down passes through.
        root.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                notifyClose(current);
                return true;
            }
            return false;
        });

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.tapad_bubble_default);
        imageView.setContentDescription("内容图片");
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(dp(context, 176), dp(context, 176),
                Gravity.CENTER);
        root.addView(imageView, imageParams);

        // Must come after root is created, since the close button is added to root.
        addCloseControl(context, closeDelayMillis, current);
        container.addView(root, matchParent());
        // Focus is requested after attaching, so that Back reaches this root.
        root.requestFocus();
    }

    @Override
    public void destroy() {
        requireMainThread();
        generation++;
        closeEnabled = false;
        // enableClose was posted through root, so it must be removed from root.
        if (root != null && enableClose != null) {
            root.removeCallbacks(enableClose);
        }
        enableClose = null;
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        if (closeView != null) {
            closeView.setOnClickListener(null);
        }
        if (root != null) {
            root.setOnKeyListener(null);
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
            root.removeAllViews();
        }
        root = null;
        imageView = null;
        closeView = null;
        listener = null;
    }

    private void addCloseControl(Context context, int closeDelayMillis, final int expectedGeneration) {
        closeView = new TextView(context);
        closeView.setText("×");
        closeView.setTextColor(0xFFFFFFFF);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        closeView.setGravity(Gravity.CENTER);
        closeView.setContentDescription("关闭页面");
        closeView.setClickable(true);

        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.OVAL);
        buttonBackground.setColor(0x99000000);
        closeView.setBackground(buttonBackground);
        // A zero delay enables the button at once and posts nothing. Otherwise the button stays
        // half transparent until enableClose runs.
        closeEnabled = closeDelayMillis == 0;
        closeView.setAlpha(closeEnabled ? 1f : 0.5f);
        closeView.setOnClickListener(view -> {
            // Clicks during the delay are ignored.
            if (closeEnabled) {
                notifyClose(expectedGeneration);
            }
        });

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(context, 44), dp(context, 44),
                Gravity.TOP | Gravity.END);
        closeParams.topMargin = dp(context, 16);
        closeParams.rightMargin = dp(context, 16);
        root.addView(closeView, closeParams);

        if (!closeEnabled) {
            enableClose = () -> {
                // The generation check stops a runnable from an earlier render from enabling a
                // newer button.
                if (isCurrent(expectedGeneration) && closeView != null) {
                    closeEnabled = true;
                    closeView.setAlpha(1f);
                }
            };
            root.postDelayed(enableClose, closeDelayMillis);
        }
    }

    private void notifyClose(int expectedGeneration) {
        if (isCurrent(expectedGeneration)) {
            listener.onClose();
        }
    }

    /**
     * Requires an attached root, a listener, and a generation that no later render or destroy has
     * changed.
     */
    private boolean isCurrent(int expectedGeneration) {
        return root != null && listener != null && generation == expectedGeneration;
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Converts dp to rounded pixels; 44 dp at density 2.0 gives 88 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("fallback renderer must run on the main thread");
        }
    }
}
