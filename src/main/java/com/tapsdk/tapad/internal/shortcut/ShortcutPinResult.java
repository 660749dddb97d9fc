/*
 * Immutable outcome of a shortcut pin attempt, pairing the shortcut id with its status, its
 * source, whether pinning was verified and an optional message. The constructor fails fast with
 * NullPointerException on a null id, status or source; message may be null.
 */
package com.tapsdk.tapad.internal.shortcut;

import java.util.Objects;

public final class ShortcutPinResult {
    private final String id;
    private final ShortcutPinStatus status;
    private final ShortcutPinSource source;
    /**
     * Kept apart from status, so a result can report a status without the pin having been
     * verified.
     */
    private final boolean verifiedPinned;
    private final String message;

    public ShortcutPinResult(String id,
                             ShortcutPinStatus status,
                             ShortcutPinSource source,
                             boolean verifiedPinned,
                             String message) {
        this.id = Objects.requireNonNull(id, "Shortcut id must not be null.");
        this.status = Objects.requireNonNull(status, "Shortcut pin status must not be null.");
        this.source = Objects.requireNonNull(source, "Shortcut pin source must not be null.");
        this.verifiedPinned = verifiedPinned;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public ShortcutPinStatus getStatus() {
        return status;
    }

    public ShortcutPinSource getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }

    public boolean isVerifiedPinned() {
        return verifiedPinned;
    }

    /**
     * Counts an already pinned shortcut as success too, so callers need not treat a repeat pin as
     * an error.
     */
    public boolean isSuccess() {
        return status == ShortcutPinStatus.SUCCESS || status == ShortcutPinStatus.ALREADY_PINNED;
    }
}
