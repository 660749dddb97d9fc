package com.tapsdk.tapad.internal.shortcut;

/** The outcome of a pin request. The core receives ordinal(), so the order is fixed. */
public enum ShortcutPinStatus {
    SUCCESS,
    ALREADY_PINNED,
    REQUEST_NOT_SUPPORTED,
    REQUEST_REJECTED,
    CANCELLED_OR_TIMEOUT,
    ERROR
}
