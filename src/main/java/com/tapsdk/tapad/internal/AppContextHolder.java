package com.tapsdk.tapad.internal;

import android.content.Context;

/** The application context, set once when the SDK starts. */
public final class AppContextHolder {
    public static volatile Context appContext;

    private AppContextHolder() {
    }

    /** Keeps the application context; leaves appContext null when none can be had. */
    public static void init(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static Context get() {
        return appContext;
    }
}
