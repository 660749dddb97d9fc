/*
 * Hosts one child render view, either a VideoTextureView or a VideoSurfaceView fixed at
 * construction, and forwards its surface events to a SurfaceListener tagged with a generation
 * number. Each render view captures the generation current when it was created; recreating the
 * view increments it, so events from an older view are dropped here and listeners can compare
 * generations. In texture mode the child starts transparent; resetFirstFrameVisibility hides it
 * again and shows a captured bitmap of the last frame as the host background until
 * revealFirstFrame. After release, listener forwarding, view creation and recovery all stop.
 */
package com.tapsdk.tapad.internal.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 视频承载视图：用 FrameLayout 持有视频 Surface，VideoTextureView 与 VideoSurfaceView 二选一；
 * 首帧可见时机由调用方控制（{@link #setSurfaceListener} + 解码器开始后 reveal）。
 */
@SuppressLint("ViewConstructor")
public final class VideoHostView extends FrameLayout {

    /**
     * Fixed for the view's lifetime; recoverSurface does nothing in texture mode.
     */
    private final boolean useTextureView;
    private SurfaceListener surfaceListener;
    /**
     * Set when recovery is requested while detached; onAttachedToWindow then posts the recovery.
     */
    private boolean pendingRecover;
    /**
     * Never reset once set; every callback and the create and recover paths check it.
     */
    private boolean released;
    /**
     * Starts at 1 and grows only in recreateRenderView; passed with every listener call.
     */
    private int generation = 1;

    private View renderView;
    private SurfaceHolder.Callback surfaceCallback;
    private VideoTextureView.SurfaceReadyCallback textureCallback;
    /**
     * Owned by this view and recycled whenever it is replaced or cleared.
     */
    private Bitmap frozenTextureFrame;

    /**
     * Last size given to setVideoSize, reapplied to each newly created render view.
     */
    private int videoWidth;
    private int videoHeight;

    public VideoHostView(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        setClipChildren(false);
        setClipToPadding(false);
        // Runs while renderView is still null, so it does nothing here; the new texture view is
        // made transparent inside createRenderView.
        resetFirstFrameVisibility();
        createRenderView();
    }

    /**
     * A null view or any other view type is ignored.
     */
    private void applyVideoSize(View view) {
        if (view instanceof VideoSurfaceView) {
            ((VideoSurfaceView) view).setVideoSize(videoWidth, videoHeight);
        } else if (view instanceof VideoTextureView) {
            ((VideoTextureView) view).setVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * The background is cleared before the bitmap is recycled so the drawable no longer refers to
     * a recycled bitmap when drawn.
     */
    private void clearFrozenTextureFrame() {
        setBackground(null);
        if (frozenTextureFrame != null) {
            frozenTextureFrame.recycle();
            frozenTextureFrame = null;
        }
    }

    /**
     * Unhooks the child's callbacks before removing it so late events from the outgoing view never
     * reach the listener; in texture mode its Surface is also released.
     */
    private void clearRenderView() {
        if (renderView == null) {
            return;
        }
        if (renderView instanceof VideoSurfaceView && surfaceCallback != null) {
            ((VideoSurfaceView) renderView).getHolder().removeCallback(surfaceCallback);
        } else if (renderView instanceof VideoTextureView) {
            VideoTextureView textureView = (VideoTextureView) renderView;
            textureView.setSurfaceReadyCallback(null);
            textureView.setSurfaceTextureListener(null);
            textureView.releaseSurface();
        }
        surfaceCallback = null;
        textureCallback = null;
        removeView(renderView);
        renderView = null;
    }

    /**
     * Callbacks read surfaceListener when they fire, so a listener set after creation still
     * receives events. The released and generation checks in each callback drop events after
     * release or from a replaced view.
     */
    private void createRenderView() {
        if (released || renderView != null) {
            return;
        }
        final int viewGeneration = generation;
        final View view;
        if (useTextureView) {
            VideoTextureView textureView = new VideoTextureView(getContext());
            // 初始不可见，等 reveal 再显示。
            textureView.setAlpha(0f);
            textureCallback = new VideoTextureView.SurfaceReadyCallback() {
                @Override
                public boolean onFrameAvailable() {
                    SurfaceListener listener = surfaceListener;
                    // Returning true here stores the first-frame flag in VideoTextureView, which
                    // stops per-frame polling when nobody can act on the frame.
                    if (listener == null || released || viewGeneration != generation) {
                        return true;
                    }
                    return listener.onFrameAvailable(viewGeneration);
                }

                @Override
                public void onSurfaceDestroyed() {
                    SurfaceListener listener = surfaceListener;
                    if (listener == null || released || viewGeneration != generation) {
                        return;
                    }
                    listener.onSurfaceLost(viewGeneration);
                }

                @Override
                public void onSurfaceReady(Surface surface) {
                    SurfaceListener listener = surfaceListener;
                    if (listener == null || released || viewGeneration != generation) {
                        return;
                    }
                    listener.onSurfaceReady(viewGeneration, surface);
                }
            };
            textureView.setSurfaceReadyCallback(textureCallback);
            view = textureView;
        } else {
            VideoSurfaceView surfaceView = new VideoSurfaceView(getContext());
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    SurfaceListener listener = surfaceListener;
                    if (listener == null || released || viewGeneration != generation) {
                        return;
                    }
                    listener.onSurfaceHolderReady(viewGeneration, holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // no-op
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    SurfaceListener listener = surfaceListener;
                    if (listener == null || released || viewGeneration != generation) {
                        return;
                    }
                    listener.onSurfaceLost(viewGeneration);
                }
            };
            surfaceView.getHolder().addCallback(surfaceCallback);
            view = surfaceView;
        }
        renderView = view;
        // Keeps the render view from claiming click handling.
        renderView.setClickable(false);
        applyVideoSize(renderView);
        // Laid out to fill the host; the child's onMeasure then shrinks to the video aspect ratio
        // and gravity centers it.
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        addView(renderView, layoutParams);
    }

    /**
     * Skips capture when the texture view is hidden, has no SurfaceTexture, or has zero size,
     * since there is no visible frame to keep. A zero-sized bitmap is recycled at once; otherwise
     * it replaces any earlier frozen frame and fills the host background, so the last frame stays
     * on screen while the texture view is hidden.
     */
    private void freezeCurrentTextureFrame(VideoTextureView textureView) {
        if (textureView.getAlpha() <= 0f
                || !textureView.isAvailable()
                || textureView.getWidth() <= 0
                || textureView.getHeight() <= 0) {
            return;
        }
        try {
            Bitmap bitmap = textureView.getBitmap();
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            clearFrozenTextureFrame();
            frozenTextureFrame = bitmap;
            BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
            backgroundDrawable.setGravity(Gravity.FILL);
            setBackground(backgroundDrawable);
        } catch (RuntimeException ignored) {
            // The old frame is only a visual helper; keep recovery alive if capture fails.
        }
    }

    /**
     * Clearing first unhooks the old callbacks; incrementing generation before creating gives the
     * new view a new tag, so events still carrying the old number are filtered.
     */
    private void recreateRenderView() {
        clearRenderView();
        generation++;
        createRenderView();
    }

    public int getGeneration() {
        return generation;
    }

    /**
     * True only while not released, attached, and the window is visible.
     */
    public boolean isSurfaceRecoveryReady() {
        return !released && isAttachedToWindow() && getWindowVisibility() == View.VISIBLE;
    }

    /**
     * Creates a render view if none exists, notifies the listener, and runs a pending recovery on
     * a later main-loop turn instead of inside the attach callback.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (released) {
            return;
        }
        if (renderView == null) {
            createRenderView();
        }
        if (surfaceListener != null) {
            surfaceListener.onHostAttached(generation);
        }
        if (pendingRecover) {
            post(this::recoverSurface);
        }
    }

    /**
     * The listener is notified before the view finishes detaching.
     */
    @Override
    public void onDetachedFromWindow() {
        if (surfaceListener != null && !released) {
            surfaceListener.onHostDetached(generation);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only the change to visible is reported, and only when recovery conditions hold.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && isSurfaceRecoveryReady() && surfaceListener != null) {
            surfaceListener.onHostVisible(generation);
        }
    }

    /**
     * SurfaceView mode only. While detached it just records the request; otherwise it rebuilds the
     * child with a new generation, which brings a new SurfaceHolder and a fresh
     * onSurfaceHolderReady.
     */
    public void recoverSurface() {
        if (released || useTextureView) {
            return;
        }
        if (!isAttachedToWindow()) {
            pendingRecover = true;
            return;
        }
        pendingRecover = false;
        recreateRenderView();
    }

    /**
     * released is set first so callbacks fired during teardown are dropped; there is no way back
     * from this state.
     */
    public void release() {
        released = true;
        pendingRecover = false;
        surfaceListener = null;
        clearFrozenTextureFrame();
        clearRenderView();
    }

    /**
     * In texture mode, captures the current frame as background, hides the texture view and clears
     * its first-frame flag so the next frame update calls onFrameAvailable again.
     */
    public void resetFirstFrameVisibility() {
        if (useTextureView && renderView instanceof VideoTextureView) {
            VideoTextureView textureView = (VideoTextureView) renderView;
            freezeCurrentTextureFrame(textureView);
            textureView.setAlpha(0f);
            textureView.resetFirstFrameSignal();
        }
    }

    /**
     * Shows the texture view and drops the frozen background; does nothing in SurfaceView mode.
     */
    public void revealFirstFrame() {
        if (useTextureView) {
            if (renderView != null) {
                renderView.setAlpha(1f);
            }
            clearFrozenTextureFrame();
        }
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    /**
     * Stored even without a render view and applied when the next one is created.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        applyVideoSize(renderView);
    }

    /**
     * Every method receives the generation its event belongs to; comparing it with getGeneration
     * lets a listener ignore events from a replaced render view.
     */
    public interface SurfaceListener {
        /** 首帧可视为可以安全揭示时返回 true，否则由 TextureView 内部继续等待下一帧。 */
        boolean onFrameAvailable(int generation);

        void onHostAttached(int generation);

        void onHostDetached(int generation);

        void onHostVisible(int generation);

        void onSurfaceHolderReady(int generation, SurfaceHolder holder);

        void onSurfaceLost(int generation);

        void onSurfaceReady(int generation, Surface surface);
    }
}
