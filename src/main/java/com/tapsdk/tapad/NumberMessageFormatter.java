package com.tapsdk.tapad;

/** Joins a message prefix and a number. */
public final class NumberMessageFormatter {
    private NumberMessageFormatter() {
    }

    public static String format(String prefix, int value) {
        return prefix + value;
    }
}
