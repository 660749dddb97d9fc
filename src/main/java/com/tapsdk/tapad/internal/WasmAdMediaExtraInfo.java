/*
 * fromLoadPayload copies each key of media_extra_info into a new HashMap, skipping keys whose
 * value is JSON null. A null payload or a missing object yields an empty map, never null, and
 * nested objects stay JSONObject values.
 */
package com.tapsdk.tapad.internal;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The media extra info of a loaded ad: the load payload's media_extra_info object, as a map. */
public final class WasmAdMediaExtraInfo {
    private WasmAdMediaExtraInfo() {
    }

    public static Map<String, Object> fromLoadPayload(JSONObject payload) {
        Map<String, Object> info = new HashMap<>();
        JSONObject extra = payload == null ? null : payload.optJSONObject("media_extra_info");
        if (extra == null) {
            return info;
        }
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extra.opt(key);
            if (value != null && value != JSONObject.NULL) {
                info.put(key, value);
            }
        }
        return info;
    }
}
