/*
 * Hosts a playable ad page in a WebView and gives the page an MRAID 3.0 style `mraid` object plus
 * hooks that report game events to native code. Each constructor runs initView, which backs up
 * four WebSettings values, switches on the settings the page needs, registers an MRAIDInterface
 * under the name "Android" and installs a WebViewClient. On every page finish the script is
 * evaluated first, then telemetry, the creative bridge and the page-finished listener are told in
 * that order. onResume and onPause push viewableChange events into the page, and onDestroy puts
 * the backed-up settings back, detaches the bridge and destroys the view.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeWebBridge;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

/**
 * MRAID WebView  For MRAID 3.0
 */
public class MRAIDWebView extends WebView {

    /**
     * Optional bridge that is attached to this view, told on every page finish, and detached when
     * replaced or in onDestroy.
     */
    private DirichletCreativeWebBridge creativeBridge;
    /**
     * Object exposed to page script as "Android"; created in setupWebView during construction, so
     * it is non-null for the life of the view.
     */
    private MRAIDInterface mraidInterface;
    /**
     * May be null; every use is guarded. It is also handed to mraidInterface so that native and
     * script-side events reach the same listener.
     */
    private TelemetryListener telemetryListener;
    private OnPageFinishedListener onPageFinishedListener;

    /**
     * Elapsed-realtime timestamp of the last onPageStarted; -1 means no start has been seen, which
     * makes the reported load duration 0.
     */
    private long pageLoadStartedElapsedMs = -1L;

    /**
     * Values captured before setupWebView changes the settings, read back in onDestroy.
     */
    RestoreWebSettings restoreWebSettings;

