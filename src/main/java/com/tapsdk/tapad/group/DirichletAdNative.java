/*
 * Loads each mediation ad format for one Context. Every load takes a DirichletAdRequest and a
 * format-specific listener: onError, inherited from CommonListener, ends a load without an ad, and
 * the load callback hands over one ad or, for the two feed formats, a list. The show…AutoAd
 * methods instead take a container or activity to show into, and their listeners get no ad object,
 * only lifecycle callbacks.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.util.List;

/** Loads mediation ads for one Context; made by DirichletAdManager.createAdNative. */
public interface DirichletAdNative {
    void loadBannerAd(DirichletAdRequest request, BannerAdListener listener);

    void loadExpressFeedAd(DirichletAdRequest request, NativeExpressAdListener listener);

    void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener);

    void loadNativeFeedAd(DirichletAdRequest request, NativeFeedAdListener listener);

    /**
     * AdSdk takes this path: it checks isValid on the loaded ad, destroys it if invalid, else sets
     * its interaction listener and shows it.
     */
    void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener);

    void loadSplashAd(DirichletAdRequest request, SplashAdListener listener);

    /** Only adType 3 (reward) preloads. */
    void preLoad(DirichletAdRequest request, int adType);

    void showBannerAutoAd(DirichletAdRequest request, ViewGroup container, BannerAutoAdListener listener);

    void showInterstitialAutoAd(DirichletAdRequest request, Activity activity, InterstitialAutoAdListener listener);

    /**
     * The listener receives no ad object, so progress and the reward are known only through its
     * callbacks.
     */
    void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener);

    void showSplashAutoAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener);

    interface BannerAdListener extends CommonListener {
        void onBannerAdLoad(DirichletBannerAd ad);
    }

    interface NativeExpressAdListener extends CommonListener {
        /**
         * A list, since one load can deliver several feed items.
         */
        void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads);
    }

    interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(DirichletInterstitialAd ad);
    }

    interface NativeFeedAdListener extends CommonListener {
        /**
         * A list, since one load can deliver several feed items.
         */
        void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads);
    }

    interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(DirichletSplashAd ad);
    }

    interface BannerAutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    interface InterstitialAutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    interface RewardVideoAutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        /**
         * rewardVerify is the outcome; the other arguments describe the reward and the
         * verification's code and message.
         */
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
    }

    /** Also a splash interaction listener, so a splash shown by the pool reports render errors here. */
    interface SplashAutoAdListener extends CommonListener, DirichletSplashAd.AdInteractionListener {
    }
}
