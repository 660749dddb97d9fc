/*
 * Public handle over a MediationBannerSession: every method, destroy included, forwards to that
 * session, and the package-private constructor means only this package creates one. Its listener
 * reports click, show and close.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import java.util.Map;

/** A loaded banner. */
public final class DirichletBannerAd {
    private final MediationBannerSession ad;

    DirichletBannerAd(MediationBannerSession ad) {
        this.ad = ad;
    }

    public boolean isValid() {
        return ad.isValid();
    }

    public View getBannerView() {
        return ad.getBannerView();
    }

    public void setBannerInteractionListener(BannerInteractionListener listener) {
        ad.setBannerInteractionListener(listener);
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void destroy() {
        ad.destroy();
    }

    public interface BannerInteractionListener {
        void onAdClick();

        void onAdShow();

        void onAdClose();
    }
}
