/*
 * Fixed list of public errors, each pairing a negative code with a short description; getCode and
 * getDesc read the two parts back.
 */
package com.tapsdk.tapad.constants;

/** Public error codes reported to load and show listeners. */
public enum ErrorCodeEnum {
    INTERNAL_ERROR(-1, "internal error"),
    LOAD_FAILED(-2, "ad load failed"),
    CONTAINER_NULL(-3, "container is null");

    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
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
