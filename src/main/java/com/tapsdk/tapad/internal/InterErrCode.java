/*
 * Each constant pairs a fixed numeric code with a readable description, read back through getCode
 * and getDesc; the two constants use 1001 and 1002.
 */
package com.tapsdk.tapad.internal;

/** Internal errors reported to telemetry. */
public enum InterErrCode {
    CLIENT_FAIL_GET_NETWORK_TYPE(1001, "failed to get network type"),
    FAIL_TO_START_ACTION_VIEW(1002, "failed to start ACTION_VIEW");

    private final int code;
    private final String desc;

    InterErrCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
