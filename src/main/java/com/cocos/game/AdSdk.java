package com.cocos.game;

/** The game's ad glue: starts the ad SDK and shows reward video ads. */
public class AdSdk {
    public static void init(AppActivity activity) {
    }

    public static void showRewardAd(AppActivity activity) {
    }
}
