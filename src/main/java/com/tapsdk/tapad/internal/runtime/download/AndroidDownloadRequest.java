/*
 * Describes one download as an immutable value built through Builder. build copies the builder's
 * lists and map into unmodifiable ones, so changing the builder afterwards leaves built requests
 * alone. The transfer settings are package-private fields that AndroidFileTransfer reads directly.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What to download and how: one or more URLs, each usable until its deadline (epoch seconds), the
 * target file, the checks the finished file must pass, and the transfer settings.
 */
public final class AndroidDownloadRequest {
    /**
     * Parallel to deadlines: url() adds to both lists together, so index i of each describes the
     * same source.
     */
    final List<String> urls;
    final List<Long> deadlines;
    /**
     * Insertion order is kept, and each entry is set as a request property on every connection
     * attempt.
     */
    final Map<String, String> headers;
    /**
     * When true, bytes already in the partial file are kept and the next connection asks only for
     * the rest.
     */
    final boolean resumable;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    /**
     * The number of extra attempts after the first, so 3 allows 4 connections in all.
     */
    final int maxRetries;
    private final String fileName;
    private final String targetDirectory;
    private final String md5;
    private final long expectedSize;
    private final int apkVerifyType;

    private AndroidDownloadRequest(Builder builder) {
        // Copied rather than wrapped, so the request never sees later changes to the builder's
        // lists.
        urls = Collections.unmodifiableList(new ArrayList<>(builder.urls));
        deadlines = Collections.unmodifiableList(new ArrayList<>(builder.deadlines));
        headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        resumable = builder.resumable;
        connectTimeoutMs = builder.connectTimeoutMs;
        readTimeoutMs = builder.readTimeoutMs;
        maxRetries = builder.maxRetries;
        fileName = builder.fileName;
        targetDirectory = builder.targetDirectory;
        md5 = builder.md5;
        expectedSize = builder.expectedSize;
        apkVerifyType = builder.apkVerifyType;
    }

    public int getUrlCount() {
        return urls.size();
    }

    public String getPrimaryUrl() {
        return urls.isEmpty() ? null : urls.get(0);
    }

    public String getFileName() {
        return fileName;
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }

    /** -1 when unknown. */
    public long getExpectedSize() {
        return expectedSize;
    }

    public String getMd5() {
        return md5;
    }

    /** -1 when not set; 1 skips verification of the finished file. */
    public int getApkVerifyType() {
        return apkVerifyType;
    }

    public static final class Builder {
        private final List<String> urls = new ArrayList<>();
        private final List<Long> deadlines = new ArrayList<>();
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String fileName;
        private String targetDirectory;
        private String md5;
        /**
         * -1 marks the size as unknown; a transfer uses it as the total when the server sends no
         * content length.
         */
        private long expectedSize = -1L;
        private int apkVerifyType = -1;
        private boolean resumable = true;
        /**
         * The default timeouts are 15 s to connect and 30 s between reads.
         */
        private int connectTimeoutMs = 15_000;
        private int readTimeoutMs = 30_000;
        private int maxRetries = 3;

        public Builder url(String url) {
            // Long.MAX_VALUE as the deadline means the URL never expires.
            return url(url, Long.MAX_VALUE);
        }

        /** The URL is not used once the clock passes deadlineEpochSeconds. */
        public Builder url(String url, long deadlineEpochSeconds) {
            // Empty URLs are rejected here, so every stored URL is non-empty.
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("empty download URL");
            }
            urls.add(url);
            deadlines.add(deadlineEpochSeconds);
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder targetDirectory(String targetDirectory) {
            this.targetDirectory = targetDirectory;
            return this;
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder expectedSize(long expectedSize) {
            this.expectedSize = expectedSize;
            return this;
        }

        public Builder apkVerifyType(int apkVerifyType) {
            this.apkVerifyType = apkVerifyType;
            return this;
        }

        public Builder resumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public Builder connectTimeout(int millis) {
            connectTimeoutMs = millis;
            return this;
        }

        public Builder readTimeout(int millis) {
            readTimeoutMs = millis;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            // A negative count is clamped to 0, which still allows a single attempt.
            this.maxRetries = Math.max(0, maxRetries);
            return this;
        }

        public Builder header(String name, String value) {
            // Repeating a name replaces its value but keeps the header's first position in the
            // order.
            headers.put(name, value);
            return this;
        }

        public AndroidDownloadRequest build() {
            // Because this check rejects an empty list, every built request has a primary URL.
            if (urls.isEmpty()) {
                throw new IllegalArgumentException("no download URL");
            }
            return new AndroidDownloadRequest(this);
        }
    }
}
