// Stand-in for the outside ad SDK's reward video ad: shown on the stand-in ad screen
// (AdScreenActivity). "看完视频" reports the video complete and grants the slot's reward; skipping
// or closing first grants nothing.
package n1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class n0_2 extends b0_2 {
    private a_2 listener;

    n0_2(Context context, b_2 slot) {
        super(context, slot);
    }

    public void setRewardAdInteractionListener(a_2 listener) {
        this.listener = listener;
    }

    public long getExpirationTimestamp() {
        return expiresAt;
    }

    public void showRewardVideoAd(Activity activity) {
        b_2 reward = (b_2) slot;
        openScreen(activity, "奖励：" + reward.rewardAmount + " " + reward.rewardName, new ScreenEvents() {
            @Override
            public void shown() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void clicked() {
                if (listener != null) {
                    listener.onAdVideoBarClick();
                }
            }

            @Override
            public void videoFinished() {
                if (listener != null) {
                    listener.onVideoComplete();
                    listener.onRewardVerify(true, reward.rewardAmount, reward.rewardName, 0, "");
                    listener.onRewardArrived(true, 0, new Bundle());
                }
            }

            @Override
            public void skipped() {
                if (listener != null) {
                    listener.onSkippedVideo();
                }
            }

            @Override
            public void closed() {
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
    }

    public interface a_2 {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean rewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }
}