    /**
     * Builds the script that defines `mraid` on window. The leading typeof check makes a second
     * evaluation on the same page a no-op, while a new page gets a fresh copy. State stays
     * 'loading', and getVersion returns null, until fireReadyEvent sets it to 'default'. fireEvent
     * wraps each listener in try/catch, so one throwing listener does not stop the rest.
     * removeEventListener drops only the first matching entry. getLocation maps the bridge's '-1'
     * to null. supports answers true only for the six listed features, and explicitly false for
     * 'vpaid'.
     */
    private String getMraidJavaScript() {
        // The exposure and volume setters store the value, notify "Android", then fire the event;
        // volume is scaled by 100, so 0.5 reports 50. The super_html functions call the matching
        // "Android" method only if it exists, else log; is_hide_download then returns false. Each
        // window game hook captures the function present at evaluation time, notifies "Android"
        // first, then calls the captured one with the same this and arguments. A function the page
        // assigns later replaces the wrapper.
        return "(function() {" +
                "if (typeof mraid !== 'undefined') return;" +
                "window.mraid = {};" +

                "var state = 'loading';" +
                "var isViewable = true;" +
                "var listeners = {};" +
                "var exposurePercentage = 0.0;" +
                "var audioVolume = 1.0;" +

                "window.MRAID_ENV = JSON.parse(Android.getEnvironmentDetails());" +

                // MRAID 3.0 API
                "mraid.getState = function() { return state; };" +
                "mraid.isViewable = function() { return isViewable; };" +

                "mraid.addEventListener = function(event, listener) {" +
                "if (!listeners[event]) listeners[event] = [];" +
                "listeners[event].push(listener);" +
                "};" +

                "mraid.removeEventListener = function(event, listener) {" +
                "if (listeners[event]) {" +
                "var index = listeners[event].indexOf(listener);" +
                "if (index !== -1) listeners[event].splice(index, 1);" +
                "}" +
                "};" +

                "mraid.fireEvent = function(event, args) {" +
                "if (listeners[event]) {" +
                "listeners[event].forEach(function(listener) {" +
                "try { listener(args); } catch(e) { console.log('MRAID event error:', e); }" +
                "});" +
                "}" +
                "};" +

                "mraid.close = function() {" +
                "Android.close();" +
                "};" +

                "mraid.open = function(url) {" +
                "Android.open(url);" +
                "};" +

                "mraid.expand = function(url) {" +
                "Android.expand(url || null);" +
                "};" +

                "mraid.getExpandProperties = function() {" +
                "return JSON.parse(Android.getExpandProperties());" +
                "};" +

                "mraid.setExpandProperties = function(properties) {" +
                "Android.setExpandProperties(JSON.stringify(properties));" +
                "};" +

                "mraid.getPlacementType = function() {" +
                "return 'inline';" +
                "};" +

                "mraid.getVersion = function() {" +
                "if (state === 'loading') return null;" +
                "return '3.0';" +
                "};" +

                // MRAID 3.0 新增API
                "mraid.playVideo = function(url) {" +
                "Android.playVideo(url);" +
                "};" +

                "mraid.storePicture = function(url) {" +
                "Android.storePicture(url);" +
                "};" +

                "mraid.unload = function() {" +
                "Android.unload();" +
                "};" +

                "mraid.getLocation = function() {" +
                "var loc = Android.getLocation();" +
                "return loc === '-1' ? null : JSON.parse(loc);" +
                "};" +

                "mraid.getExposure = function() {" +
                "return {" +
                "exposedPercentage: exposurePercentage, " +
                "visibleRectangle: null, " +
                "occlusionRectangles: null" +
                "};" +
                "};" +

                "mraid.getAudioVolume = function() {" +
                "return audioVolume;" +
                "};" +

                "mraid.supports = function(feature) {" +
                "var supportedFeatures = ['sms', 'tel', 'calendar', 'storePicture', 'inlineVideo', 'location'];" +
                "if (feature === 'vpaid') return false;" +
                "return supportedFeatures.indexOf(feature) !== -1;" +
                "};" +

                // MRAID 3.0 事件系统
                "mraid.fireReadyEvent = function() {" +
                "state = 'default';" +
                "mraid.fireEvent('ready');" +
                "};" +

                "mraid.fireExposureChangeEvent = function(percentage) {" +
                "exposurePercentage = percentage;" +
                "Android.onExposureChange(percentage);" +
                "mraid.fireEvent('exposureChange', {exposedPercentage: percentage});" +
                "};" +

                "mraid.fireAudioVolumeChangeEvent = function(volume) {" +
                "audioVolume = volume;" +
                "Android.onAudioVolumeChange(volume * 100);" +
                "mraid.fireEvent('audioVolumeChange', {volumePercentage: volume * 100});" +
                "};" +

                "console.log('MRAID 3.0 initialized with environment:', window.MRAID_ENV);" +
                
                "window.super_html = window.super_html || {};" +
                "window.super_html_channel = 'applovin';" +
                "window.super_html.download = function() {" +
                "console.log('[super_html] download called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlDownload === 'function') {" +
                "Android.superHtmlDownload();" +
                "} else {" +
                "console.log('[super_html] original download method');" +
                "}" +
                "};" +
                
                "window.super_html.game_ready = function() {" +
                "console.log('[super_html] game_ready called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlGameReady === 'function') {" +
                "Android.superHtmlGameReady();" +
                "} else {" +
                "console.log('[super_html] original game_ready method');" +
                "}" +
                "if (typeof window.super_boot_engine === 'function') {" +
                "window.super_boot_engine();" +
                "}" +
                "};" +
                
                "window.super_html.is_hide_download = function(parameter) {" +
                "console.log('[super_html] is_hide_download called with parameter:', parameter);" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlIsHideDownload === 'function') {" +
                "if (parameter !== undefined) {" +
                "return Android.superHtmlIsHideDownload(String(parameter));" +
                "} else {" +
                "return Android.superHtmlIsHideDownload();" +
                "}" +
                "} else {" +
                "console.log('[super_html] original is_hide_download method');" +
                "return false;" +
                "}" +
                "};" +
                
                "window.super_html.game_end = function() {" +
                "console.log('[super_html] game_end called - showing toast');" +
                "if (typeof Android !== 'undefined' && typeof Android.superHtmlGameEnd === 'function') {" +
                "Android.superHtmlGameEnd();" +
                "} else {" +
                "console.log('[super_html] original game_end method');" +
                "}" +
                "};" +
                
                "console.log('[WebView] super_html methods overridden with toast notifications');" +
                
                // 监听 window 对象下的游戏方法调用 - 透传模式
                // gameEnd 方法
                "(function() {" +
                "var originalGameEnd = window.gameEnd;" +
                "window.gameEnd = function() {" +
                "console.log('[Window] gameEnd called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameEnd === 'function') {" +
                "Android.onGameEnd();" +
                "}" +
                "if (typeof originalGameEnd === 'function') {" +
                "return originalGameEnd.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                
                // install 方法
                "(function() {" +
                "var originalInstall = window.install;" +
                "window.install = function() {" +
                "console.log('[Window] install called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onInstall === 'function') {" +
                "Android.onInstall();" +
                "}" +
                "if (typeof originalInstall === 'function') {" +
                "return true"+
                "}" +
                "};" +
                "})();" +
                
                // gameReady 方法
                "(function() {" +
                "var originalGameReady = window.gameReady;" +
                "window.gameReady = function() {" +
                "console.log('[Window] gameReady called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameReady === 'function') {" +
                "Android.onGameReady();" +
                "}" +
                "if (typeof originalGameReady === 'function') {" +
                "return originalGameReady.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                
                // renderFail 方法
                "(function() {" +
                "var originalRenderFail = window.renderFail;" +
                "window.renderFail = function() {" +
                "console.log('[Window] renderFail called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onRenderFail === 'function') {" +
                "Android.onRenderFail();" +
                "}" +
                "if (typeof originalRenderFail === 'function') {" +
                "return originalRenderFail.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                
                // gameClose 方法
                "(function() {" +
                "var originalGameClose = window.gameClose;" +
                "window.gameClose = function() {" +
                "console.log('[Window] gameClose called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameClose === 'function') {" +
                "Android.onGameClose();" +
                "}" +
                "if (typeof originalGameClose === 'function') {" +
                "return originalGameClose.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                
                "(function() {" +
                "var originalGameRetry = window.gameRetry;" +
                "window.gameRetry = function() {" +
                "console.log('[Window] gameRetry called - 透传模式');" +
                "if (typeof Android !== 'undefined' && typeof Android.onGameRetry === 'function') {" +
                "Android.onGameRetry();" +
                "}" +
                "if (typeof originalGameRetry === 'function') {" +
                "return originalGameRetry.apply(this, arguments);" +
                "}" +
                "};" +
                "})();" +
                
                "console.log('[WebView] Window game methods monitoring enabled (透传模式)');" +
                
                "})();";
    }

