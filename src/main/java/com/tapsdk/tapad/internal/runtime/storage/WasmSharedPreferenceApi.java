package com.tapsdk.tapad.internal.runtime.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The core's key/value storage, kept in private shared preferences. Commands: 0 get (the value
 * array is the output buffer; returns the stored length, copying the bytes when they fit, or -1
 * when absent), 1 put, 2 remove (both 0 on success), 3 contains (1 or 0). Bad input gives -1.
 */
public final class WasmSharedPreferenceApi {
    public static final int GET = 0;
    public static final int PUT = 1;
    public static final int REMOVE = 2;
    public static final int CONTAINS = 3;
    private static final String PREFS = "dirichlet_wasm_storage";

    private WasmSharedPreferenceApi() {
    }

    public static int call(Context context, int cmd, String key, byte[] value) {
        if (context == null) {
            return -1;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (key == null || key.isEmpty()) {
            return -1;
        }
        switch (cmd) {
            case GET: {
                String stored = prefs.getString(key, null);
                return stored == null ? -1 : copyOut(Base64.decode(stored, Base64.NO_WRAP), value);
            }
            case PUT:
                if (value == null) {
                    return -1;
                }
                return prefs.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit() ? 0 : -1;
            case REMOVE:
                return prefs.edit().remove(key).commit() ? 0 : -1;
            case CONTAINS:
                return prefs.contains(key) ? 1 : 0;
            default:
                return -1;
        }
    }

    /** Returns the length of bytes, copying them into out only when out can hold them all. */
    public static int copyOut(byte[] bytes, byte[] out) {
        if (out != null && out.length >= bytes.length) {
            System.arraycopy(bytes, 0, out, 0, bytes.length);
        }
        return bytes.length;
    }
}
