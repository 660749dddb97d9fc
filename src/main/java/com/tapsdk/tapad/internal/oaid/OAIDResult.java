/*
 * Holds an OAID operation's numeric response code and message, built through Builder and still
 * changeable afterwards through its setters.
 */
package com.tapsdk.tapad.internal.oaid;

/**
 * OAID 操作结果
 */
public class OAIDResult {
    private int responseCode;
    private String message;

    private OAIDResult(Builder builder) {
        responseCode = builder.responseCode;
        message = builder.message;
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public static class Builder {
        /**
         * The defaults mark an unset result: code -1 with a generic unknown-error message, kept by
         * any build() that sets neither field.
         */
        int responseCode = -1;
        String message = "未知错误";

        public OAIDResult build() {
            return new OAIDResult(this);
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }
    }
}
