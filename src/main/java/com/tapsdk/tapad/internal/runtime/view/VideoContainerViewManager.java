/*
 * Supplies the "video" view type as a FrameLayout with a solid black background. It receives only
 * the base class's common styles and props, and nothing video-specific is set here.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.widget.FrameLayout;

public class VideoContainerViewManager extends BaseViewManager<FrameLayout, VideoViewProps> {

    public static final String NAME = "video";
    public static final int VIEW_TYPE = 3;

    @Override public String getName() { return NAME; }
    @Override public int getViewType() { return VIEW_TYPE; }
    @Override public Class<VideoViewProps> getPropsClass() { return VideoViewProps.class; }

    private final float mDensity;

    @Override
    public FrameLayout createView(Context context, String nodeName) {
        // Plain black container for the video content.
        FrameLayout container = new FrameLayout(context);
        container.setBackgroundColor(0xFF000000);
        return container;
    }

    @Override
    public void setStyle(FrameLayout view, String property, String value) {
        // The boolean from applyBaseStyle is ignored, so any property the base class does not
        // handle is dropped.
        applyBaseStyle(view, property, value, mDensity);
    }

    @Override
    public void updateProps(FrameLayout view, VideoViewProps props) {
        if (props == null) return;
        applyBaseProps(view, props, mDensity);
    }

    public VideoContainerViewManager(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }
}
