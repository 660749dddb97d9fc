/*
 * Renders a provider's attribution view into a bitmap and shows that bitmap inside the slots
 * supplied by ProviderAttributionSlots. attachView locates the view, either directly or by its
 * layout params among hostRoot's children, and starts a ProviderTagCapture. The capture retries on
 * a post and on every pre-draw until it gets a bitmap with at least one non-transparent pixel.
 * That bitmap goes to applyBitmap, which stops capturing and swaps in a new
 * AttributionBitmapInstaller as the slots listener. The installer blanks each slot it is given,
 * hides the slot's own children and the source view, and adds an image view; its release undoes
 * all of this. At most one capture and one installer exist at a time. After release, attach and
 * apply calls return false.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ProviderAttributionMirror {
    private final FrameLayout hostRoot;
    private final ProviderAttributionSlots slots;
    private ProviderTagCapture providerTagCapture;
    private AttributionBitmapInstaller bitmapInstaller;
    private boolean released;

    /**
     * Converts dp to pixels, rounded and never below 1. At density 2.5, 20 gives 50 and 0 gives 1.
     */
    private int dp(int value) {
        return Math.max(1, Math.round(value * hostRoot.getResources().getDisplayMetrics().density));
    }

    public ProviderAttributionMirror(FrameLayout hostRoot, ProviderAttributionSlots slots) {
        if (hostRoot == null) {
            throw new IllegalArgumentException("missing provider attribution host");
        }
        this.hostRoot = hostRoot;
        this.slots = slots != null ? slots : new ProviderAttributionSlots();
    }

    /**
     * Width and height are clamped to at least 1 dp before conversion. The result is anchored
     * top-right with 20 dp margins, so at density 2, (40, 16) gives 80x32 px with 40 px margins.
     */
    public FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        dp(Math.max(1, width)), dp(Math.max(1, height)));
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.topMargin = dp(20);
        lp.rightMargin = dp(20);
        return lp;
    }

    /**
     * A bitmap passed in here stays owned by the caller: the mirror never recycles it and hides no
     * source view.
     */
    public boolean applyBitmap(Bitmap bitmap) {
        return applyBitmap(bitmap, false, null);
    }

    /**
     * Any earlier capture is stopped first. A true result only means capture started, not that a
     * bitmap was produced.
     */
    public boolean attachView(View view) {
        if (released || view == null) return false;
        stopCapture();
        providerTagCapture = new ProviderTagCapture(view);
        providerTagCapture.start();
        return true;
    }

    /**
     * If no child matches, findDirectChild returns null and the call returns false.
     */
    public boolean attachView(FrameLayout.LayoutParams targetLayoutParams) {
        if (released || targetLayoutParams == null) return false;
        return attachView(findDirectChild(targetLayoutParams));
    }

    public List<ViewGroup> getSlots() {
        return slots.snapshot();
    }

    public void release() {
        if (released) return;
        released = true;
        stopCapture();
        replaceInstaller(null);
    }

    /**
     * Children that are slots are skipped. A child holding the very same params object wins at
     * once; otherwise the last child whose placement fields are equal is returned, or null if none
     * match.
     */
    private View findDirectChild(FrameLayout.LayoutParams targetLayoutParams) {
        View initialMatch = null;
        for (int index = 0; index < hostRoot.getChildCount(); index++) {
            View child = hostRoot.getChildAt(index);
            if (child instanceof ViewGroup && slots.contains((ViewGroup) child)) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == targetLayoutParams) {
                return child;
            }
            if (params instanceof FrameLayout.LayoutParams
                    && sameInitialPlacement(
                            (FrameLayout.LayoutParams) params, targetLayoutParams)) {
                initialMatch = child;
            }
        }
        return initialMatch;
    }

    private static boolean sameInitialPlacement(
            FrameLayout.LayoutParams actual, FrameLayout.LayoutParams target) {
        return actual.width == target.width
                && actual.height == target.height
                && actual.gravity == target.gravity
                && actual.leftMargin == target.leftMargin
                && actual.topMargin == target.topMargin
                && actual.rightMargin == target.rightMargin
                && actual.bottomMargin == target.bottomMargin;
    }

    /**
     * When the bitmap is rejected, an owned bitmap is recycled here because nothing else holds it,
     * while a caller's bitmap is left alone. The installer is built before replaceInstaller runs,
     * so its constructor can still see the outgoing installer.
     */
    private boolean applyBitmap(Bitmap bitmap, boolean ownBitmap, View sourceView) {
        if (released || bitmap == null || bitmap.isRecycled() || !hasVisiblePixels(bitmap)) {
            if (ownBitmap && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return false;
        }
        stopCapture();
        replaceInstaller(new AttributionBitmapInstaller(bitmap, ownBitmap, sourceView));
        return true;
    }

    /**
     * Reads every pixel into one array, so a 100x40 bitmap needs 4000 ints. The scan stops at the
     * first pixel whose alpha is not zero.
     */
    private static boolean hasVisiblePixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (Color.alpha(pixel) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The old installer is removed as a listener before it is released, so it receives no slot
     * after restoring its slots.
     */
    private void replaceInstaller(AttributionBitmapInstaller next) {
        AttributionBitmapInstaller previous = bitmapInstaller;
        if (previous != null) {
            slots.removeListener(previous);
            previous.release();
        }
        bitmapInstaller = next;
        if (next != null) {
            slots.addListener(next);
        }
    }

    private void stopCapture() {
        if (providerTagCapture != null) {
            providerTagCapture.stop();
            providerTagCapture = null;
        }
    }

    /**
     * Draws providerTag into a fresh ARGB_8888 bitmap once the view has a size, and hands the
     * first bitmap with visible pixels to applyBitmap. On success applyBitmap calls stopCapture,
     * which stops this capture; the later stop() call then returns early.
     */
    public final class ProviderTagCapture
            implements ViewTreeObserver.OnPreDrawListener,
                    View.OnAttachStateChangeListener,
                    Runnable {
        private final View providerTag;
        private boolean registered;
        private boolean stopped;

        public ProviderTagCapture(View providerTag) {
            this.providerTag = providerTag;
        }

        public void start() {
            providerTag.addOnAttachStateChangeListener(this);
            registerPreDraw();
            providerTag.post(this);
        }

        /**
         * Calling stop more than once is harmless. A stopped capture never registers again, even
         * if the view is reattached.
         */
        public void stop() {
            if (stopped) return;
            stopped = true;
            providerTag.removeOnAttachStateChangeListener(this);
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            // Removing a listener from an observer that is no longer alive throws
            // IllegalStateException.
            if (registered && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            registered = false;
        }

        private void registerPreDraw() {
            if (registered || stopped) return;
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnPreDrawListener(this);
                registered = true;
            }
        }

        @Override
        public boolean onPreDraw() {
            captureIfReady();
            // Returning true lets the frame draw normally.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            registerPreDraw();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            stop();
        }

        @Override
        public void run() {
            captureIfReady();
        }

        private void captureIfReady() {
            // A zero-sized view is skipped so a later pre-draw can retry after layout. Allocation
            // or drawing failures are swallowed for the same reason.
            if (stopped || providerTag.getWidth() <= 0 || providerTag.getHeight() <= 0) return;
            Bitmap bitmap;
            try {
                bitmap =
                        Bitmap.createBitmap(
                                providerTag.getWidth(),
                                providerTag.getHeight(),
                                Bitmap.Config.ARGB_8888);
                providerTag.draw(new Canvas(bitmap));
            } catch (Throwable ignored) {
                return;
            }
            if (!hasVisiblePixels(bitmap)) {
                bitmap.recycle();
                return;
            }
            // If applyBitmap refuses the bitmap, it has already recycled it, and capture
            // continues.
            if (applyBitmap(bitmap, true, providerTag)) {
                stop();
            }
        }
    }

    /**
     * Marker type, so installers remove only the images that an installer added and leave the
     * slot's own children alone.
     */
    public static final class ProviderAttributionImageView extends ImageView {
        public ProviderAttributionImageView(Context context) {
            super(context);
        }
    }

    /**
     * Records a slot's background and padding before it is blanked. The background is copied
     * through its ConstantState and mutated so the restored drawable is independent; without a
     * ConstantState, the original reference, or null, is kept.
     */
    public static final class SlotState {
        private final Drawable background;
        private final int paddingLeft;
        private final int paddingTop;
        private final int paddingRight;
        private final int paddingBottom;

        public SlotState(ViewGroup slot) {
            Drawable original = slot.getBackground();
            Drawable.ConstantState state = original == null ? null : original.getConstantState();
            this.background =
                    state != null ? state.newDrawable(slot.getResources()).mutate() : original;
            paddingLeft = slot.getPaddingLeft();
            paddingTop = slot.getPaddingTop();
            paddingRight = slot.getPaddingRight();
            paddingBottom = slot.getPaddingBottom();
        }

        public void restore(ViewGroup slot) {
            slot.setBackground(background);
            slot.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Maps are keyed by identity, so views are told apart by reference whatever equals they
     * define.
     */
    public final class AttributionBitmapInstaller implements ProviderAttributionSlots.Listener {
        private final Bitmap bitmap;
        private final boolean owned;
        private final View source;
        private final int sourceVisibility;
        private final Map<ViewGroup, SlotState> slotStates = new IdentityHashMap<>();
        private final Map<View, Integer> fallbackVisibility = new IdentityHashMap<>();
        private boolean sourceHidden;

        public AttributionBitmapInstaller(Bitmap bitmap, boolean owned, View source) {
            this.bitmap = bitmap;
            this.owned = owned;
            this.source = source;
            // When the outgoing installer has hidden this same source, source.getVisibility()
            // would read INVISIBLE. The visibility it recorded is inherited instead, so the last
            // release restores the true original.
            AttributionBitmapInstaller previous = bitmapInstaller;
            sourceVisibility =
                    source == null
                            ? View.VISIBLE
                            : previous != null && previous.sourceHidden && previous.source == source
                                    ? previous.sourceVisibility
                                    : source.getVisibility();
        }

        @Override
        public void onSlotAvailable(ViewGroup slot) {
            if (slot == null || bitmap.isRecycled()) return;
            // Only the first call for a slot records its state. Repeated calls therefore do not
            // save the already-blanked background or the hidden children.
            if (!slotStates.containsKey(slot)) {
                slotStates.put(slot, new SlotState(slot));
            }
            slot.setBackgroundColor(Color.TRANSPARENT);
            slot.setPadding(0, 0, 0, 0);

            // Iterates backwards because removeViewAt shifts the indices of later children. Images
            // left by any earlier installer are removed before the new one is added.
            for (int index = slot.getChildCount() - 1; index >= 0; index--) {
                View child = slot.getChildAt(index);
                if (child instanceof ProviderAttributionImageView) {
                    slot.removeViewAt(index);
                    continue;
                }
                if (!fallbackVisibility.containsKey(child)) {
                    fallbackVisibility.put(child, child.getVisibility());
                }
                child.setVisibility(View.INVISIBLE);
            }

            ProviderAttributionImageView image = new ProviderAttributionImageView(slot.getContext());
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(false);
            image.setContentDescription("provider attribution");
            slot.addView(image, new ViewGroup.LayoutParams(-1, -1));

            // The source is hidden only once, on the first slot.
            if (source != null && !sourceHidden) {
                source.setVisibility(View.INVISIBLE);
                sourceHidden = true;
            }
        }

        /**
         * Restores children and slot state, then the source, and recycles an owned bitmap last,
         * after its image views have been removed. A second call finds empty maps and sourceHidden
         * false, so it does nothing more.
         */
        public void release() {
            for (Map.Entry<ViewGroup, SlotState> entry : slotStates.entrySet()) {
                ViewGroup slot = entry.getKey();
                for (int index = slot.getChildCount() - 1; index >= 0; index--) {
                    View child = slot.getChildAt(index);
                    if (child instanceof ProviderAttributionImageView) {
                        slot.removeViewAt(index);
                    } else if (fallbackVisibility.containsKey(child)) {
                        child.setVisibility(fallbackVisibility.get(child).intValue());
                    }
                }
                entry.getValue().restore(slot);
            }
            slotStates.clear();
            fallbackVisibility.clear();
            if (sourceHidden) {
                source.setVisibility(sourceVisibility);
                sourceHidden = false;
            }
            if (owned && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
