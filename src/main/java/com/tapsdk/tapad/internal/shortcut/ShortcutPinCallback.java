package com.tapsdk.tapad.internal.shortcut;

/** Receives the one result of a pin request, on the main thread. */
public interface ShortcutPinCallback {
    void onResult(ShortcutPinResult result);
}
