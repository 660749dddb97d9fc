// Stand-in for the outside ad SDK's reward video ad: shown on the stand-in ad screen
// (AdScreenActivity). "看完视频" reports the video complete and grants the slot's reward; skipping
// or closing first grants nothing.
package n1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import csjsdk.FullScreenVideoAd;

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

    /** Watching the video to the end grants the slot's reward. */
    public void showRewardVideoAd(Activity activity) {
        b_2 reward = (b_2) slot;
        a_2 current = listener;
        Runnable grant = current == null ? null : () -> {
            current.onRewardVerify(true, reward.rewardAmount, reward.rewardName, 0, "");
            current.onRewardArrived(true, 0, new Bundle());
        };
        openScreen(activity, "奖励：" + reward.rewardAmount + " " + reward.rewardName, current, grant);
    }

    /** The fullscreen listener plus the video error and the reward. */
    public interface a_2 extends FullScreenVideoAd.FullScreenVideoAdInteractionListener {
        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean rewardValid, int rewardType, Bundle extraInfo);
    }
}
