package com.tapsdk.tapad.internal.runtime.web;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A zipped web creative, served to its WebView from memory under a private origin. Only the
 * archive's own files and https hosts the network policy lists ("allowed_hosts") can load; the page
 * cannot navigate away.
 */
public final class DirichletCreativePackage {
    static final String ORIGIN = "https://creative.dirichlet.invalid/";
    private static final int MAX_ENTRIES = 2048;
    private static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;

    private final Map<String, byte[]> files;
    private final String entrypoint;

    private DirichletCreativePackage(Map<String, byte[]> files, String entrypoint) {
        this.files = files;
        this.entrypoint = entrypoint;
    }

    /**
     * Unpacks the archive, refusing absolute or parent-relative names, duplicates, too many or too
     * large files, and an entrypoint that is not one of its files.
     */
    public static DirichletCreativePackage openVerifiedArchive(byte[] archive, String entrypoint) throws Exception {
        if (archive == null || archive.length == 0 || entrypoint == null || entrypoint.isEmpty()) {
            throw new Exception("WEB_CREATIVE_ARCHIVE_INVALID");
        }
        Map<String, byte[]> files = new HashMap<>();
        long total = 0L;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            byte[] buffer = new byte[16 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (!isSafeName(name)) {
                    throw new Exception("WEB_CREATIVE_ARCHIVE_UNSAFE_PATH");
                }
                if (entry.isDirectory()) {
                    continue;
                }
                if (files.containsKey(name) || files.size() >= MAX_ENTRIES) {
                    throw new Exception("WEB_CREATIVE_ARCHIVE_INVALID");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_TOTAL_BYTES) {
                        throw new Exception("WEB_CREATIVE_ARCHIVE_TOO_LARGE");
                    }
                    out.write(buffer, 0, read);
                }
                files.put(name, out.toByteArray());
            }
        }
        if (!files.containsKey(entrypoint)) {
            throw new Exception("WEB_CREATIVE_ENTRYPOINT_MISSING");
        }
        return new DirichletCreativePackage(Collections.unmodifiableMap(files), entrypoint);
    }

    private static boolean isSafeName(String name) {
        if (name == null || name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.indexOf('\0') >= 0) {
            return false;
        }
        for (String part : name.split("/")) {
            if (part.equals("..") || part.equals(".")) {
                return false;
            }
        }
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadInto(WebView webView, DirichletCreativeWebBridge bridge, JSONObject networkPolicy) {
        Set<String> allowedHosts = new HashSet<>();
        JSONArray hosts = networkPolicy == null ? null : networkPolicy.optJSONArray("allowed_hosts");
        for (int i = 0; hosts != null && i < hosts.length(); i++) {
            allowedHosts.add(hosts.optString(i).toLowerCase(Locale.US));
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        bridge.attach(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String value = url.toString();
                if (value.startsWith(ORIGIN)) {
                    byte[] body = files.get(url.getPath() == null ? "" : url.getPath().substring(1));
                    return body == null ? refused(404) : new WebResourceResponse(mimeType(value), null,
                            new ByteArrayInputStream(body));
                }
                boolean allowed = "https".equalsIgnoreCase(url.getScheme()) && url.getHost() != null
                        && allowedHosts.contains(url.getHost().toLowerCase(Locale.US));
                return allowed ? null : refused(403);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !request.getUrl().toString().startsWith(ORIGIN);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                bridge.onPageFinished();
            }
        });
        webView.loadUrl(ORIGIN + entrypoint);
    }

    private static WebResourceResponse refused(int status) {
        return new WebResourceResponse("text/plain", "utf-8", status, status == 404 ? "Not Found" : "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static String mimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (type != null) {
            return type;
        }
        return url.endsWith(".js") ? "application/javascript" : "application/octet-stream";
    }
}
