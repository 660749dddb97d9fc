package com.tapsdk.tapad.internal.utils;

import android.content.Context;

/** The first-install id: the install's GUID. */
public final class FinstallIdManager {
    private static volatile FinstallIdManager instance;

    private final Context context;

    private FinstallIdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FinstallIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FinstallIdManager.class) {
                if (instance == null) {
                    instance = new FinstallIdManager(context);
                }
            }
        }
        return instance;
    }

    public String getFinstallId() {
        GUIDHelper.INSTANCE.init(context);
        return GUIDHelper.INSTANCE.getGuid();
    }
}
