package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.internal.AppContextHolder;

/** SharedPreferences of the application context whose reads and writes never throw. */
public final class SafeSP {
    private final SharedPreferences prefs;

    private SafeSP(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Null before the SDK has an application context. */
    public static SafeSP getSP(String name) {
        Context context = AppContextHolder.get();
        if (context == null) {
            return null;
        }
        try {
            return new SafeSP(context.getSharedPreferences(name, Context.MODE_PRIVATE));
        } catch (Throwable e) {
            return null;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public void putString(String key, String value) {
        try {
            prefs.edit().putString(key, value).apply();
        } catch (Throwable ignored) {
        }
    }

    public void remove(String key) {
        try {
            prefs.edit().remove(key).apply();
        } catch (Throwable ignored) {
        }
    }
}
