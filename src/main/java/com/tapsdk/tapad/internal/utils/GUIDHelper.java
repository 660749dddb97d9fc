package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The install's GUID: made on the first start and kept in SharedPreferences. */
public enum GUIDHelper {
    INSTANCE;

    private static final String PREFS = "tapad_guid";
    private static final String KEY = "guid";

    private volatile String guid;

    public synchronized void init(Context context) {
        if (guid != null || context == null) {
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, stored).apply();
        }
        guid = stored;
    }

    public String getGuid() {
        return guid == null ? "" : guid;
    }
}
