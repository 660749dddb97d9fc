// Stand-in for the outside ad SDK's base ad object (obfuscated naming scheme): every ad it hands
// out. It keeps the request it answers, the bidding notices it gets, its download listener and
// whether it was destroyed. Fullscreen ads show on n1.AdScreenActivity.
package n1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import csjsdk.AdSlot;
import csjsdk.BiddingAd;
import csjsdk.FullScreenVideoAd;

import java.util.HashMap;
import java.util.Map;

public abstract class b0_2 implements BiddingAd {
    /** How long a loaded fullscreen ad may still be shown. */
    private static final long VALID_MILLIS = 60 * 60 * 1000L;
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Context context;
    protected final AdSlot slot;
    protected final long expiresAt = System.currentTimeMillis() + VALID_MILLIS;
    protected AppDownloadListener downloadListener;
    protected boolean destroyed;
    private final Map<String, Object> extraInfo = new HashMap<>();

    protected b0_2(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
        extraInfo.put("placement_id", slot.getPlacementId());
    }

    protected String title() {
        return "广告 · " + slot.getPlacementId();
    }

    @Override
    public void loss(double winPrice, String lossReason, String winBidder) {
        extraInfo.put("loss_price", winPrice);
        extraInfo.put("loss_reason", lossReason);
    }

    @Override
    public void win(double price) {
        extraInfo.put("win_price", price);
    }

    public Map<String, Object> getMediaExtraInfo() {
        return new HashMap<>(extraInfo);
    }

    public void setDownloadListener(AppDownloadListener listener) {
        downloadListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    /**
     * Opens the ad screen on top of activity; its buttons report to listener, and reward runs when
     * the video is watched to the end. Nothing opens after destroy.
     */
    protected void openScreen(Activity activity, String rewardText,
                              FullScreenVideoAd.FullScreenVideoAdInteractionListener listener, Runnable reward) {
        if (!destroyed && activity != null) {
            AdScreenActivity.open(activity, title(), rewardText, listener, reward);
        }
    }
}
