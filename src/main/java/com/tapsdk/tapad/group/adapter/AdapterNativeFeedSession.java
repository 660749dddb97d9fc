/*
 * A native feed session exposes creative fields and a media view. Its bind method places the ad
 * into the media's layout through an AdapterNativeFeedBinding. The download controls default to
 * no-ops for providers that lack them.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;

import java.util.List;

public interface AdapterNativeFeedSession extends AdapterAdSession {
    String getTitle();

    String getDescription();

    String getIconUrl();

    float getScore();

    String getApkSize();

    long getApkSizeBytes();

    AdapterAppComplianceInfo getComplianceInfo();

    List<AdapterNativeImage> getImages();

    int getImageMode();

    int getInteractionType();

    View getMediaView();

    void bind(Activity activity, AdapterNativeFeedBinding binding);

    default void cancelDownload() {
    }

    default void confirmDownload() {
    }

    default void pauseDownload() {
    }

    default void resumeDownload() {
    }
}
