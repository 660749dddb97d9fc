package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** A network's "Tap" + name + "ManagerHolder": starts the outside SDK. Needs a no-arg constructor. */
public interface AdapterInitializer {
    void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback);

    void updateGlobalSettings(AdapterInitConfig config, String globalKey, String globalValue);
}
