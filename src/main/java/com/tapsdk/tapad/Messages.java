/*
 * Joins two strings first then second; a null part becomes the text null.
 */
package com.tapsdk.tapad;

public final class Messages {
    private Messages() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
