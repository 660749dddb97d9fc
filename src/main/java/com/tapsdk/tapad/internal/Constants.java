package com.tapsdk.tapad.internal;

public final class Constants {
    private Constants() {
    }

    public static final class AdError {
        public static final int ERROR_CODE_UNKNOWN = -1;
    }

    /** Event types of a landing page's download, sent to the core with the interaction. */
    public static final class WebViewEventType {
        public static final int DOWNLOAD_COMPLETE = 1;
    }
}
