/*
 * Contract for a native splash the core draws: the provider binds into an
 * AdapterNativeSplashBinding, may later replace its interaction views, supplies a media view, and
 * by default reports null decision tags.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;

public interface AdapterNativeSplashSession extends AdapterSplashSession, AdapterNativeCreativeSession {
    void bind(Activity activity, AdapterNativeSplashBinding binding);

    boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
                                         List<View> directDownloadViews);

    View getMediaView(Context context);

    default List<String> getDecisionTags() {
        return null;
    }
}
