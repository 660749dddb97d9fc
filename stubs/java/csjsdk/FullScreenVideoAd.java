// Stand-in for the outside ad SDK's fullscreen video ad (readable naming scheme): shown on the
// stand-in ad screen (n1.AdScreenActivity), whose buttons report show, click, skip, video
// complete and close.
package csjsdk;

import android.app.Activity;
import android.content.Context;

public class FullScreenVideoAd extends n1.b0_2 {
    private FullScreenVideoAdInteractionListener listener;

    protected FullScreenVideoAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public long getExpirationTimestamp() {
        return expiresAt;
    }

    public void showFullScreenVideoAd(Activity activity) {
        openScreen(activity, "", listener, null);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
