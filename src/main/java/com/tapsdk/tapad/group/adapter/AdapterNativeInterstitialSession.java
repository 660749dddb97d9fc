package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/** A fullscreen ad the core draws; the provider binds its views into the given root. */
public interface AdapterNativeInterstitialSession extends AdapterInterstitialSession, AdapterNativeCreativeSession {
    FrameLayout createActivityRoot(Activity activity);

    void bind(Activity activity, AdapterNativeFullscreenBinding binding);

    boolean updateFullscreenCreativeViews(List<View> creativeViews);

    boolean updateFullscreenInteractionViews(List<View> clickViews, List<View> creativeViews,
                                             List<View> directDownloadViews);
}
