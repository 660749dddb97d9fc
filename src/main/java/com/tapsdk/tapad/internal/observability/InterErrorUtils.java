/*
 * Reports an internal error code with its description and a throwable to
 * AdnTelemetryHost.reportThrowable, under the name "adn_internal_error".
 */
package com.tapsdk.tapad.internal.observability;

import com.tapsdk.tapad.internal.InterErrCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InterErrorUtils {

    public static void trackInternalError(InterErrCode interErrCode, Throwable throwable) {
        // An empty map stands for no extra properties.
        trackInternalError(interErrCode, throwable, Collections.EMPTY_MAP);
    }

    public static void trackInternalError(InterErrCode interErrCode, Throwable throwable, Map<String, Object> properties) {
        Map<String, Object> outer = new HashMap<>();
        outer.put("adn_inter_error_code", interErrCode.getCode());
        outer.put("adn_inter_error_desc", interErrCode.getDesc());
        // properties must be non-null, since HashMap.putAll rejects null. Its keys are added after
        // the code fields, so they can override adn_inter_error_code or adn_inter_error_desc.
        outer.putAll(properties);

        AdnTelemetryHost.reportThrowable(
            "adn_internal_error",
            throwable,
            outer
        );
    }
}
