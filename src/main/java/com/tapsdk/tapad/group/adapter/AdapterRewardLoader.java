package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Found by reflection as "Tap" + network + ad type + "Loader"; needs a public no-arg constructor. */
public interface AdapterRewardLoader {
    void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback);
}
