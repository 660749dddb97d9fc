package com.tapsdk.tapad.internal;

/** The kind of own-network ad a surface hosts. */
public enum AdType {
    SplashAd,
    Banner,
    InterstitialAd,
    RewardedAd,
    NativeFeedAd,
    ExpressFeedAd
}
