package com.tapsdk.tapad;

/** Joins a message prefix and a value. */
public final class CoreMessageFormatter {
    private CoreMessageFormatter() {
    }

    public static String format(String prefix, Object value) {
        return prefix + value;
    }
}
