package com.cocos.game;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The game's ad glue: starts the ad SDK and shows reward video ads. Its settings are manifest
 * meta-data: DIRICHLET_MEDIA_ID, DIRICHLET_MEDIA_KEY (64 characters) and DIRICHLET_REWARD_SPACE_ID.
 * Each showRewardAd answers JS once through window.sdk_ctr.onRewardCallFunc: '1' when the reward
 * is verified, '0' when the SDK failed to start, the ad failed to load or show, or it was closed
 * without a reward.
 */
public class AdSdk {
    private static final String TAG = "AdSdk";

    /** Set once DirichletSdk.init reported a failure; a later init clears it. */
    private static volatile boolean initFailed;

    public static void init(AppActivity activity) {
        Bundle settings = settings(activity);
        DirichletAdConfig config = new DirichletAdConfig.Builder()
                .withMediaId(number(settings, "DIRICHLET_MEDIA_ID"))
                .withMediaKey(settings.getString("DIRICHLET_MEDIA_KEY"))
                .withGameChannel(AppActivity.getChannelName())
                // The SDK's defaults: it may use what it asks for (the motion sensor of shake-to-open ads, ...).
                .withCustomController(new DirichletAdCustomController() {
                })
                .build();
        initFailed = false;
        DirichletSdk.init(activity.getApplication(), config, new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                Log.d(TAG, "ad SDK started");
            }

            @Override
            public void onInitFail(int code, String msg) {
                initFailed = true;
                Log.e(TAG, "ad SDK failed to start: " + code + " " + msg);
            }
        });
    }

    public static void showRewardAd(AppActivity activity) {
        AtomicBoolean answered = new AtomicBoolean(false);
        if (initFailed) {
            answer(answered, false);
            return;
        }
        DirichletAdRequest request = new DirichletAdRequest.Builder()
                .withSpaceId(number(settings(activity), "DIRICHLET_REWARD_SPACE_ID"))
                .build();
        DirichletAdManager.get().createAdNative(activity).loadRewardVideoAd(request,
                new DirichletAdNative.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.e(TAG, "reward ad failed: " + code + " " + message);
                        answer(answered, false);
                    }

                    @Override
                    public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                        if (!ad.isValid()) {
                            ad.destroy();
                            answer(answered, false);
                            return;
                        }
                        ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                            }

                            @Override
                            public void onAdClick() {
                            }

                            @Override
                            public void onAdClose() {
                                answer(answered, false);
                            }

                            @Override
                            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                                       int code, String msg) {
                                answer(answered, rewardVerify);
                            }
                        });
                        ad.showRewardVideoAd(activity);
                    }
                });
    }

    /** Gives JS the one answer of a show: '1' for a reward, '0' otherwise. */
    private static void answer(AtomicBoolean answered, boolean rewarded) {
        if (answered.compareAndSet(false, true)) {
            String value = rewarded ? "1" : "0";
            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                    String.format(Locale.getDefault(), "window.sdk_ctr.onRewardCallFunc('%s');", value)));
        }
    }

    private static Bundle settings(AppActivity activity) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /** A number setting; a missing or placeholder value reads as 0. */
    private static long number(Bundle settings, String key) {
        try {
            return Long.parseLong(String.valueOf(settings.get(key)));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
