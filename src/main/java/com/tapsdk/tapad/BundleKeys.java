package com.tapsdk.tapad;

/** Builds a bundle's state key: exactly bundleId followed by the suffix. */
public final class BundleKeys {
    private BundleKeys() {
    }

    public static String key(String bundleId, String suffix) {
        return bundleId + suffix;
    }
}
