/*
 * Public handle over a MediationRewardSession: validity, listener, showing, extra info and destroy
 * each forward to the session, and only this package constructs one. Beside the verdict,
 * onRewardVerify carries the reward amount and name plus a code and message.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import java.util.Map;

/** A loaded reward video. onRewardVerify tells whether the player earned the reward. */
public final class DirichletRewardVideoAd {
    private final MediationRewardSession ad;

    DirichletRewardVideoAd(MediationRewardSession ad) {
        this.ad = ad;
    }

    public boolean isValid() {
        return ad.isValid();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        ad.setRewardAdInteractionListener(listener);
    }

    public void showRewardVideoAd(Activity activity) {
        ad.showRewardVideoAd(activity);
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void destroy() {
        ad.destroy();
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
    }
}
