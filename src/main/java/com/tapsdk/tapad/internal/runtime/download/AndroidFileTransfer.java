/*
 * Downloads one request on a worker thread and reports to a single Callback. Bytes are written to
 * a partial file. After a pause, a resumable request continues from that file with an HTTP Range
 * request. Other threads call pause, cancel and requestResume, which only change state under this
 * object's monitor. The worker checks the state after each chunk and between retries, then reports
 * the stop itself. Each connection attempt rotates through the request's URLs that have not
 * expired. The host must call completePauseCallbackAndConsumePendingResume after handling onPaused
 * and reschedule run whenever requestResume or that call returns true.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One file transfer, run on a worker by AndroidDownloadHost. Bytes go to "&lt;target&gt;.download";
 * with a resumable request a restart continues from there with an HTTP Range request. A failed
 * attempt is retried up to maxRetries times, moving on through the request's URLs that are not
 * past their deadline. The finished file must pass DownloadUtils.validateFile (size and md5)
 * before it is renamed to the target.
 */
public final class AndroidFileTransfer implements Runnable {

    public interface Callback {
        void onStart(AndroidFileTransfer transfer);

        void onProgress(AndroidFileTransfer transfer, float progress, long downloadedBytes, long contentLength, long speedBps);

        void onComplete(AndroidFileTransfer transfer, File file);

        void onError(AndroidFileTransfer transfer, int errorCode, String errorMessage);

        void onCanceled(AndroidFileTransfer transfer);

        void onPaused(AndroidFileTransfer transfer);
    }

    /**
     * PAUSING and CANCELING are requests the worker honours at its next check. PAUSED waits for
     * requestResume to return to QUEUED. DONE ends the transfer after completion, failure or
     * cancel.
     */
    private enum State { QUEUED, RUNNING, PAUSING, PAUSED, CANCELING, DONE }

    private static final long PROGRESS_INTERVAL_MS = 200L;
    private static final long RETRY_DELAY_MS = 500L;

    private final AndroidDownloadRequest request;
    private final File target;
    private final File partial;
    private volatile Callback callback;
    /**
     * state, pauseCallbackPending and pendingResume are read and written only under this object's
     * monitor.
     */
    private State state = State.QUEUED;
    private boolean pauseCallbackPending;
    private boolean pendingResume;
    /**
     * Written only by the thread running run; volatile so getProgress on other threads sees
     * current values.
     */
    private volatile long downloadedBytes;
    private volatile long contentLength = -1L;

