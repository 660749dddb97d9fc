package com.tapsdk.tapad.internal.runtime;

import android.view.View;
import android.widget.FrameLayout;

/**
 * The view tree of one surface, driven by HostAPIImpl's view, overlay, popup and video calls.
 * Everything except allocateHandle and measureText runs on the main thread. Sizes are in dp.
 */
public interface ViewRenderer {

    /** Receives the touches a view reports; x, y, width and height are in px. */
    interface TouchCallback {
        void onTouch(int action, float x, float y, float width, float height, int tilt, int rawX, int rawY, long timestamp);
    }

    View getView(int viewId);

    /** The handle of the view created with this key ("root" is the surface's root), or -1. */
    int getViewByID(String key);

    int allocateHandle();

    void createViewForHandle(int viewId, int viewType, String json);

    void addChild(int parentId, int childId);

    void destroyView(int viewId);

    void hideView(int viewId);

    void showView(int viewId);

    void setLayout(int viewId, float x, float y, float width, float height);

    void setStyle(int viewId, String key, String value);

    void setText(int viewId, String text);

    void setImage(int viewId, String url);

    void setOnClick(int viewId, Runnable onClick);

    void setOnTouch(int viewId, TouchCallback callback, int pointerMask);

    /** Fills x, y, width, height (dp, in the parent), visible (1/0), and x, y on screen (dp). */
    void queryViewAll(int viewId, float[] out);

    /** Width and height in dp of the text laid out at fontSize sp within maxWidth dp. */
    float[] measureText(String text, float fontSize, float maxWidth, boolean bold);

    void overlayCreate(int overlayId, String json, int capabilities);

    void overlayShow(int overlayId, int x, int y);

    void overlayUpdate(int overlayId, String json);

    void overlayDismiss(int overlayId, int reason);

    void overlayDestroy(int overlayId);

    void overlayDestroyAll();

    void popupShow(int viewId, int x, int y, int width, int height);

    void popupDismiss(int viewId);

    boolean attachVideoView(int viewId, int handle, View videoView, FrameLayout.LayoutParams params,
                            View.OnTouchListener touchListener, View.OnClickListener clickListener,
                            boolean delegateClick, Runnable onViewDestroyed);

    void detachVideoView(int handle);
}
