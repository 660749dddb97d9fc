/*
 * A TextureView that listens to its own SurfaceTexture, wraps each available texture in a Surface,
 * and reports to one SurfaceReadyCallback: surface ready, frames until the callback accepts one,
 * and surface destroyed. It also measures itself to the video aspect ratio and sets gravity from
 * the video's orientation. VideoHostView uses the frame report to decide when to make the view
 * visible.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoTextureView";

    /**
     * Created in onSurfaceTextureAvailable, released in releaseSurface; null while no texture is
     * available.
     */
    private Surface mSurface;
    private SurfaceReadyCallback mSurfaceReadyCallback;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Set to the callback's answer on frame updates; once true, further updates are not reported
     * until resetFirstFrameSignal or a new texture.
     */
    private boolean mFirstFrameUpdated;

    public VideoTextureView(Context context) {
        super(context);
        init();
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The view listens to itself; VideoHostView removes this listener before releaseSurface
        // when it discards the view.
        setSurfaceTextureListener(this);
        setKeepScreenOn(true);
    }

    public interface SurfaceReadyCallback {
        void onSurfaceReady(Surface surface);

        boolean onFrameAvailable();

        void onSurfaceDestroyed();
    }

    public Surface getSurface() {
        return mSurface;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean hasVideoSize() {
        return videoWidth > 0 && videoHeight > 0;
    }

    /**
     * A callback set after the texture became available is told about the existing Surface right
     * away; passing null removes it.
     */
    public void setSurfaceReadyCallback(SurfaceReadyCallback callback) {
        this.mSurfaceReadyCallback = callback;
        if (mSurface != null && callback != null) {
            callback.onSurfaceReady(mSurface);
        }
    }

    /**
     * Unlike VideoSurfaceView, this does not pin the buffer size, only gravity and layout.
     */
    public void setVideoSize(int width, int height) {
        if (this.videoWidth == width && this.videoHeight == height) return;
        this.videoWidth = width;
        this.videoHeight = height;
        if (videoWidth > 0 && videoHeight > 0) {
            updateGravity();
        }
        requestLayout();
    }

    public void resetFirstFrameSignal() {
        mFirstFrameUpdated = false;
    }

    private void updateGravity() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof android.widget.FrameLayout.LayoutParams) {
            android.widget.FrameLayout.LayoutParams flParams = (android.widget.FrameLayout.LayoutParams) params;
            // A video taller than wide, such as 720x1280, is pinned to the top and centered
            // horizontally; any other shape is centered.
            flParams.gravity = videoHeight > videoWidth
                    ? Gravity.CENTER_HORIZONTAL | Gravity.TOP
                    : Gravity.CENTER;
            setLayoutParams(flParams);
        }
    }

    /**
     * Chooses the kept side from the view's shape, not by comparing ratios: a view taller than
     * wide keeps full width, otherwise full height. For a 1920x1080 video in a 1080x1920 view:
     * width 1080, height 1080/1.778 = 607.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float videoRatio = (float) videoWidth / videoHeight;

            int finalWidth;
            int finalHeight;

            if (height > width) {
                finalWidth = width;
                finalHeight = (int) (width / videoRatio);
            } else {
                finalHeight = height;
                finalWidth = (int) (height * videoRatio);
            }

            setMeasuredDimension(finalWidth, finalHeight);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Reset so the first update of the new texture is reported again.
        mFirstFrameUpdated = false;
        mSurface = new Surface(surface);
        if (mSurfaceReadyCallback != null) {
            mSurfaceReadyCallback.onSurfaceReady(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Notifies before the Surface is released; returning true leaves the SurfaceTexture for
     * TextureView to release.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mSurfaceReadyCallback != null) {
            mSurfaceReadyCallback.onSurfaceDestroyed();
        }
        releaseSurface();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called on each frame update; a false answer keeps polling on later frames.
        if (!mFirstFrameUpdated && mSurfaceReadyCallback != null) {
            mFirstFrameUpdated = mSurfaceReadyCallback.onFrameAvailable();
        }
    }

    /**
     * Later calls do nothing until a new Surface is created.
     */
    public void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
