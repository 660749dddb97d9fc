/*
 * Carries one immutable provider notification and turns it into JSON. Static factories fill the
 * private constructor for each family of events: clicks, plain or failed status, download updates
 * and interaction results. The constructor clamps sizes and the interaction id to zero or above
 * and replaces null strings with "". toJson writes every field except the source view, and adds
 * the interaction id only when it is positive.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import org.json.JSONObject;

public final class ProviderEvent {
    public static final int BIND_SUCCEEDED = 1;
    public static final int BIND_FAILED = 2;
    public static final int SHOWN = 3;
    public static final int CLICKED = 4;
    public static final int VIDEO_STARTED = 5;
    public static final int VIDEO_PAUSED = 6;
    public static final int VIDEO_RESUMED = 7;
    public static final int VIDEO_COMPLETED = 8;
    public static final int DOWNLOAD_STARTED = 9;
    public static final int DOWNLOAD_PAUSED = 10;
    public static final int DOWNLOAD_COMPLETED = 11;
    public static final int INSTALLED = 12;
    public static final int RENDER_FAILED = 13;
    public static final int DESTROYED = 14;
    public static final int DOWNLOAD_PROGRESS = 15;
    public static final int DOWNLOAD_FAILED = 16;
    public static final int VIDEO_PREPARED = 17;
    public static final int VIDEO_FAILED = 18;
    public static final int CLICK_REQUEST_FAILED = 23;
    public static final int INTERACTION_RETURNED = 24;
    public static final int INTERACTION_STARTED = 25;
    public static final int INTERACTION_ACTION = 26;
    public static final int INTERACTION_NOT_STARTED = 27;

    public final int kind;
    /**
     * Meaning depends on kind: click action for CLICKED, error code for failures, progress 0–100
     * for download, or a caller-chosen value for simple events.
     */
    public final int argument;
    public final long appSize;
    public final long totalBytes;
    public final long currentBytes;
    public final String appName;
    public final String fileName;
    public final String message;
    /**
     * Zero means no interaction; negatives are clamped to zero, so toJson omits the key for both.
     */
    public final int interactionId;
    /**
     * Only the clicked factories set this; every other event carries null.
     */
    public final View sourceView;

    public static ProviderEvent clicked(View sourceView) {
        return clicked(sourceView, 0);
    }

    public static ProviderEvent clickRequestFailed(int interactionId, int error, String message) {
        return new ProviderEvent(
            CLICK_REQUEST_FAILED, error, 0L, 0L, 0L, "", "", message, interactionId, null);
    }

    /**
     * The action is usually whatever ProviderClickCallbacks.resolve produced for the tapped view;
     * the one-argument overload passes 0.
     */
    public static ProviderEvent clicked(View sourceView, int action) {
        return new ProviderEvent(CLICKED, action, 0L, 0L, 0L, "", "", "", 0, sourceView);
    }

    public static ProviderEvent simple(int kind) {
        return simple(kind, 0);
    }

    public static ProviderEvent simple(int kind, int argument) {
        return new ProviderEvent(kind, argument, 0L, 0L, 0L, "", "", "", 0, null);
    }

    private ProviderEvent(
        int kind,
        int argument,
        long appSize,
        long totalBytes,
        long currentBytes,
        String appName,
        String fileName,
        String message,
        int interactionId,
        View sourceView
    ) {
        this.kind = kind;
        this.argument = argument;
        // Negative byte counts become 0, for example -5 becomes 0, so consumers never see negative
        // sizes.
        this.appSize = Math.max(0L, appSize);
        this.totalBytes = Math.max(0L, totalBytes);
        this.currentBytes = Math.max(0L, currentBytes);
        // Null strings become "", so toJson always writes a string for these keys and never JSON
        // null.
        this.appName = safe(appName);
        this.fileName = safe(fileName);
        this.message = safe(message);
        this.interactionId = Math.max(0, interactionId);
        this.sourceView = sourceView;
    }

    public static ProviderEvent interactionReturned(int interactionId) {
        return new ProviderEvent(
            INTERACTION_RETURNED, 0, 0L, 0L, 0L, "", "", "", interactionId, null);
    }

    public static ProviderEvent interactionNotStarted(int interactionId) {
        return new ProviderEvent(
            INTERACTION_NOT_STARTED, 0, 0L, 0L, 0L, "", "", "", interactionId, null);
    }

    /**
     * The caller picks the kind (for example DOWNLOAD_STARTED or DOWNLOAD_PROGRESS); progress is
     * stored in argument after clamping.
     */
    public static ProviderEvent download(
        int kind,
        int progress,
        long appSize,
        long totalBytes,
        long currentBytes,
        String appName,
        String fileName
    ) {
        return new ProviderEvent(
            kind,
            Math.max(0, Math.min(100, progress)),
            appSize,
            totalBytes,
            currentBytes,
            appName,
            fileName,
            "",
            0,
            null);
    }

    /**
     * The error code goes into argument and the message into message, so listeners read both from
     * the same fields as other failures.
     */
    public static ProviderEvent downloadFailed(
        int error,
        long appSize,
        long totalBytes,
        long currentBytes,
        String appName,
        String fileName,
        String message
    ) {
        return new ProviderEvent(
            DOWNLOAD_FAILED,
            error,
            appSize,
            totalBytes,
            currentBytes,
            appName,
            fileName,
            message,
            0,
            null);
    }

    /**
     * Generic failure with no byte counts; kind is the caller's choice, such as BIND_FAILED or
     * RENDER_FAILED, and reason lands in argument.
     */
    public static ProviderEvent failed(int kind, int reason, String message) {
        return new ProviderEvent(kind, reason, 0L, 0L, 0L, "", "", message, 0, null);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Keys are snake_case. The view reference is never serialized because it has no JSON form.
     */
    public String toJson() {
        try {
            JSONObject object = new JSONObject()
                .put("kind", kind)
                .put("argument", argument)
                .put("app_size", appSize)
                .put("total_bytes", totalBytes)
                .put("current_bytes", currentBytes)
                .put("app_name", appName)
                .put("file_name", fileName)
                .put("message", message);
            // Because the constructor clamps ids to zero or above, this check drops only the "no
            // interaction" case.
            if (interactionId > 0) object.put("interaction_id", interactionId);
            return object.toString();
        } catch (Exception exception) {
            return "{}";
        }
    }
}
