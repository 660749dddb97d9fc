/*
 * Turns core load failures into exceptions and back into the parts a listener reports:
 * parseLoadError builds the exception, while resolvePublicLoadErrorCode and loadErrorMessage read
 * a code and message from it.
 */
package com.tapsdk.tapad.internal;

import android.text.TextUtils;

import com.tapsdk.tapad.exceptions.AdException;

import org.json.JSONObject;

/** Load-error helpers shared by the own-network presenters. */
public final class WasmRewardPresenter {
    private WasmRewardPresenter() {
    }

    /** Reads a core error payload {"code":..,"message":..}; a code of 0 or none is kept out. */
    public static Exception parseLoadError(String payload) {
        int code = 0;
        String message = "";
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            code = json.optInt("code", 0);
            // The message is taken from message, then from msg, then left empty.
            message = json.optString("message", json.optString("msg", ""));
        } catch (Throwable ignored) {
            // A payload that is not JSON becomes the message itself with code 0, so "timeout"
            // yields IllegalStateException("timeout").
            message = payload == null ? "" : payload;
        }
        if (TextUtils.isEmpty(message)) {
            message = "Core load failed";
        }
        return code != 0 ? new AdException(code, message) : new IllegalStateException(message);
    }

    /**
     * Only AdException carries a code; any other error, null included, gets defaultCode.
     */
    public static int resolvePublicLoadErrorCode(Exception error, int defaultCode) {
        return error instanceof AdException ? ((AdException) error).code : defaultCode;
    }

    public static String loadErrorMessage(Exception error) {
        return error == null || error.getMessage() == null ? "" : error.getMessage();
    }
}
