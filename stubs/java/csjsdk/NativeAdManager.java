// Stand-in for the outside ad SDK's ad loader (readable naming scheme); n1.x_2 implements it.
package csjsdk;

import java.util.List;

public interface NativeAdManager {
    void loadFeedAd(AdSlot slot, NativeAdLoadListener listener);

    interface NativeAdLoadListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<NativeFeedAd> ads);
    }
}
