/*
 * Public handle over a MediationInterstitialSession: validity, listener, show, extra info and
 * destroy each forward to the session, and only this package constructs one. show takes an
 * Activity; the listener reports show, click and close.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import java.util.Map;

/** A loaded interstitial. */
public final class DirichletInterstitialAd {
    private final MediationInterstitialSession ad;

    DirichletInterstitialAd(MediationInterstitialSession ad) {
        this.ad = ad;
    }

    public boolean isValid() {
        return ad.isValid();
    }

    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        ad.setInteractionListener(listener);
    }

    public void show(Activity activity) {
        ad.show(activity);
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void destroy() {
        ad.destroy();
    }

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}
