package com.tapsdk.tapad.internal.runtime.bundle;

import java.util.regex.Pattern;

/**
 * A bundle id names files and registry keys, so it is limited to lowercase letters, digits, '_'
 * and '-', starting with a letter or digit, at most 64 characters ("core", "style").
 */
public final class BundleId {
    private static final Pattern VALID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    private BundleId() {
    }

    public static boolean isValid(String id) {
        return id != null && VALID.matcher(id).matches();
    }
}
