/*
 * Turns a byte capsule and a current state into a settlement code through a native call. It
 * returns FAILED when the capsule is null or empty, or when the native call throws for any reason.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

final class FallbackTerminalSettlement {
    static final int CLOSED = 1;
    static final int FAILED = 2;
    static final int DESTROYED = 3;

    private FallbackTerminalSettlement() {}

    private static native int nativeSettle(byte[] faultCapsule, int currentState);

    public static int settle(byte[] capsule, int currentState) {
        if (capsule == null || capsule.length == 0) return FAILED;
        try {
            return nativeSettle(capsule, currentState);
        } catch (Throwable t) {
            return FAILED;
        }
    }
}
