/*
 * A SurfaceView for video output that pins its buffer size to the video resolution and measures
 * itself to fit the video's aspect ratio inside the space it is given. Without a known video size
 * it takes the full measured space. VideoHostView adds it centered and calls setVideoSize.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class VideoSurfaceView extends SurfaceView {

    private static final String TAG = "VideoSurfaceView";
    
    private int videoWidth = 0;
    private int videoHeight = 0;

    public VideoSurfaceView(Context context) {
        super(context);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        SurfaceHolder holder = getHolder();
        // 设置 TYPE_PUSH_BUFFERS
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // 使用 RGBX_8888 格式
        holder.setFormat(PixelFormat.RGBX_8888);
        
        // 确保 SurfaceView 在视图层级中正确显示
        setZOrderOnTop(false);
        
        // 保持屏幕常亮
        setKeepScreenOn(true);
    }

    /**
     * 是否有视频尺寸信息。
     */
    public boolean hasVideoSize() {
        return videoWidth > 0 && videoHeight > 0;
    }

    /**
     * 设置视频尺寸，并把 Surface 缓冲区固定到视频分辨率。
     */
    public void setVideoSize(int width, int height) {
        // Reacts only to a change. A non-positive dimension is stored, so hasVideoSize reports
        // false, but the fixed buffer size and gravity from before stay as they were.
        if (this.videoWidth != width || this.videoHeight != height) {
            this.videoWidth = width;
            this.videoHeight = height;

            if (videoWidth > 0 && videoHeight > 0) {
                // Force Surface buffer to native resolution
                getHolder().setFixedSize(videoWidth, videoHeight);
                updateGravity();
            }

            requestLayout();
        }
    }

    /**
     * 更新 Gravity（始终居中）
     */
    private void updateGravity() {
        // Has an effect only once the view sits in a FrameLayout; before that nothing is changed.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof android.widget.FrameLayout.LayoutParams) {
            android.widget.FrameLayout.LayoutParams flParams = (android.widget.FrameLayout.LayoutParams) params;
            // 始终使用居中对齐
            flParams.gravity = Gravity.CENTER;
            setLayoutParams(flParams);
        }
    }

    /**
     * Fits the video inside the offered box by comparing ratios. For a 1920x1080 video (ratio
     * 1.778) in a 1080x1920 view (0.5625) the video is wider, giving 1080 by 1080/1.778 = 607. The
     * measure mode is ignored, so a spec with size 0 measures 0x0.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // 如果有视频尺寸信息，按视频宽高比等比适配到视图内
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float videoRatio = (float) videoWidth / videoHeight;
            float viewRatio = (float) width / height;
            
            int finalWidth;
            int finalHeight;

            if (videoRatio > viewRatio) {
                // 视频比视图更宽，保持全宽
                finalWidth = width;
                finalHeight = (int) (width / videoRatio);
            } else {
                // 视频比视图更高或等比，保持全高
                finalHeight = height;
                finalWidth = (int) (height * videoRatio);
            }
            
            setMeasuredDimension(finalWidth, finalHeight);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
