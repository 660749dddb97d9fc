/*
 * A loaded interstitial: the host sets an interaction listener and calls show with an activity. It
 * can check isValid first, read the price, send win or loss notifications with a parameter map,
 * and dispose it.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

public interface TapInterstitialAd {
    boolean isValid();

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    void setInteractionListener(InterstitialAdInteractionListener listener);

    void sendWinNotification(Map<String, Object> params);

    void sendLossNotification(Map<String, Object> params);

    void dispose();

    void show(Activity activity);

    interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdValidShow();

        void onAdClick();

        void onAdClose();

        void onAdError();
    }
}
