package com.tapsdk.tapad.internal.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the launcher's standard pin callback for one pending request. */
final class ShortcutPinResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ShortcutPinRegistry.onStandardCallback(context, intent);
    }
}
