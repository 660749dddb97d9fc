package com.tapsdk.tapad.internal.shortcut;

/** What decided a pin result. */
public enum ShortcutPinSource {
    LOCAL_VALIDATION,
    PINNED_SHORTCUTS_QUERY,
    STANDARD_CALLBACK,
    TIMEOUT,
    EXCEPTION
}
