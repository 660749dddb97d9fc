package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Found by reflection as "Tap" + network + ad type + "Loader"; needs a public no-arg constructor. */
public interface AdapterExpressFeedLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback);
}
