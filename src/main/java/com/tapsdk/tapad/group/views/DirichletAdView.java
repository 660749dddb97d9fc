package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.AdNetworkType;

/**
 * Wraps a provider's ad view, so the media gets one view type whatever network served the ad. The
 * scene and network are kept as the view's content description, e.g. "express_feed:CSJ".
 */
public class DirichletAdView extends FrameLayout {
    public DirichletAdView(Context context) {
        super(context);
    }

    public void setAdContent(View content, String scene, AdNetworkType networkType) {
        removeAllViews();
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        // The view keeps the size its network gave it; one without gets the full width.
        ViewGroup.LayoutParams size = content.getLayoutParams();
        addView(content, size != null ? size : new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentDescription(scene + ":" + (networkType == null ? "" : networkType.getName()));
    }

    public void destroy() {
        removeAllViews();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
