/*
 * Builds a two-field JSON object from the request's spaceId and requestId; a null request throws
 * NullPointerException rather than JSONException.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.AdRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** The ad_load_instance request of an own-network load. */
public final class WasmAdnLoadRequest {
    private WasmAdnLoadRequest() {
    }

    public static JSONObject create(AdRequest request) throws JSONException {
        return new JSONObject()
                .put("space_id", request.spaceId)
                .put("request_id", request.requestId);
    }
}
