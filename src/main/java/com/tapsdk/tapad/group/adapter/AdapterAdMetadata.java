/*
 * Turns a provider's info map into an immutable map for session metadata.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The provider's extra info about an ad, as a read-only copy with string keys. */
public final class AdapterAdMetadata {
    private AdapterAdMetadata() {
    }

    public static Map<String, Object> fromProvider(Map<String, ?> providerInfo) {
        // Null or empty input returns the shared empty map, not a new copy.
        if (providerInfo == null || providerInfo.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, ?> entry : providerInfo.entrySet()) {
            // Entries with a null key or value are dropped, so {a:1, b:null} becomes {a:1}.
            if (entry.getKey() != null && entry.getValue() != null) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(copy);
    }
}