    /**
     * Called from onPageFinished. The callback runs after evaluation whether or not the script's
     * guard returned early, so onMraidReady can be reported more than once for one page.
     */
    private void injectMRAIDJS() {
        String mraidJS = getMraidJavaScript();
        evaluateJavascript(mraidJS, value -> {
            if (telemetryListener != null) {
                telemetryListener.onMraidReady("3.0");
            }
        });
    }

    /**
     * All four constructors end in initView, so the settings, the "Android" interface and the
     * client are in place before any URL can be loaded.
     */
    public MRAIDWebView(Context context) {
        super(context);
        initView(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }


    private void printWebSettings(boolean before, String tag) {
        WebSettings settings = this.getSettings();
        boolean javaScriptEnabled1 = settings.getJavaScriptEnabled();
        boolean domStorageEnabled1 = settings.getDomStorageEnabled();
        boolean mediaPlaybackRequiresUserGesture1 = settings.getMediaPlaybackRequiresUserGesture();
        int mixedContentMode1 = settings.getMixedContentMode();
    }

    /**
     * Runs during construction, when telemetryListener is still null. A listener set later reaches
     * mraidInterface through setTelemetryListener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Context context) {
        printWebSettings(true, "setupWebView");
        // record WebSettings
        WebSettings settings = getSettings();

        // Backups
        restoreWebSettings = new RestoreWebSettings.Builder().withEnableJavaScript(settings.getJavaScriptEnabled())
                .withEnableDomStorage(settings.getDomStorageEnabled())
                .withMediaPlaybackRequiresUserGesture(settings.getMediaPlaybackRequiresUserGesture())
                .withMixContentMode(settings.getMixedContentMode())
                .build();


        // JavaScript and DOM storage are needed by the injected script and the page. File access
        // of all three kinds is switched off, and media may autoplay without a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets an HTTPS page load some insecure subresources, such as images
        // and media, while blocking others.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        printWebSettings(false, "setupWebView");

        // Per-view setting; onDestroy turns it off again instead of restoring a backed-up value.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // The Activity resolved from the context is what MRAIDInterface works with, for example
        // when close is requested.
        Activity activity = ActivityUtil.getActivity(context);
        mraidInterface = new MRAIDInterface(activity);
        mraidInterface.setTelemetryListener(telemetryListener); // Set telemetry listener to receive MRAID events

        // The name must stay "Android", because every bridge call in the injected script uses that
        // global.
        addJavascriptInterface(mraidInterface, "Android");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // First, inject MRAID JavaScript so the page can use mraid immediately
                injectMRAIDJS();

                // Example: a start at 1000 ms and a finish at 1350 ms gives 350. With no recorded
                // start it gives 0, and Math.max clamps any negative difference to 0.
                long durationMs = pageLoadStartedElapsedMs >= 0
                        ? Math.max(0, SystemClock.elapsedRealtime() - pageLoadStartedElapsedMs)
                        : 0;
                if (telemetryListener != null) {
                    telemetryListener.onPageFinished(url, durationMs);
                }

                if (creativeBridge != null) {
                    creativeBridge.onPageFinished();
                }

                if (onPageFinishedListener != null) {
                    onPageFinishedListener.onPageFinished();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageLoadStartedElapsedMs = SystemClock.elapsedRealtime();
                if (telemetryListener != null) {
                    telemetryListener.onPageStarted(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (telemetryListener != null) {
                    telemetryListener.onPageError(errorCode, description, failingUrl);
                }
            }
        });
    }

    /**
     * Public, but already called by every constructor; calling it again builds a new
     * MRAIDInterface and client and overwrites the settings backup with the current,
     * already-changed values.
     */
    public void initView(Context context) {
        setupWebView(context);
    }

    /**
     * Routes the hardware back action through the same close path the page uses with
     * mraid.close().
     */
    public void onBackPressed() {
        if (mraidInterface != null) {
            mraidInterface.close();
        }
    }

    /**
     * The typeof guard keeps this harmless before injection or on a page without `mraid`.
     */
    public void onResume() {
        super.onResume();
        String jsCode = "if(typeof mraid !== 'undefined') { mraid.fireEvent('viewableChange', {viewable: true}); }";
        evaluateJavascript(jsCode, null);
    }

    /**
     * Tells the creative it is no longer viewable through the same listener mechanism as onResume,
     * after the WebView itself is paused.
     */
    public void onPause() {
        super.onPause();
        String jsCode = "if(typeof mraid !== 'undefined') { mraid.fireEvent('viewableChange', {viewable: false}); }";
        evaluateJavascript(jsCode, null);
    }

    /**
     * Only the four backed-up settings are restored; file access stays off. The restore and bridge
     * detach happen before destroy(), since the view should not be used after that call.
     */
    public void onDestroy() {
        printWebSettings(true, "onDestroy");
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(restoreWebSettings.enableJavaScript);
        settings.setDomStorageEnabled(restoreWebSettings.enableDomStorage);
        settings.setMediaPlaybackRequiresUserGesture(restoreWebSettings.mediaPlaybackRequiresUserGesture);
        settings.setMixedContentMode(restoreWebSettings.mixContentMode);

        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
        if (creativeBridge != null) {
            creativeBridge.detach();
            creativeBridge = null;
        }
        printWebSettings(false, "onDestroy");
        destroy();
    }

    /**
     * Forwarded straight to mraidInterface, which owns the game lifecycle callbacks.
     */
    public void setGameLifeCircleInterface(GameLifeCircleInterface gameLifeCircleInterface) {
        if (mraidInterface != null) {
            mraidInterface.setGameLifeCircleInterface(gameLifeCircleInterface);
        }
    }

    /**
     * Stored for the WebViewClient callbacks and passed on to mraidInterface so both sides report
     * to the same listener; null removes it from both.
     */
    public void setTelemetryListener(TelemetryListener listener) {
        this.telemetryListener = listener;
        if (mraidInterface != null) {
            mraidInterface.setTelemetryListener(listener);
        }
    }

    /**
     * The previous bridge is detached before the new one is attached; passing null only detaches.
     * Passing the same bridge again detaches it and attaches it once more.
     */
    public void setDirichletCreativeBridge(DirichletCreativeWebBridge creativeWebBridge) {
        if (creativeBridge != null) {
            creativeBridge.detach();
        }
        creativeBridge = creativeWebBridge;
        if (creativeWebBridge != null) {
            creativeWebBridge.attach(this);
        }
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.onPageFinishedListener = listener;
    }

    public interface OnPageFinishedListener {
        void onPageFinished();
    }

    /**
     * Page lifecycle events come from the WebViewClient, while the MRAID events arrive through
     * mraidInterface.
     */
    public interface TelemetryListener {
        void onPageStarted(String url);

        void onPageFinished(String url, long durationMs);

        void onMraidReady(String version);

        void onMraidApiCall(String method, String payload);

        void onMraidExposureChange(double exposedPercentage, double volumePercentage);

        void onMraidAudioVolumeChange(double volumePercentage, double volumeLevel);

        void onPageError(int errorCode, String description, String failingUrl);
    }

    /**
     * Receives the result of getGameSoundState.
     */
    public interface SoundStateCallback {
        void onStateReceived(boolean muted);
    }

    /**
     * The script calls a function the page must define on window. The result arrives on the
     * callback as a JSON-encoded string.
     */
    public void getGameSoundState(SoundStateCallback callback) {
        // Execute JavaScript to check game's mute state
        evaluateJavascript("window.isGameMuted();", value -> {
            // Only a boolean true serializes to "true". A string "true", null, undefined or a
            // missing function all give false.
            boolean muted = "true".equals(value);
            if (callback != null) {
                callback.onStateReceived(muted);
            }
        });
    }

    /**
     * Fire-and-forget: if the page does not define window.forceMuted, the script fails inside the
     * page and nothing is reported back.
     */
    public void unMuteGameSound() {
        // Call window.forceMuted(false) to unmute game sound
        evaluateJavascript("window.forceMuted(false);", null);
    }

    /**
     * Same path as unMuteGameSound, passing true.
     */
    public void muteGameSound() {
        // Call window.forceMuted(true) to mute game sound
        evaluateJavascript("window.forceMuted(true);", null);
    }
}
