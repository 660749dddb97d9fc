package com.tapsdk.tapad.group;

/**
 * An outside ad network. The value is the network id the control layer and the adapter registry
 * use; the name builds the adapter class names ("Tap" + name + "ManagerHolder" / "...Loader") and
 * the adapter package (see AdNetworkCapabilityDetector).
 */
public enum AdNetworkType {
    AD_UNKOWN(-1, ""),
    AD_TT(1, "CSJ"),
    AD_GDT(2, "GDT"),
    AD_IQY(3, "IQY"),
    AD_BD(4, "BD"),
    AD_TAPADN(5, "TapADN");

    private final int value;
    private final String name;

    AdNetworkType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static AdNetworkType getAdNetworkForValue(int value) {
        for (AdNetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return AD_UNKOWN;
    }
}
