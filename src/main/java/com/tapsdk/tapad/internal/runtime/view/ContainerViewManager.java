/*
 * Creates and styles FrameLayout containers. setStyle and updateProps both apply the shared base
 * styles first, then container options: layout-change transitions, child clipping and an animated
 * height change. animateHeight reads a signed dp delta. A negative delta shrinks the container
 * from its remembered expanded height and pushes its top margin down by the same amount; any other
 * value restores the remembered height and margin. A HeightAnimationState per container, held in a
 * WeakHashMap keyed by the view, keeps that expanded geometry, the last requested direction and
 * the running animator, so a new request cancels the running one and continues from the current
 * layout.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

public class ContainerViewManager extends BaseViewManager<FrameLayout, ContainerViewProps> {

    public static final int VIEW_TYPE = 0;
    public static final String NAME = "container";
    private static final int HEIGHT_ANIMATION_DURATION_MS = 300;
    /**
     * Display density read once in the constructor, used by the base styles and by every
     * dp-to-pixel conversion.
     */
    private final float mDensity;
    private final WeakHashMap<FrameLayout, HeightAnimationState> mHeightAnimationStates =
            new WeakHashMap<>();

    /** Mutable height animation state kept per container. */
    public static final class HeightAnimationState {
        /**
         * The geometry to return to when expanding and to subtract from when collapsing.
         */
        int expandedHeight;
        int expandedTopMargin;
        /**
         * Direction of the latest request, which stops a second collapse from recording an already
         * shrunken height as the expanded one.
         */
        boolean targetCollapsed;
        /**
         * The animator still running for this container, or null when it is at rest.
         */
        ValueAnimator animator;

        public HeightAnimationState(
                int expandedHeight, int expandedTopMargin) {
            this.expandedHeight = expandedHeight;
            this.expandedTopMargin = expandedTopMargin;
        }
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public FrameLayout createView(Context context, String unused) {
        return new FrameLayout(context);
    }

    @Override
    public void setStyle(FrameLayout view, String property, String value) {
        // Base styles take precedence; only properties applyBaseStyle does not handle reach the
        // switch.
        if (!applyBaseStyle(view, property, value, mDensity)) {
            switch (property) {
                case "animateLayoutChanges": {
                    // Only "true" or "1" enable it; any other value, including null, removes the
                    // transition.
                    boolean enabled = "true".equals(value) || "1".equals(value);
                    view.setLayoutTransition(
                            enabled ? new LayoutTransition() : null);
                    break;
                }
                case "clipChildren": {
                    boolean clip = "true".equals(value) || "1".equals(value);
                    view.setClipChildren(clip);
                    view.setClipToPadding(clip);
                    break;
                }
                case "height_animate": {
                    animateHeight(view, value);
                    break;
                }
            }
        }
    }

    @Override
    public void updateProps(FrameLayout view, ContainerViewProps props) {
        if (props == null) return;
        applyBaseProps(view, props, mDensity);
        if (props.clipChildren != null) {
            view.setClipChildren(props.clipChildren);
            view.setClipToPadding(props.clipChildren);
        }
        // A null flag leaves the current transition unchanged, unlike setStyle, where any value
        // other than true removes it.
        if (Boolean.TRUE.equals(props.animateLayoutChanges)) {
            view.setLayoutTransition(new LayoutTransition());
        } else if (Boolean.FALSE.equals(props.animateLayoutChanges)) {
            view.setLayoutTransition(null);
        }
        if (props.heightAnimate != null) {
            animateHeight(view, props.heightAnimate);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<ContainerViewProps> getPropsClass() {
        return ContainerViewProps.class;
    }

    public ContainerViewManager(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    private void animateHeight(FrameLayout view, String value) {
        if (value == null || value.isEmpty()) return;
        try {
            // Only the sign selects the direction, and a delta of 0 counts as an expand. When
            // expanding, the size of the delta is ignored and the stored height is restored.
            float deltaDp = Float.parseFloat(value);
            int deltaPx = dp2px(Math.abs(deltaDp), mDensity);
            final boolean collapse = deltaDp < 0f;

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // An explicit positive height wins over the measured one, since MATCH_PARENT and
            // WRAP_CONTENT are negative. A container with no positive height is only animated
            // when expanding back to a stored height.
            int baseHeight = lp != null && lp.height > 0 ? lp.height : view.getHeight();
            // Skips collapsing a container with no positive height, and skips expanding one that
            // has never been collapsed.
            if (baseHeight <= 0 && (collapse || !mHeightAnimationStates.containsKey(view))) return;

            int baseTopMargin =
                    lp instanceof FrameLayout.LayoutParams
                            ? ((FrameLayout.LayoutParams) lp).topMargin
                            : 0;
            // The first request records the current geometry as expanded. Later, a collapse
            // refreshes it only when the container is at rest and last expanded. The collapse
            // target is measured from this stored height, so repeating "-40" does not shrink the
            // container further.
            HeightAnimationState state = mHeightAnimationStates.get(view);
            if (state == null) {
                state = new HeightAnimationState(baseHeight, baseTopMargin);
                mHeightAnimationStates.put(view, state);
            } else if (collapse && !state.targetCollapsed && state.animator == null) {
                state.expandedHeight = baseHeight;
                state.expandedTopMargin = baseTopMargin;
            }

            // Cleared before cancel so the old animator's callbacks find nothing to reset.
            if (state.animator != null) {
                ValueAnimator active = state.animator;
                state.animator = null;
                active.cancel();
            }

            final int startHeight = baseHeight;
            final int startMargin = baseTopMargin;
            // Example: stored height 200 px, margin 0, and a delta that dp2px turns into 80 px
            // give an end height of 120 and an end margin of 80. Height is clamped at 0; the
            // margin is not.
            final int endHeight =
                    collapse
                            ? Math.max(0, state.expandedHeight - deltaPx)
                            : state.expandedHeight;
            final int endMargin =
                    collapse
                            ? state.expandedTopMargin + deltaPx
                            : state.expandedTopMargin;
            final HeightAnimationState animationState = state;
            state.targetCollapsed = collapse;

            // The update listener interpolates linearly between start and end. At progress 0.5
            // from 200 to 120 the height is 160. The eased timing comes from the interpolator.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(HEIGHT_ANIMATION_DURATION_MS);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(
                    valueAnimator -> {
                        float progress = (float) valueAnimator.getAnimatedValue();
                        int newHeight =
                                (int)
                                        (startHeight
                                                + (endHeight - startHeight)
                                                        * progress);
                        int newMargin =
                                (int) (startMargin + (endMargin - startMargin) * progress);

                        // Layout params are read again on every frame, and a frame is skipped if
                        // they are null. setLayoutParams triggers the relayout that shows each
                        // step.
                        ViewGroup.LayoutParams current = view.getLayoutParams();
                        if (current == null) return;
                        current.height = newHeight;
                        if (current instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) current).topMargin = newMargin;
                        }
                        view.setLayoutParams(current);
                    });
            animator.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator completedAnimator) {
                            clearIfCurrent(completedAnimator);
                        }

                        @Override
                        public void onAnimationEnd(Animator completedAnimator) {
                            clearIfCurrent(completedAnimator);
                        }

                        // Clears the state only if this animator is still the current one, so a
                        // late end or cancel callback from a replaced animator cannot null out its
                        // successor.
                        private void clearIfCurrent(Animator completedAnimator) {
                            if (animationState.animator == completedAnimator) {
                                animationState.animator = null;
                            }
                        }
                    });
            state.animator = animator;
            // A non-numeric value throws NumberFormatException, which is ignored, so the container
            // keeps its current size.
            animator.start();
        } catch (NumberFormatException ignored) {
        }
    }
}
