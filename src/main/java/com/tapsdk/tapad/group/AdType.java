package com.tapsdk.tapad.group;

/**
 * The ad format of a mediation request. The value is the one the control layer uses for
 * code_bit.ad_type and the one preLoad takes (3 = reward). Adapter loaders are found by name as
 * "Tap" + network name + getName() + "Loader", so getName() is the constant's own name.
 */
public enum AdType {
    UNKOWN(0),
    Banner(1),
    InterstitialAd(2),
    RewardedAd(3),
    SplashAd(4),
    NativeFeedAd(5),
    ExpressFeedAd(6);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public String getName() {
        return name();
    }

    public static AdType getAdTypeForValue(int value) {
        for (AdType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKOWN;
    }
}
