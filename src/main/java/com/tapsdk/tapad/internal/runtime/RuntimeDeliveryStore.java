package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.internal.runtime.storage.WasmSharedPreferenceApi;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The last runtime_delivery policy the mediation platform assigned, kept across launches. The
 * core reaches the same record through storage under the key "runtime_delivery".
 */
final class RuntimeDeliveryStore {
    static final String KEY = "runtime_delivery";
    private static final String PREFS = "dirichlet_runtime_delivery";

    private RuntimeDeliveryStore() {
    }

    /** null when nothing valid is stored. */
    static JSONObject read(Context context) {
        String stored = context == null ? null : prefs(context).getString(KEY, null);
        try {
            return stored == null ? null : new JSONObject(stored);
        } catch (Exception e) {
            return null;
        }
    }

    static void write(Context context, JSONObject delivery) {
        if (context != null && delivery != null) {
            prefs(context).edit().putString(KEY, delivery.toString()).commit();
        }
    }

    /**
     * Serves the core's storage commands for KEY with WasmSharedPreferenceApi's codes; a put must
     * be a JSON object. Any other key gives Integer.MIN_VALUE, leaving it to the general storage.
     */
    static int handleAssignmentStorage(Context context, int cmd, String key, byte[] value) {
        if (!KEY.equals(key) || context == null) {
            return Integer.MIN_VALUE;
        }
        switch (cmd) {
            case WasmSharedPreferenceApi.GET: {
                JSONObject stored = read(context);
                return stored == null ? -1
                        : WasmSharedPreferenceApi.copyOut(stored.toString().getBytes(StandardCharsets.UTF_8), value);
            }
            case WasmSharedPreferenceApi.PUT:
                try {
                    write(context, new JSONObject(new String(value, StandardCharsets.UTF_8)));
                    return 0;
                } catch (Exception e) {
                    return -1;
                }
            case WasmSharedPreferenceApi.REMOVE:
                return prefs(context).edit().remove(KEY).commit() ? 0 : -1;
            case WasmSharedPreferenceApi.CONTAINS:
                return read(context) != null ? 1 : 0;
            default:
                return -1;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
