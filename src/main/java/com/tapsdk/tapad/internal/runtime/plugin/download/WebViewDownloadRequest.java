package com.tapsdk.tapad.internal.runtime.plugin.download;

import java.util.Locale;

/**
 * A download a landing page started, as the WebView reported it.
 */
public final class WebViewDownloadRequest {
    final String url;
    final String fileName;
    final String mimeType;
    final String userAgent;
    final long size;

    public WebViewDownloadRequest(String url, String fileName, String mimeType, String userAgent, long size) {
        this.url = url;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.userAgent = userAgent;
        this.size = size;
    }

    /** By MIME type, else by the file name's or URL path's extension. */
    public boolean isApk() {
        if ("application/vnd.android.package-archive".equalsIgnoreCase(mimeType)) {
            return true;
        }
        String name = fileName != null && !fileName.isEmpty() ? fileName : url;
        if (name == null) {
            return false;
        }
        int query = name.indexOf('?');
        return (query >= 0 ? name.substring(0, query) : name).toLowerCase(Locale.US).endsWith(".apk");
    }
}