    public AndroidFileTransfer(AndroidDownloadRequest request) {
        this.request = request;
        String name = request.getFileName();
        if (name == null || name.isEmpty()) {
            name = DownloadUtils.extractFileName(request.getPrimaryUrl());
        }
        target = new File(request.getTargetDirectory(), name);
        partial = new File(target.getPath() + ".download");
        // A leftover partial file of a resumable request counts as already downloaded, so progress
        // starts from it.
        downloadedBytes = partial.isFile() && request.resumable ? partial.length() : 0L;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** A new subscriber may join while the transfer can still finish. */
    public synchronized boolean canAttach() {
        return state != State.CANCELING && state != State.DONE;
    }

    public synchronized boolean isPausedOrPausing() {
        return state == State.PAUSED || state == State.PAUSING;
    }

    public synchronized void pause() {
        // A QUEUED transfer paused here never connects: run sees PAUSING and reports the pause
        // straight away.
        if (state == State.RUNNING || state == State.QUEUED) {
            state = State.PAUSING;
        }
    }

    /**
     * True when the caller must schedule the transfer again. A resume asked for while the pause
     * is still being reported is kept and handed out by completePauseCallbackAndConsumePendingResume.
     */
    public synchronized boolean requestResume() {
        // While a pause is still being stopped or reported, a resume is only remembered.
        // Rescheduling now could start a second run before the host has handled onPaused.
        if (state == State.PAUSING || (state == State.PAUSED && pauseCallbackPending)) {
            pendingResume = true;
            return false;
        }
        if (state == State.PAUSED) {
            state = State.QUEUED;
            return true;
        }
        return false;
    }

    public synchronized boolean completePauseCallbackAndConsumePendingResume() {
        pauseCallbackPending = false;
        // A resume stays pending only if the transfer is still PAUSED, so a cancel that came in
        // meanwhile wins.
        boolean resume = pendingResume && state == State.PAUSED;
        pendingResume = false;
        if (resume) {
            state = State.QUEUED;
        }
        return resume;
    }

    /** A running transfer stops at its next chunk; an idle one is canceled at once. */
    public void cancel() {
        synchronized (this) {
            // A worker owns the partial file, so it deletes the file and reports the cancel itself
            // at its next check.
            if (state == State.RUNNING || state == State.PAUSING) {
                state = State.CANCELING;
                return;
            }
            if (state == State.DONE || state == State.CANCELING) {
                return;
            }
            // A queued or paused transfer has no worker, so the caller's thread deletes the file
            // and reports the cancel.
            state = State.DONE;
        }
        partial.delete();
        Callback cb = callback;
        if (cb != null) {
            cb.onCanceled(this);
        }
    }

    public float getProgress() {
        long total = contentLength;
        // e.g. 5 MiB of 10 MiB gives 0.5. An unknown total gives 0, and the result is capped at 1
        // if the server sends more than it announced.
        return total > 0 ? Math.min(1f, downloadedBytes / (float) total) : 0f;
    }

    public void discardPartialFile() {
        synchronized (this) {
            // A running worker is still writing to the file, so the file is left alone.
            if (state == State.RUNNING) {
                return;
            }
        }
        partial.delete();
    }

    @Override
    public void run() {
        boolean stoppedBeforeStart;
        synchronized (this) {
            stoppedBeforeStart = state == State.PAUSING || state == State.CANCELING;
            // A run in any other state, such as a second scheduling of the same transfer, returns
            // without any callback.
            if (!stoppedBeforeStart && state != State.QUEUED) {
                return;
            }
            if (!stoppedBeforeStart) {
                state = State.RUNNING;
            }
        }
        if (stoppedBeforeStart) {
            finishStop();
            return;
        }
        Callback cb = callback;
        if (cb != null) {
            cb.onStart(this);
        }
        int errorCode = DownloadUtils.ErrorCode.ERROR_UNKNOWN;
        String errorMessage = "download failed";
        // attempt runs from 0 through maxRetries, e.g. 4 connections for the default of 3.
        for (int attempt = 0; attempt <= request.maxRetries; attempt++) {
            String url = urlForAttempt(attempt);
            if (url == null) {
                errorCode = DownloadUtils.ErrorCode.ERROR_HTTP_ERROR;
                errorMessage = "every download URL has expired";
                break;
            }
            try {
                // False means a pause or cancel was already reported, so the worker returns either
                // way.
                if (transfer(url)) {
                    complete();
                }
                return;
            } catch (HttpStatusException e) {
                errorCode = DownloadUtils.ErrorCode.ERROR_HTTP_ERROR;
                errorMessage = e.getMessage();
            } catch (InterruptedIOException e) {
                errorCode = DownloadUtils.ErrorCode.ERROR_TIMEOUT;
                errorMessage = "download timed out";
            } catch (IOException e) {
                errorCode = DownloadUtils.ErrorCode.ERROR_IO_EXCEPTION;
                errorMessage = String.valueOf(e.getMessage());
            }
            // A pause or cancel that arrived during a failed attempt is reported instead of
            // retrying.
            if (stopRequested()) {
                finishStop();
                return;
            }
            // No wait follows the last attempt; a false result means the wait already reported a
            // stop or a failure.
            if (attempt < request.maxRetries && !sleepBeforeRetry(attempt)) {
                return;
            }
        }
        fail(errorCode, errorMessage);
    }

    /** The first URL not past its deadline, rotating through them by attempt. */
    private String urlForAttempt(int attempt) {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        int count = request.urls.size();
        for (int i = 0; i < count; i++) {
            // e.g. with two URLs, attempt 0 tries index 0 then 1, attempt 1 starts at index 1, and
            // attempt 2 starts at 0 again; expired entries are skipped.
            int index = (attempt + i) % count;
            if (request.deadlines.get(index) > nowSeconds) {
                return request.urls.get(index);
            }
        }
        return null;
    }

    /** False when the transfer stopped for a pause or cancel (already reported). */
    private boolean transfer(String url) throws IOException {
        File parent = partial.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create download directory");
        }
        long offset = request.resumable && partial.isFile() ? partial.length() : 0L;
        URL location = new URL(url);
        // URL types other than http and https, such as file:, are rejected before any connection
        // opens.
        if (!"https".equals(location.getProtocol()) && !"http".equals(location.getProtocol())) {
            throw new IOException("not an HTTP URL");
        }
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        try {
            connection.setConnectTimeout(request.connectTimeoutMs);
            connection.setReadTimeout(request.readTimeoutMs);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int status = connection.getResponseCode();
            // 416 means the saved offset is beyond the server's file. The partial file is deleted
            // so that the next attempt starts from byte 0.
            if (status == 416 && offset > 0) {
                partial.delete();
                throw new IOException("stale partial file");
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new HttpStatusException(status);
            }
            // A server may ignore Range and answer 200 with the whole body; the file is then
            // rewritten from the start.
            boolean append = status == HttpURLConnection.HTTP_PARTIAL && offset > 0;
            if (!append) {
                offset = 0L;
            }
            long length = connection.getContentLengthLong();
            // A 206 response's length covers only the remainder, e.g. offset 4000 plus 6000 gives
            // 10000; an unknown length (-1) falls back to the expected size.
            contentLength = length >= 0 ? offset + length : request.getExpectedSize();
            downloadedBytes = offset;
            return copy(connection.getInputStream(), append);
        } finally {
            connection.disconnect();
        }
    }

