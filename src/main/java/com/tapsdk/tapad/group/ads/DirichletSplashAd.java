/*
 * Public handle over a MediationSplashSession: listener, show, extra info and destroy each forward
 * to the session, and only this package constructs one. The listener reports show, click and
 * close.
 */
package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import java.util.Map;

/** A loaded splash; show puts it into the container. */
public final class DirichletSplashAd {
    private final MediationSplashSession ad;

    DirichletSplashAd(MediationSplashSession ad) {
        this.ad = ad;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        ad.setSplashInteractionListener(listener);
    }

    public void show(ViewGroup container) {
        ad.show(container);
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void destroy() {
        ad.destroy();
    }

    public interface AdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }
}
