/*
 * Stand-in for the Cocos engine's Java-to-JavaScript bridge. The engine would run each string in
 * the game's JavaScript; here each string is kept, in order, and printed, so that the console that
 * plays the game's JavaScript side (stubs/host) and the tests can read what the game was told.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {
    private static final List<String> EVALUATED = new ArrayList<>();

    public static void evalString(String value) {
        synchronized (EVALUATED) {
            EVALUATED.add(value);
        }
        System.out.println("[evalString] " + value);
    }

    /** Every string handed to evalString so far, in order. */
    public static List<String> evaluated() {
        synchronized (EVALUATED) {
            return new ArrayList<>(EVALUATED);
        }
    }
}
