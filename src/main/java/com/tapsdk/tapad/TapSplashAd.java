/*
 * A loaded splash ad, shown in an activity, placed into a container, or taken as a view from
 * getSplashView. It carries an expiration timestamp beside isValid, and its listener hears clicks,
 * shows, time-out and skip; destroyView and dispose are separate calls.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public interface TapSplashAd {
    long getExpirationTimestamp();

    Map<String, Object> getMediaExtraInfo();

    void sendLossNotification(Map<String, Object> params);

    void sendWinNotification(Map<String, Object> params);

    boolean isValid();

    void setSplashInteractionListener(AdInteractionListener listener);

    View getSplashView(Activity activity);

    void show(Activity activity);

    void show(ViewGroup container);

    void dispose();

    void destroyView();

    long getPrice();

    interface AdInteractionListener {
        void onAdClick();

        void onAdShow();

        void onAdValidShow();

        void onAdTimeOver();

        void onAdSkip();
    }
}