    private boolean copy(InputStream body, boolean append) throws IOException {
        long startedAt = nowMs();
        long startBytes = downloadedBytes;
        // Starting one interval back makes the first chunk report progress at once.
        long lastReport = startedAt - PROGRESS_INTERVAL_MS;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream input = body; FileOutputStream output = new FileOutputStream(partial, append)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                downloadedBytes += read;
                if (stopRequested()) {
                    // Before the worker stops for a pause, the written bytes are synced to disk so
                    // a resume's offset matches the file.
                    output.getFD().sync();
                    break;
                }
                long now = nowMs();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    long elapsed = Math.max(1L, now - startedAt);
                    // Speed covers this connection only, e.g. 2,000,000 bytes in 4000 ms gives
                    // 500,000 B/s.
                    reportProgress((downloadedBytes - startBytes) * 1000L / elapsed);
                }
            }
        }
        // Checked again after the streams close, since a stop can arrive after the last chunk as
        // well as through the break.
        if (stopRequested()) {
            finishStop();
            return false;
        }
        reportProgress(0L);
        return true;
    }

    private void complete() {
        // A file that fails validation is deleted so a later download of the same target starts
        // fresh.
        int check = DownloadUtils.validateFile(request, partial);
        if (check != DownloadUtils.ErrorCode.SUCCESS) {
            partial.delete();
            fail(check, check == DownloadUtils.ErrorCode.ERROR_MD5_MISMATCH
                    ? "downloaded file failed its md5 check" : "downloaded file failed its size check");
            return;
        }
        if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
            fail(DownloadUtils.ErrorCode.ERROR_IO_EXCEPTION, "cannot move the downloaded file into place");
            return;
        }
        // DONE is set only once the file is in place, so canAttach stays true until the result
        // exists.
        synchronized (this) {
            state = State.DONE;
        }
        Callback cb = callback;
        if (cb != null) {
            cb.onComplete(this, target);
        }
    }

    private void fail(int code, String message) {
        synchronized (this) {
            // A failure after completion or cancel is dropped, so no error follows either of those
            // callbacks.
            if (state == State.DONE) {
                return;
            }
            state = State.DONE;
        }
        Callback cb = callback;
        if (cb != null) {
            cb.onError(this, code, message);
        }
    }

    private synchronized boolean stopRequested() {
        return state == State.PAUSING || state == State.CANCELING;
    }

    /** Reports the pause or cancel a worker has just stopped for. */
    private void finishStop() {
        boolean canceled;
        synchronized (this) {
            // Only CANCELING and PAUSING reach here, so anything that is not a cancel is a pause,
            // and the partial file is kept for resuming.
            canceled = state == State.CANCELING;
            if (canceled) {
                state = State.DONE;
            }
        }
        if (canceled) {
            partial.delete();
            Callback cb = callback;
            if (cb != null) {
                cb.onCanceled(this);
            }
        } else {
            finishPause();
        }
    }

    /** Callbacks run outside the lock: the host takes its own lock inside them. */
    private void finishPause() {
        synchronized (this) {
            state = State.PAUSED;
            // Set before the callback, so a requestResume made during onPaused is deferred rather
            // than rescheduled at once.
            pauseCallbackPending = true;
        }
        Callback cb = callback;
        if (cb != null) {
            cb.onPaused(this);
        }
    }

    /** False when a pause or cancel (now reported) or an interrupt (a failure) ends the wait. */
    private boolean sleepBeforeRetry(int attempt) {
        // The wait grows with each failure: 500 ms after attempt 0, 1000 ms after attempt 1, and
        // 1500 ms after attempt 2.
        long until = nowMs() + RETRY_DELAY_MS * (attempt + 1);
        while (nowMs() < until) {
            if (stopRequested()) {
                finishStop();
                return false;
            }
            try {
                // Sleeping in 50 ms slices means a pause or cancel is noticed within about that
                // long.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so code further up the worker thread still sees
                // it.
                Thread.currentThread().interrupt();
                fail(DownloadUtils.ErrorCode.ERROR_UNKNOWN, "download interrupted");
                return false;
            }
        }
        return true;
    }

    /** A monotonic clock that also runs on worker threads under a test's paused main clock. */
    private static long nowMs() {
        // nanoTime does not move with wall-clock changes, so elapsed times and retry waits stay
        // correct.
        return System.nanoTime() / 1_000_000L;
    }

    private void reportProgress(long speedBps) {
        Callback cb = callback;
        if (cb != null) {
            cb.onProgress(this, getProgress(), downloadedBytes, contentLength, speedBps);
        }
    }

    private static final class HttpStatusException extends IOException {
        HttpStatusException(int status) {
            super("HTTP " + status);
        }
    }
}
