package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.CommonListener;

import java.util.List;

/** Loads own-network ads; one per Context, kept by the own-network adapter's holder. */
public interface TapAdNative {
    void loadSplashAd(AdRequest request, SplashAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    void loadBannerAd(AdRequest request, BannerAdListener listener);

    /** Express feed: the core renders each item's template. */
    void loadExpressFeedAd(AdRequest request, FeedAdListener listener);

    /** Native feed: the app composes each item from its fields. */
    void loadFeedAd(AdRequest request, FeedAdListener listener);

    void uploadUserAction(UserAction[] actions, Callback callback);

    interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(TapSplashAd ad);
    }

    interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }

    interface BannerAdListener extends CommonListener {
        void onBannerAdLoad(TapBannerAd ad);
    }

    interface FeedAdListener extends CommonListener {
        void onFeedAdLoad(List<TapFeedAd> ads);
    }
}
