/*
 * Shows an ad's landing page in a full-screen dialog and reports what happens to it. newInstance
 * flattens every setting into the fragment arguments, turning the landing headers into three
 * parallel arrays of name, comma-joined value and mode. onCreateView reads those arguments to
 * build the title bar, the WebView and the download controller, and then makes the first load.
 * LandingClient re-sends main-frame http(s) navigations with the filtered headers, hands every
 * other scheme to openOtherApp, and reports the first finished page, while onDestroyView reports
 * the close and tears down the views. Each report fires at most once per instance and is timed
 * from openedAt.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.plugin.download.WebViewDownloadController;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-app browser for an ad's landing page: a title bar with a close button over a WebView.
 * Pages load with the ad's landing headers (mode 0: the first load only; any other mode: every
 * navigation too), downloads the page starts go through WebViewDownloadController, links to other
 * apps open through the lifecycle host's deep-link tracking, and the landing's load and close are
 * recorded for the ad's request.
 */
public class WebViewDialogFragment extends DialogFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_REQUEST_ID = "request_id";
    private static final String ARG_TRACK_ID = "track_id";
    private static final String ARG_TRACK_LANDING = "track_landing";
    private static final String ARG_HEADER_NAMES = "header_names";
    private static final String ARG_HEADER_VALUES = "header_values";
    private static final String ARG_HEADER_MODES = "header_modes";
    private static final String ARG_SESSION_ID = "session_id";
    private static final String ARG_INSTANCE_ID = "instance_id";
    private static final String ARG_SURFACE_ID = "surface_id";
    private static final String ARG_PACKAGE = "package_name";
    private static final String ARG_APP_NAME = "app_name";
    private static final String ARG_APK_MD5 = "apk_md5";
    private static final String ARG_APK_SIZE = "apk_size";
    private static final String ARG_APK_VERIFY_TYPE = "apk_verify_type";

    /**
     * Both are created in onCreateView and set back to null in onDestroyView. The back-key handler
     * and pause/resume check for null rather than assume a view exists.
     */
    private WebView webView;
    private WebViewDownloadController downloadController;
    /**
     * Elapsed-realtime base for both reported durations.
     */
    private long openedAt;
    /**
     * These flags latch, so the loaded and closed reports go out once each, however many pages
     * finish or however often the view is torn down.
     */
    private boolean landingLoaded;
    private boolean landingClosed;

    public static WebViewDialogFragment newInstance(String url, String title, String requestId, String trackId,
                                                    boolean trackLanding, List<DynamicHeader> landingHeaders,
                                                    int sessionId, int instanceId, int surfaceId, AdType adType,
                                                    String packageName, String appName, String apkMd5,
                                                    long apkSize, int apkVerifyType) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_REQUEST_ID, requestId);
        args.putString(ARG_TRACK_ID, trackId);
        args.putBoolean(ARG_TRACK_LANDING, trackLanding);
        // A null header list gives zero-length arrays, and headers() then returns an empty map.
        int count = landingHeaders == null ? 0 : landingHeaders.size();
        String[] names = new String[count];
        String[] values = new String[count];
        int[] modes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicHeader header = landingHeaders.get(i);
            names[i] = header.name;
            // Several values are joined into one string, so values [a, b] become "a,b". A null
            // value list becomes the empty string.
            values[i] = header.values == null ? "" : TextUtils.join(",", header.values);
            modes[i] = header.mode;
        }
        args.putStringArray(ARG_HEADER_NAMES, names);
        args.putStringArray(ARG_HEADER_VALUES, values);
        args.putIntArray(ARG_HEADER_MODES, modes);
        args.putInt(ARG_SESSION_ID, sessionId);
        args.putInt(ARG_INSTANCE_ID, instanceId);
        args.putInt(ARG_SURFACE_ID, surfaceId);
        args.putString(ARG_PACKAGE, packageName);
        args.putString(ARG_APP_NAME, appName);
        args.putString(ARG_APK_MD5, apkMd5);
        args.putLong(ARG_APK_SIZE, apkSize);
        args.putInt(ARG_APK_VERIFY_TYPE, apkVerifyType);
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back walks the page history first. Only the up event is consumed, and only while the
        // WebView can go back; otherwise the dialog handles Back in its usual way.
        dialog.setOnKeyListener((DialogInterface d, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        });
        return dialog;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        FrameLayout root = new FrameLayout(getActivity());
        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        // The title bar is fixed at 48dp. The WebView gets zero height with weight 1, so it fills
        // the remaining space.
        column.addView(titleBar(args.getString(ARG_TITLE, "")), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The controller receives the root frame and the app's package, name, MD5, size and verify
        // type from the arguments. -1 is the fallback for any missing number.
        downloadController = new WebViewDownloadController(getActivity(), root,
                args.getString(ARG_PACKAGE), args.getString(ARG_APP_NAME), args.getString(ARG_APK_MD5),
                args.getLong(ARG_APK_SIZE, -1L), args.getInt(ARG_APK_VERIFY_TYPE, -1),
                args.getInt(ARG_INSTANCE_ID, -1), args.getInt(ARG_SURFACE_ID, -1), args.getInt(ARG_SESSION_ID, -1));
        // The file name is guessed from the URL, the Content-Disposition and the MIME type before
        // the controller receives the download.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
                downloadController.handleDownloadStart(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, userAgent, length));
        // The client gets only the non-zero-mode headers, while the first load below sends all of
        // them. With X at mode 0 and Y at mode 1, the first request carries X and Y, and later
        // main-frame navigations carry only Y.
        webView.setWebViewClient(new LandingClient(headers(args, false)));
        // openedAt is set just before the first loadUrl, so the loaded duration covers the whole
        // first load.
        openedAt = SystemClock.elapsedRealtime();
        webView.loadUrl(args.getString(ARG_URL, ""), headers(args, true));
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView along with the fragment suspends its page processing while the
        // fragment is hidden.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        // The close is reported before the WebView is destroyed. The landingClosed latch stops a
        // second teardown from reporting it again.
        recordClosed();
        if (downloadController != null) {
            downloadController.destroy();
            downloadController = null;
        }
        if (webView != null) {
            // Loading is stopped before the WebView is destroyed. Setting the field to null makes
            // the back-key handler fall through from then on.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private View titleBar(String title) {
        LinearLayout bar = new LinearLayout(getActivity());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        TextView close = new TextView(getActivity());
        close.setText("关闭");
        close.setTextColor(0xff333333);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        close.setGravity(Gravity.CENTER);
        // dismissAllowingStateLoss lets the close button work even after the activity has saved
        // its state.
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        bar.addView(close, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.MATCH_PARENT));
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setTextColor(0xff222222);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return bar;
    }

    /** The landing headers, all of them for the first load, else only those of a non-zero mode. */
    private static Map<String, String> headers(Bundle args, boolean firstLoad) {
        Map<String, String> headers = new HashMap<>();
        String[] names = args.getStringArray(ARG_HEADER_NAMES);
        String[] values = args.getStringArray(ARG_HEADER_VALUES);
        int[] modes = args.getIntArray(ARG_HEADER_MODES);
        // Names, values and modes share index i. Entries with an empty or null name are skipped,
        // and a later header with the same name replaces an earlier one in the map.
        for (int i = 0; names != null && i < names.length; i++) {
            if (!TextUtils.isEmpty(names[i]) && (firstLoad || modes[i] != 0)) {
                headers.put(names[i], values[i]);
            }
        }
        return headers;
    }

    private void recordClosed() {
        if (landingClosed || getArguments() == null) {
            return;
        }
        landingClosed = true;
        Bundle args = getArguments();
        // The duration is elapsed realtime since openedAt, in milliseconds. A dialog opened at
        // 10000 and closed at 14500 reports 4500.
        AndroidLifecycleHost.getInstance().recordLandingClosed(args.getString(ARG_REQUEST_ID), args.getString(ARG_TRACK_ID),
                args.getString(ARG_URL), args.getBoolean(ARG_TRACK_LANDING), SystemClock.elapsedRealtime() - openedAt);
    }

    private int dp(int value) {
        // Converts dp to rounded pixels, so at density 2.75, 48dp gives 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class LandingClient extends WebViewClient {
        private final Map<String, String> navigationHeaders;

        LandingClient(Map<String, String> navigationHeaders) {
            this.navigationHeaders = navigationHeaders;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String scheme = request.getUrl().getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // When there are no navigation headers, or the request is for a subframe, the
                // WebView loads the URL itself. Otherwise the main-frame load is cancelled and
                // re-issued with a fresh copy of the headers.
                if (navigationHeaders.isEmpty() || !request.isForMainFrame()) {
                    return false;
                }
                view.loadUrl(url, new HashMap<>(navigationHeaders));
                return true;
            }
            // Any scheme other than http or https, such as intent: or an app's own scheme, is
            // never loaded in the WebView.
            openOtherApp(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Bundle args = getArguments();
            // Only the first finished page is reported, using the URL the WebView passes in. After
            // a redirect, that URL can differ from ARG_URL.
            if (landingLoaded || args == null) {
                return;
            }
            landingLoaded = true;
            AndroidLifecycleHost.getInstance().recordLandingLoaded(args.getString(ARG_REQUEST_ID), args.getString(ARG_TRACK_ID),
                    url, args.getBoolean(ARG_TRACK_LANDING), SystemClock.elapsedRealtime() - openedAt);
        }
    }

    private void openOtherApp(String url) {
        Bundle args = getArguments();
        AndroidLifecycleHost lifecycle = AndroidLifecycleHost.getInstance();
        // The jump begins before startActivity and is then confirmed or cancelled with the same
        // token, so every jump that begins is also closed.
        long token = lifecycle.beginDeepLinkJump(args.getString(ARG_REQUEST_ID), args.getString(ARG_TRACK_ID),
                url, args.getBoolean(ARG_TRACK_LANDING));
        try {
            // The URI is parsed as an intent with the BROWSABLE category added and its explicit
            // component and selector cleared. As a result it resolves only through activity
            // filters that accept browsable intents.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
            lifecycle.confirmDeepLinkJump(token);
        } catch (Exception e) {
            lifecycle.cancelDeepLinkJump(token);
        }
    }
}
