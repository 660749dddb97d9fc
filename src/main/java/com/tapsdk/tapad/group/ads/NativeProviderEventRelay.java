package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderEvent;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;

/**
 * Turns adapter callbacks into ProviderEvents for a bound sink. canRelayProviderEvent gates
 * everything: when it returns false, both the hooks and the events are dropped. With no sink
 * bound, the hooks still run but no events go out.
 */
abstract class NativeProviderEventRelay implements AdapterAdEventSink {
    /**
     * Volatile so that bind and clear calls from another thread are seen by emit.
     */
    private volatile ProviderEventSink eventSink;

    public NativeProviderEventRelay() {
    }

    public boolean canRelayProviderEvent() {
        return true;
    }

    public final void bindProviderEventSink(ProviderEventSink sink) {
        eventSink = sink;
    }

    public final void clearProviderEventSink() {
        eventSink = null;
    }

    private void emit(ProviderEvent event) {
        // Read once into a local, so a clear between the check and accept() cannot cause a null
        // call.
        final ProviderEventSink sink = eventSink;
        if (sink == null || event == null || !canRelayProviderEvent()) {
            return;
        }
        sink.accept(event);
    }

    private void emitClicked(View clickedView) {
        if (!canRelayProviderEvent()) {
            return;
        }
        // The subclass hook runs before the event is emitted.
        onProviderClicked(clickedView);
        emit(ProviderEvent.clicked(clickedView));
    }

    /**
     * No-op hooks for subclasses. They run only while relaying is allowed.
     */
    public void onProviderViewAcquired(View renderView) {
    }

    public void onProviderShown(View renderView) {
    }

    public void onProviderClicked(View clickedView) {
    }

    @Override
    public final void onViewAcquired(View renderView) {
        if (canRelayProviderEvent()) {
            onProviderViewAcquired(renderView);
        }
    }

    @Override
    public final void onShow(View renderView) {
        if (!canRelayProviderEvent()) {
            return;
        }
        onProviderShown(renderView);
        emit(ProviderEvent.simple(3));
    }

    @Override
    public final void onClick(View clickedView) {
        // Plain and creative clicks produce the same clicked event.
        emitClicked(clickedView);
    }

    @Override
    public final void onCreativeClick(View clickedView) {
        emitClicked(clickedView);
    }

    @Override
    public final void onClose() {
        emit(ProviderEvent.simple(14));
    }

    @Override
    public final void onRenderFailure(View renderView, int code, String message) {
        emit(ProviderEvent.failed(13, code, message));
    }

    @Override
    public final void onVideoStart() {
        emit(ProviderEvent.simple(5));
    }

    @Override
    public final void onVideoPause() {
        emit(ProviderEvent.simple(6));
    }

    @Override
    public final void onVideoResume() {
        emit(ProviderEvent.simple(7));
    }

    @Override
    public final void onVideoComplete(long durationMs) {
        // Clamped to the int range: a negative duration becomes 0, and anything above
        // Integer.MAX_VALUE is capped.
        emit(ProviderEvent.simple(8, (int) Math.min(Integer.MAX_VALUE, Math.max(0L, durationMs))));
    }

    @Override
    public final void onVideoPrepared() {
        emit(ProviderEvent.simple(17));
    }

    @Override
    public final void onVideoFailure(int code, String message) {
        emit(ProviderEvent.failed(18, code, message));
    }

    @Override
    public final void onDownloadStart(long totalBytes, String apkName, String iconUrl) {
        emit(ProviderEvent.download(
                9,
                0,
                totalBytes,
                0L,
                0L,
                apkName,
                iconUrl
        ));
    }

    @Override
    public final void onDownloadPause(long downloadId, long totalBytes, long currentBytes,
                                      String apkName, String iconUrl) {
        emit(ProviderEvent.download(
                10,
                0,
                downloadId,
                totalBytes,
                currentBytes,
                apkName,
                iconUrl
        ));
    }

    @Override
    public final void onDownloadFailure(long totalBytes, long currentBytes, long reserved,
                                        String apkName, String iconUrl, int code, String message) {
        emit(ProviderEvent.downloadFailed(
                code,
                totalBytes,
                currentBytes,
                reserved,
                apkName,
                iconUrl,
                message
        ));
    }

    @Override
    public final void onDownloadProgress(long downloadId, long totalBytes, long currentBytes,
                                         String apkName, String iconUrl) {
        // Example: 512 of 2048 bytes gives 25. A negative current count gives 0, more than the
        // total gives 100, and an unknown total (0 or less) gives 0.
        final int percent = totalBytes <= 0
                ? 0
                : (int) Math.min(100L, Math.max(0L, currentBytes) * 100L / totalBytes);
        emit(ProviderEvent.download(
                15,
                percent,
                downloadId,
                totalBytes,
                currentBytes,
                apkName,
                iconUrl
        ));
    }

    @Override
    public final void onDownloadComplete(long totalBytes, long currentBytes, String apkName, String iconUrl) {
        emit(ProviderEvent.download(
                11,
                100,
                totalBytes,
                currentBytes,
                currentBytes,
                apkName,
                iconUrl
        ));
    }

    @Override
    public final void onInstalled(long totalBytes, String apkName, String iconUrl) {
        emit(ProviderEvent.download(
                12,
                100,
                totalBytes,
                totalBytes,
                totalBytes,
                apkName,
                iconUrl
        ));
    }
}
