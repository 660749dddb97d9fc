package com.tapsdk.tapad.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The own network's platform state as the core last answered it (Ionia identity config, signal
 * profile, runtime delivery), kept across starts in SharedPreferences.
 */
public final class AdnPlatformStateStore {
    private static final String PREFS = "dirichlet_adn_platform_state";
    private static final String KEY_STATE = "state";
    private static final AdnPlatformStateStore INSTANCE = new AdnPlatformStateStore();

    private SharedPreferences prefs;
    private JSONObject state = new JSONObject();

    private AdnPlatformStateStore() {
    }

    public static AdnPlatformStateStore get() {
        return INSTANCE;
    }

    /** Reads the saved state once; later calls do nothing. */
    public synchronized void init(Context context) {
        if (prefs != null || context == null) {
            return;
        }
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            state = new JSONObject(prefs.getString(KEY_STATE, "{}"));
        } catch (Throwable ignored) {
            state = new JSONObject();
        }
    }

    /** Replaces the state; null keeps the current one. */
    public synchronized void save(JSONObject next) {
        if (next == null) {
            return;
        }
        state = next;
        if (prefs != null) {
            prefs.edit().putString(KEY_STATE, next.toString()).apply();
        }
    }

    public synchronized JSONObject ioniaState() {
        return state.optJSONObject("ionia");
    }

    public synchronized String frameworkProfile() {
        return state.optString("framework_profile", "");
    }

    public synchronized JSONObject runtimeDelivery() {
        return state.optJSONObject("runtime_delivery");
    }
}
