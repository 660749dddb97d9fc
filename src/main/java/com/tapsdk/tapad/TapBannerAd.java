/*
 * A loaded banner ad: the host sets an interaction listener, then either shows it in an activity
 * or takes its view to place itself. Besides isValid and the price, the host can send win or loss
 * notifications with a parameter map, and dispose ends the ad.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public interface TapBannerAd {
    void setBannerInteractionListener(BannerInteractionListener listener);

    /** position 0 places the banner at the top, any other value at the bottom. */
    void show(Activity activity, int position, int bottomOrTopMarginPx);

    View getBannerView();

    boolean isValid();

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    void sendWinNotification(Map<String, Object> params);

    void sendLossNotification(Map<String, Object> params);

    void dispose();

    interface BannerInteractionListener {
        void onAdShow();

        void onAdValidShow();

        void onAdClick();

        void onAdClose();
    }
}
