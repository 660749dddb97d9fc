package com.tapsdk.tapad;

/** Joins a prefix (message or bundle URI) and a value. */
public final class BundleUri {
    private BundleUri() {
    }

    public static String concat(String prefix, String value) {
        return prefix + value;
    }

    public static String join(String prefix, String value) {
        return prefix + value;
    }

    public static String format(String prefix, int value) {
        return prefix + value;
    }
}
