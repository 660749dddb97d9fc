// Stand-in for the outside ad SDK's ad loader (obfuscated naming scheme; the readable scheme's
// csjsdk.NativeAdManager). It serves one stand-in ad per requested ad for any placement once the
// SDK has started, answering on the main thread; it refuses before start or without a placement.
package n1;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import csjsdk.AdSlot;
import csjsdk.NativeAdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Ad loader of this stub. Each load first checks that TTAdSdk has started and that the slot has a
 * placement, then posts through b0_2.MAIN either that error or freshly built ads. It fetches
 * nothing, and loadSplashAd ignores its timeout.
 */
public final class x_2 implements NativeAdManager {
    static final int ERROR_NOT_STARTED = 40000;
    static final int ERROR_NO_PLACEMENT = 40006;

    private final Context context;

    public x_2(Context context) {
        this.context = context;
    }

    /** Null when the slot can be served, else the error. */
    private n1.c_2 refusal(AdSlot slot) {
        if (!TTAdSdk.isStarted()) {
            return new n1.c_2(ERROR_NOT_STARTED, "SDK 未启动");
        }
        if (slot == null || slot.getPlacementId().isEmpty()) {
            return new n1.c_2(ERROR_NO_PLACEMENT, "代码位为空");
        }
        return null;
    }

    private <T> List<T> ads(AdSlot slot, BiFunction<Context, AdSlot, T> create) {
        List<T> ads = new ArrayList<>();
        // An ad count of 0 or less still yields one ad, and a count of 3 yields three.
        for (int index = 0; index < Math.max(1, slot.getAdCount()); index++) {
            ads.add(create.apply(context, slot));
        }
        return ads;
    }

    public void loadBannerExpressAd(n1.b_2 slot, f_2 listener) {
        loadNativeExpressAd(slot, listener);
    }

    public void loadNativeExpressAd(n1.b_2 slot, f_2 listener) {
        n1.c_2 error = refusal(slot);
        b0_2.MAIN.post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
            } else {
                listener.onNativeExpressAdLoad(ads(slot, l0_2::new));
            }
        });
    }

    public void loadFeedAd(n1.b_2 slot, c_2 listener) {
        n1.c_2 error = refusal(slot);
        b0_2.MAIN.post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
            } else {
                listener.onFeedAdLoad(ads(slot, f0_2::new));
            }
        });
    }

    @Override
    public void loadFeedAd(AdSlot slot, NativeAdLoadListener listener) {
        n1.c_2 error = refusal(slot);
        b0_2.MAIN.post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
            } else {
                listener.onFeedAdLoad(ads(slot, (BiFunction<Context, AdSlot, csjsdk.NativeFeedAd>) f0_2::new));
            }
        });
    }

    public void loadFullScreenVideoAd(n1.b_2 slot, d_2 listener) {
        n1.c_2 error = refusal(slot);
        b0_2.MAIN.post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
            } else {
                g0_2 ad = new g0_2(context, slot);
                listener.onFullScreenVideoAdLoad(ad);
                // Both cached callbacks fire right after the load callback, in this order.
                listener.onFullScreenVideoCached();
                listener.onFullScreenVideoCached(ad);
            }
        });
    }

    public void loadRewardVideoAd(n1.b_2 slot, g_2 listener) {
        n1.c_2 error = refusal(slot);
        b0_2.MAIN.post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
            } else {
                n0_2 ad = new n0_2(context, slot);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            }
        });
    }

    /** timeoutMillis bounds a network fetch; the stand-in answers at once. */
    public void loadSplashAd(n1.b_2 slot, a_2 listener, int timeoutMillis) {
        n1.c_2 error = refusal(slot);
        b0_2.MAIN.post(() -> {
            if (error != null) {
                listener.onSplashLoadFail(error);
            } else {
                e_2 ad = new e_2(context, slot);
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            }
        });
    }

    public interface f_2 {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<l0_2> ads);
    }

    public interface c_2 {
        void onError(int code, String message);

        void onFeedAdLoad(List<f0_2> ads);
    }

    public interface d_2 {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(g0_2 ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(g0_2 ad);
    }

    public interface g_2 {
        void onError(int code, String message);

        void onRewardVideoAdLoad(n0_2 ad);

        void onRewardVideoCached();

        void onRewardVideoCached(n0_2 ad);
    }

    public interface a_2 {
        void onSplashLoadFail(n1.c_2 error);

        void onSplashLoadSuccess(e_2 ad);

        void onSplashRenderFail(e_2 ad, n1.c_2 error);

        void onSplashRenderSuccess(e_2 ad);
    }
}
