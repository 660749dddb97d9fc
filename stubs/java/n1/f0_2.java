// Stand-in for the outside ad SDK's native feed ad (obfuscated naming scheme). It is the one feed
// ad class the stand-in hands out, so it is also the feed ad of the readable schemes.
package n1;

import android.content.Context;

import csjsdk.AdSlot;

import java.util.List;

public final class f0_2 extends csjsdk.NativeFeedAd implements k0_2 {
    f0_2(Context context, AdSlot slot) {
        super(context, slot);
    }

    @Override
    public i0_2 getIcon() {
        return (i0_2) super.getIcon();
    }

    @Override
    public List<i0_2> getImageList() {
        return images;
    }

    @Override
    public f_2 getComplianceInfo() {
        return (f_2) super.getComplianceInfo();
    }

    /** The video listener typed with this scheme. */
    public interface b_2 extends NativeFeedAd.NativeFeedVideoListener {
        void onVideoLoad(f0_2 ad);

        void onVideoAdStartPlay(f0_2 ad);

        void onVideoAdPaused(f0_2 ad);

        void onVideoAdContinuePlay(f0_2 ad);

        void onVideoAdComplete(f0_2 ad);

        @Override
        default void onVideoLoad(NativeFeedAd ad) {
            onVideoLoad((f0_2) ad);
        }

        @Override
        default void onVideoAdStartPlay(NativeFeedAd ad) {
            onVideoAdStartPlay((f0_2) ad);
        }

        @Override
        default void onVideoAdPaused(NativeFeedAd ad) {
            onVideoAdPaused((f0_2) ad);
        }

        @Override
        default void onVideoAdContinuePlay(NativeFeedAd ad) {
            onVideoAdContinuePlay((f0_2) ad);
        }

        @Override
        default void onVideoAdComplete(NativeFeedAd ad) {
            onVideoAdComplete((f0_2) ad);
        }
    }
}
