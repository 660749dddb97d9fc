package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Found by reflection as "Tap" + network + ad type + "Loader"; needs a public no-arg constructor. */
public interface AdapterBannerLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> callback);
}
