package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/**
 * The publisher settings the native core holds, as JSON. Without the core (or with an unreadable
 * snapshot) the settings are empty.
 */
final class PublisherSettingsBridge {
    private PublisherSettingsBridge() {
    }

    static JSONObject snapshot() {
        try {
            String snapshot = DirichletRuntime.publisherSettingsSnapshot();
            return snapshot == null || snapshot.isEmpty() ? new JSONObject() : new JSONObject(snapshot);
        } catch (Throwable error) {
            return new JSONObject();
        }
    }
}
