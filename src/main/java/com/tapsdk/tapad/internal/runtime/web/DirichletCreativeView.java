/*
 * Hosts a web creative inside a FrameLayout. setPackageConfig hands a JSON request to a
 * single-thread executor. There, prepare checks the request's contract and identity fields, reads
 * a local archive under a size cap and builds the bridge context. It then posts to the main
 * thread, where mount swaps in a fresh WebView wired to a DirichletCreativeWebBridge. A shared
 * generation counter lets stale work from an older config, or after destroy(), discard its result.
 * The new WebView stays invisible until the bridge accepts a "creative.ready" message, and
 * preparation failures go back to the runtime as a "creative.host_error" event.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class DirichletCreativeView extends FrameLayout {
    /**
     * Hard cap of 32 MiB (33,554,432 bytes); a request's maximum_archive_bytes can lower it but
     * never raise it.
     */
    private static final int MAX_ARCHIVE_BYTES = 32 * 1024 * 1024;

    private final DirichletRuntime runtime;
    private final int instanceId;
    private final int surfaceId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Token for the most recent request; each setPackageConfig and destroy bumps it, so work
     * tagged with an older value fails isCurrent.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private WebView webView;
    private DirichletCreativeWebBridge bridge;
    private String currentConfig;
    /**
     * Volatile because the muted flag and destroyed are read on threads other than the one that
     * writes them (the io thread reads destroyed through isCurrent).
     */
    private volatile boolean webMediaMuted;
    private volatile boolean destroyed;

    public DirichletCreativeView(Context context, DirichletRuntime runtime, int instanceId, int surfaceId) {
        super(context);
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        setClipChildren(true);
        setBackgroundColor(0xff000000);
    }

    /**
     * Null, empty and repeated configs are ignored; a new one hides the current WebView until its
     * replacement reports ready.
     */
    public void setPackageConfig(String configJson) {
        if (destroyed || configJson == null || configJson.isEmpty() || configJson.equals(currentConfig)) {
            return;
        }
        currentConfig = configJson;
        // Captured before queuing so prepare can tell whether a later config or destroy superseded
        // it.
        int expected = generation.incrementAndGet();
        if (webView != null) {
            webView.setVisibility(INVISIBLE);
        }
        io.execute(() -> prepare(configJson, expected));
    }

    /**
     * Stores the flag so the next mount passes it as media_muted, then updates the live page by
     * setting a window flag and muting or unmuting the video elements present at that moment.
     */
    public void setWebMediaMuted(boolean muted) {
        webMediaMuted = muted;
        final WebView currentWebView = webView;
        if (currentWebView == null) {
            return;
        }
        String literal = muted ? "true" : "false";
        // Posted to the WebView so the script runs on its thread; the captured local keeps the
        // target fixed even if webView is replaced meanwhile.
        currentWebView.post(
                () ->
                        currentWebView.evaluateJavascript(
                                "(function(m){window.__dirichletWebMediaMuted=m;["
                                        + "].slice.call(document.querySelectorAll('video')).forEach(function(v){v.muted=m});"
                                        + "return m})("
                                        + literal
                                        + ")",
                                null));
    }

    public void onHostPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onHostResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Idempotent. Bumping the generation makes every pending main-thread post and error report
     * drop out, and shutdownNow interrupts any running preparation.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        generation.incrementAndGet();
        io.shutdownNow();
        destroyMountedWebView();
        removeAllViews();
    }

    /**
     * Runs on the io thread. Nonce and session id are made before parsing so an error report can
     * carry them, and creativeKey stays empty if parsing fails before it is read.
     */
    private void prepare(String requestJson, int expected) {
        String creativeKey = "";
        String nonce = "n-" + UUID.randomUUID();
        String sessionId = "s-" + UUID.randomUUID();
        try {
            JSONObject request = new JSONObject(requestJson);
            // All three must match this view; a missing instance_id or surface_id reads as -1 and
            // is rejected.
            if (!"web-creative-host/v1".equals(request.optString("contract"))
                    || request.optInt("instance_id", -1) != instanceId
                    || request.optInt("surface_id", -1) != surfaceId) {
                throw new Exception("WEB_CREATIVE_SURFACE_IDENTITY_MISMATCH");
            }
            JSONObject descriptor = request.getJSONObject("package");
            creativeKey = descriptor.getString("creative_key");
            String entrypoint = descriptor.getString("entrypoint");
            DirichletCreativePackage creativePackage =
                    DirichletCreativePackage.openVerifiedArchive(
                            readRustOwnedArchive(
                                    descriptor.getString("archive_uri"),
                                    descriptor.optInt("maximum_archive_bytes", MAX_ARCHIVE_BYTES)),
                            entrypoint);
            // Copied through toString so the added keys do not change the request's own context
            // object.
            JSONObject bridgeContext = new JSONObject(request.getJSONObject("context").toString());
            bridgeContext.put("bridge_version", "web-creative-bridge/v1");
            bridgeContext.put("nonce", nonce);
            bridgeContext.put("session_id", sessionId);
            bridgeContext.put("creative_key", creativeKey);
            bridgeContext.put("package_hash", descriptor.getString("package_hash"));
            bridgeContext.put("allowed_actions", request.optJSONArray("allowed_actions"));
            // The set drops empty entries and duplicates, and the same set is both written to the
            // context and given to the bridge.
            Set<String> allowedEvents = jsonStrings(request.optJSONArray("allowed_events"));
            bridgeContext.put("allowed_events", new JSONArray(allowedEvents));
            bridgeContext.put("telemetry_schema", request.optJSONObject("telemetry_schema"));
            bridgeContext.put("network_policy", request.optJSONObject("network_policy"));
            // The isCurrent check runs again on the main thread because a newer config or destroy
            // may arrive while this post is queued.
            main.post(
                    () -> {
                        if (!isCurrent(expected)) {
                            return;
                        }
                        mount(
                                creativePackage,
                                bridgeContext,
                                allowedEvents,
                                request,
                                expected);
                    });
        } catch (Throwable error) {
            // Errors from a superseded or destroyed preparation are dropped rather than reported.
            if (!isCurrent(expected)) {
                return;
            }
            dispatchHostError(
                    creativeKey,
                    nonce,
                    sessionId,
                    error.getMessage() == null
                            ? "WEB_CREATIVE_HOST_PREPARE_FAILED"
                            : error.getMessage());
        }
    }

    /**
     * Main thread only. It replaces any mounted WebView with a new invisible one and registers it
     * as current before loading the package.
     */
    private void mount(
            DirichletCreativePackage creativePackage,
            JSONObject bridgeContext,
            Set<String> allowedEvents,
            JSONObject request,
            int expected) {
        destroyMountedWebView();
        try {
            // A failure here is swallowed, so the page is still mounted and simply lacks
            // media_muted.
            bridgeContext.put("media_muted", webMediaMuted);
        } catch (Throwable ignored) {
        }
        WebView nextWebView = new WebView(getContext());
        nextWebView.setVisibility(INVISIBLE);
        addView(
                nextWebView,
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bridge =
                new DirichletCreativeWebBridge(
                        runtime,
                        instanceId,
                        surfaceId,
                        bridgeContext,
                        allowedEvents,
                        jsonStrings(request.optJSONArray("allowed_actions")),
                        new DirichletCreativeWebBridge.Listener() {
                            @Override
                            public void onAccepted(JSONObject message) {
                                // Only the ready message of the current generation reveals the
                                // view, and the change is posted to the main thread.
                                if ("creative.ready".equals(message.optString("type"))
                                        && isCurrent(expected)) {
                                    main.post(
                                            () -> {
                                                // Also checks identity, so a WebView that was
                                                // replaced after the post was queued is never shown.
                                                if (isCurrent(expected) && nextWebView == webView) {
                                                    nextWebView.setVisibility(VISIBLE);
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onRejected(String reason, String detail) {}
                        });
        // Assigned before loading so setWebMediaMuted, pause and resume reach the new page right
        // away.
        webView = nextWebView;
        creativePackage.loadInto(nextWebView, bridge, networkPolicy(request));
    }

    private boolean isCurrent(int expected) {
        return !destroyed && generation.get() == expected;
    }

    /**
     * Detaches the bridge first, then unparents the view, blanks it and destroys it; fields are
     * nulled so a second call does nothing.
     */
    private void destroyMountedWebView() {
        if (bridge != null) {
            bridge.detach();
            bridge = null;
        }
        WebView previous = webView;
        if (previous != null) {
            webView = null;
            removeView(previous);
            previous.stopLoading();
            previous.loadUrl("about:blank");
            previous.removeAllViews();
            previous.destroy();
        }
    }

    /**
     * Builds the host error message with the same bridge version, nonce and session id as the
     * context; any failure while building or dispatching it is swallowed.
     */
    private void dispatchHostError(
            String creativeKey, String nonce, String sessionId, String reason) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "creative.host_error");
            message.put("bridge_version", "web-creative-bridge/v1");
            message.put("nonce", nonce);
            message.put("session_id", sessionId);
            message.put("creative_key", creativeKey);
            message.put("reason", reason);
            runtime.dispatchCreativeWebEvent(instanceId, surfaceId, message.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing or non-object network_policy becomes an empty object, so loadInto always receives
     * a policy.
     */
    private static JSONObject networkPolicy(JSONObject request) {
        JSONObject policy = request.optJSONObject("network_policy");
        return policy == null ? new JSONObject() : policy;
    }

    /**
     * Empty strings are skipped and duplicates collapse; a null array yields an empty set.
     */
    private static Set<String> jsonStrings(JSONArray array) {
        HashSet<String> values = new HashSet<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                String value = array.optString(index);
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    private static byte[] readRustOwnedArchive(String rawUri, int maximumBytes)
            throws Exception {
        Uri uri = Uri.parse(rawUri);
        // Example: 0 or -5 gives 32 MiB, 1,000,000 gives 1,000,000, and 64 MiB is clamped to 32
        // MiB.
        int limit = maximumBytes <= 0 ? MAX_ARCHIVE_BYTES : Math.min(maximumBytes, MAX_ARCHIVE_BYTES);
        // Accepts only a file-scheme URI with no authority and a path, so remote and content URIs
        // are rejected before any I/O.
        if (!"file".equalsIgnoreCase(uri.getScheme())
                || uri.getAuthority() != null
                || uri.getPath() == null) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_URI_REQUIRED");
        }
        File archive = new File(uri.getPath());
        // Empty files, non-files and files over the limit fail on their reported length before
        // reading starts.
        if (!archive.isFile() || archive.length() <= 0 || archive.length() > limit) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_INVALID");
        }
        return readBounded(new FileInputStream(archive), limit);
    }

    /**
     * Counts bytes as they arrive, so input longer than the earlier length check still stops at
     * the limit; it closes the stream on every path.
     */
    private static byte[] readBounded(InputStream raw, int maximumBytes) throws Exception {
        try (InputStream input = raw;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                total += read;
                // Throws once the running total passes the limit, so at most one buffer (16 KiB)
                // beyond the limit is read.
                if (total > maximumBytes) {
                    throw new Exception("WEB_CREATIVE_ARCHIVE_TOO_LARGE");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

}
