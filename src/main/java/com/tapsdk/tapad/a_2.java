/*
 * Concatenates two strings in order; a null part reads as null.
 */
package com.tapsdk.tapad;

/** String concatenation helper. */
public final class a_2 {
    private a_2() {
    }

    public static String a(String first, String second) {
        return first + second;
    }
}
