// Stand-in for the outside ad SDK's native feed ad (readable naming scheme): n1.NativeFeedAd seen
// with this scheme's types.
package csjsdk;

import android.content.Context;

public class NativeFeedAd extends n1.NativeFeedAd implements NativeFeedInteraction {
    protected NativeFeedAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public float getAppScore() {
        return 0f;
    }

    @Override
    public NativeFeedImage getIcon() {
        return (NativeFeedImage) super.getIcon();
    }

    @Override
    public AppComplianceInfo getComplianceInfo() {
        return (AppComplianceInfo) super.getComplianceInfo();
    }

    public interface NativeFeedVideoListener extends n1.NativeFeedAd.NativeFeedVideoListener {
        void onVideoLoad(NativeFeedAd ad);

        void onVideoAdStartPlay(NativeFeedAd ad);

        void onVideoAdPaused(NativeFeedAd ad);

        void onVideoAdContinuePlay(NativeFeedAd ad);

        void onVideoAdComplete(NativeFeedAd ad);

        @Override
        default void onVideoLoad(n1.NativeFeedAd ad) {
            onVideoLoad((NativeFeedAd) ad);
        }

        @Override
        default void onVideoAdStartPlay(n1.NativeFeedAd ad) {
            onVideoAdStartPlay((NativeFeedAd) ad);
        }

        @Override
        default void onVideoAdPaused(n1.NativeFeedAd ad) {
            onVideoAdPaused((NativeFeedAd) ad);
        }

        @Override
        default void onVideoAdContinuePlay(n1.NativeFeedAd ad) {
            onVideoAdContinuePlay((NativeFeedAd) ad);
        }

        @Override
        default void onVideoAdComplete(n1.NativeFeedAd ad) {
            onVideoAdComplete((NativeFeedAd) ad);
        }
    }
}
