/*
 * Drives the SDK end to end in a Robolectric game: each test launches it through GameHost, starts
 * the ads under a media id, loads an ad for a space id, clicks views by their visible text, and
 * checks the ordered events list with screens, outside intents, toasts and server requests. Every
 * listener, including Recorder, appends to that one list, so each equality check pins both which
 * callbacks fired and their order. startAds must run before any helper, since they all read host.
 * Other tests cover downloads and installs, deep links, shortcuts, shake, HTML creatives and core
 * bundle delivery across a restart.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cocos.game.AppActivity;
import com.cocos.lib.GameHost;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletAppDownloadListener;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileHeader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlotFiles;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeView;
import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeWebBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.core.instance.AdInstanceExports;

/**
 * The own network's ads as mediation serves them (config spaces 1011-1015 route to TapADN):
 * DirichletAdNative loads them through the own-network loaders, TapAdNativeImpl and its
 * presenters; the core's stand-in draws them, and their views' clicks and closes reach the
 * listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnNetworkAdsTest {
    /**
     * JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private GameHost host;

    private DirichletAdNative startAds() {
        // Tests that don't name a media id start under 1001.
        return startAds("1001");
    }

    /** Starts the game as built for this media id (the manifest's DIRICHLET_MEDIA_ID) and its ads. */
    private DirichletAdNative startAds(String mediaId) {
        // The meta-data is set after launch but before initAdSdk, so the SDK starts under this
        // media id; the bundle tests use 1062 and 1063 to get their own deliveries.
        host = GameHost.launch();
        shadowOf(host.game().getPackageManager()).getInternalMutablePackageInfo(host.game().getPackageName())
                .applicationInfo.metaData.putString("DIRICHLET_MEDIA_ID", mediaId);
        AppActivity.initAdSdk();
        // Runs pending main-looper work so startup finishes before any ad is requested.
        host.settle();
        return DirichletAdManager.get().createAdNative(host.game());
    }

    /**
     * Requests carry only the space id; the space decides the ad's format and behaviour in these
     * tests.
     */
    private static DirichletAdRequest space(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).build();
    }

    private ViewGroup content() {
        return host.game().findViewById(android.R.id.content);
    }

    private void clickAndClose(String close) {
        // Each click must report true or the test stops there; the close text differs by ad, so it
        // is passed in.
        assertTrue(host.click("了解详情"));
        assertTrue(host.click(close));
    }

    @Test
    public void splashAndBannerShowInTheGameAndReportClickAndClose() {
        DirichletAdNative adNative = startAds();
        showSplash(adNative, 1011);
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("SplashAd 1011"));
        // The splash closes through "跳过" rather than "关闭".
        clickAndClose("跳过");

        adNative.loadBannerAd(space(1013), new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                events.add("load");
                ad.setBannerInteractionListener(new Recorder());
                // The banner view goes into the game's content at full width and 200 pixels high
                // only after it loads.
                content().addView(ad.getBannerView(), new FrameLayout.LayoutParams(-1, 200));
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("Banner 1013"));
        clickAndClose("关闭");
        // Splash and banner each report load, show, click and close once, in that order.
        assertEquals(Arrays.asList("load", "show", "click", "close", "load", "show", "click", "close"), events);
        assertTrue(!host.topTexts().contains("Banner 1013"));
    }

    @Test
    public void interstitialShowsItsScreenAndClosesIt() {
        loadInterstitial(startAds());
        // The interstitial runs in its own BaseAdActivity above the game; closing it brings
        // AppActivity back on top.
        assertTrue(host.top() instanceof BaseAdActivity);
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("InterstitialAd 1012"));
        assertTrue(host.topShowsAdImage());
        clickAndClose("关闭");
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
    }

    @Test
    public void feedsRenderAndTakeTheirClicks() {
        DirichletAdNative adNative = startAds();
        adNative.loadExpressFeedAd(space(1014), new DirichletAdNative.NativeExpressAdListener() {
            @Override
            public void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads) {
                // The express feed logs how many ads came back; rendering hands the view to
                // Recorder.onRenderSuccess, which adds it to the game.
                events.add("load " + ads.size());
                ads.get(0).setExpressRenderListener(new Recorder());
                ads.get(0).render(host.game(), new FeedOption());
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("ExpressFeedAd 1014"));
        clickAndClose("关闭");

        showNativeFeed(adNative, 1015);
        assertTrue(host.click("详情"));
        // The native item logs no close; its click is logged with the clicked button's text.
        assertEquals(Arrays.asList("load 1", "show", "click", "close",
                "load NativeFeedAd 1015", "show", "click 详情"), events);
    }

    @Test
    public void aCoreTrapDuringTheInterstitialShowsTheFallbackWhichSettlesClosed() {
        // Makes the next call of that core export trap, so the interstitial's normal render fails.
        AdInstanceExports.trapNext("ad_render_interstitial_with_safe_area");
        loadInterstitial(startAds());
        Activity screen = host.top();
        assertTrue(screen instanceof BaseAdActivity);
        // The fallback screen offers only "×", not the usual close text.
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("×"));
        assertTrue(!host.topTexts().contains("关闭"));
        // Advances the main looper by 3 seconds before the fallback is closed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(host.click("×"));
        assertTrue(screen.isFinishing() || screen.isDestroyed());
        assertTrue(host.top() instanceof AppActivity);
        // A trapped render reports neither show nor click, only load and close.
        assertEquals(Arrays.asList("load", "close"), events);
    }

    @Test
    public void aLandingPageOpensInTheInAppBrowserOverTheAd() {
        // Space 1031 opens its landing page in a dialog over the ad; the first close removes only
        // the dialog, leaving BaseAdActivity on top, and the second closes the ad.
        loadInterstitial(startAds(), 1031);
        assertTrue(host.click("了解详情"));
        assertNotNull(host.describeTop(), host.topDialog());
        assertTrue(host.webView().getUrl(), host.webView().getUrl().endsWith("/ad/landing.html"));
        assertTrue(host.click("关闭"));
        assertNull(host.topDialog());
        assertTrue(host.top() instanceof BaseAdActivity);
        assertTrue(host.click("关闭"));
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
    }

    @Test
    public void aDeepLinkOpensTheInstalledAppElseTheLandingPage() throws Exception {
        DirichletAdNative adNative = startAds();
        loadInterstitial(adNative, 1032);
        assertTrue(host.click("了解详情"));
        // Without the app installed, the deep link falls back to the landing page; the two closes
        // dismiss the page and then the ad.
        assertTrue(host.describeTop(), host.webView().getUrl().endsWith("/ad/landing.html"));
        assertTrue(host.click("关闭"));
        assertTrue(host.click("关闭"));

        installAdApp();
        loadInterstitial(adNative, 1032);
        assertTrue(host.click("了解详情"));
        // With the app installed, the same space launches it by package and deep-link URI.
        Intent opened = lastOutsideIntent();
        assertEquals("com.example.adapp", opened.getPackage());
        assertEquals("adapp://open", opened.getDataString());
    }

    @Test
    public void downloadAdsDownloadTheirApkAndInstallIt() {
        DirichletAdNative adNative = startAds();
        showNativeFeed(adNative, 1033);
        assertTrue(host.click("详情"));
        // Recorder.record keeps one entry per download state, so "progress" appears once however
        // many updates arrive.
        assertEquals(Arrays.asList("load NativeFeedAd 1033", "show", "click 详情", "download start", "progress",
                "download complete"), events);
        // One installer intent for the downloaded APK; the interstitial at 1034 adds a second.
        assertEquals(1, installs().size());

        loadInterstitial(adNative, 1034);
        assertTrue(host.click("了解详情"));
        assertEquals(2, installs().size());
    }

    @Test
    public void anApkWhoseMd5DoesNotMatchFailsAndIsNotInstalled() {
        showNativeFeed(startAds(), 1035);
        assertTrue(host.click("详情"));
        assertTrue(events.toString(), events.contains("download error"));
        assertTrue(!events.contains("download complete"));
        // The failed download is also announced with a toast.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, installs().size());
    }

    @Test
    public void theLandingPagesDownloadLinkDownloadsAndInstallsTheApp() throws Exception {
        loadInterstitial(startAds(), 1031);
        assertTrue(host.click("了解详情"));
        // The landing page's own download link installs the app while the page's dialog stays
        // open.
        host.clickPageDownload("下载");
        assertEquals(1, installs().size());
        assertNotNull(host.topDialog());
    }

    @Test
    public void shakingTheDeviceOpensTheShakeSplashAWeakShakeNot() {
        showSplash(startAds(), 1036);
        // A reading of 12 along x opens nothing; 30 counts as a shake, reported as a click, and
        // opens the landing page.
        shake(12f);
        assertEquals(Arrays.asList("load", "show"), events);
        assertNull(host.topDialog());
        shake(30f);
        assertEquals(Arrays.asList("load", "show", "click"), events);
        assertTrue(host.describeTop(), host.webView().getUrl().endsWith("/ad/landing.html"));
    }

    @Test
    public void aShortcutAdPinsItsShortcut() throws Exception {
        DirichletAdNative adNative = startAds();
        installAdApp();
        loadInterstitial(adNative, 1037);
        assertTrue(host.click("了解详情"));
        ShortcutManager shortcuts = host.game().getSystemService(ShortcutManager.class);
        // The ad pins a shortcut with id "adapp" for the installed app and confirms it with a
        // toast.
        assertEquals("adapp", shortcuts.getPinnedShortcuts().get(0).getId());
        assertEquals("已添加到桌面", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOutOfTheGameOpenTheStoreTheBrowserOrTheInstalledApp() throws Exception {
        DirichletAdNative adNative = startAds();
        loadInterstitial(adNative, 1038);
        assertTrue(host.click("了解详情"));
        // Space 1038 opens a store link, 1039 opens the landing page outside the game, and 1034
        // with the app installed launches it instead of downloading, so nothing is installed.
        assertEquals("market://details?id=com.example.adapp", lastOutsideIntent().getDataString());
        assertTrue(host.click("关闭"));
        loadInterstitial(adNative, 1039);
        assertTrue(host.click("了解详情"));
        assertEquals(host.server().baseUrl() + "/ad/landing.html", lastOutsideIntent().getDataString());
        assertTrue(host.click("关闭"));

        installAdApp();
        loadInterstitial(adNative, 1034);
        assertTrue(host.click("了解详情"));
        assertEquals("com.example.adapp", lastOutsideIntent().getComponent().getPackageName());
        assertEquals(0, installs().size());
    }

    /** Shows the space's splash in a container over the game. */
    private void showSplash(DirichletAdNative adNative, long spaceId) {
        adNative.loadSplashAd(space(spaceId), new DirichletAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(DirichletSplashAd ad) {
                events.add("load");
                ad.setSplashInteractionListener(new Recorder());
                // The splash gets a full-size container placed in the game before show is called
                // with it.
                FrameLayout container = new FrameLayout(host.game());
                content().addView(container, new FrameLayout.LayoutParams(-1, -1));
                ad.show(container);
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
    }

    private void showNativeFeed(DirichletAdNative adNative, long spaceId) {
        showNativeFeed(adNative, spaceId, false);
    }

    /**
     * Shows the space's native feed item in the game with a "详情" click view, the app showing its
     * own download window or not; its download states are recorded.
     */
    private DirichletNativeFeedAd showNativeFeed(DirichletAdNative adNative, long spaceId, boolean ownWindow) {
        // A one-element array carries the ad out of the callback; it stays null when the load
        // fails, and callers then fail on it.
        DirichletNativeFeedAd[] shown = new DirichletNativeFeedAd[1];
        // Created before loading so the same button is shown and registered as the only click
        // view; Recorder casts the clicked view to Button.
        Button details = new Button(host.game());
        details.setText("详情");
        adNative.loadNativeFeedAd(space(spaceId), new DirichletAdNative.NativeFeedAdListener() {
            @Override
            public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) {
                DirichletNativeFeedAd ad = ads.get(0);
                events.add("load " + ad.getTitle());
                DirichletAdNativeContainer container = new DirichletAdNativeContainer(host.game());
                container.addView(ad.getAdView(), new FrameLayout.LayoutParams(-1, 300));
                container.addView(details);
                content().addView(container, new FrameLayout.LayoutParams(-1, -1));
                ad.setDownloadListener(new Recorder());
                // With true the SDK asks the app through onDownloadWindowConfirm; with false it
                // shows its own download window.
                ad.setIsSelfDoubleWindow(ownWindow);
                ad.setVideoAdListener(new Recorder());
                shown[0] = ad;
                // Registration comes after the views are placed and every listener is set, so the
                // first show and click reach Recorder.
                ad.registerViewForInteraction(host.game(), container, Collections.singletonList(details),
                        Collections.emptyList(), new Recorder());
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        return shown[0];
    }

    private void loadInterstitial(DirichletAdNative adNative) {
        loadInterstitial(adNative, 1012);
    }

    /** The ad's app (com.example.adapp, deep link adapp://open) is installed on the device. */
    private void installAdApp() throws Exception {
        ShadowPackageManager packages = shadowOf(host.game().getPackageManager());
        ComponentName main = new ComponentName("com.example.adapp", "com.example.adapp.MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
        link.addCategory(Intent.CATEGORY_DEFAULT);
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.addDataScheme("adapp");
        packages.addIntentFilterForActivity(main, link);
    }

    private Intent lastOutsideIntent() {
        // With no outside intents, get(-1) throws IndexOutOfBoundsException and fails the test.
        return host.outsideIntents().get(host.outsideIntents().size() - 1);
    }

    /** The installs asked so far: the system installer opened on an APK of the SDK's file provider. */
    private List<Intent> installs() {
        List<Intent> installs = new ArrayList<>();
        for (Intent intent : host.outsideIntents()) {
            // Only intents with the APK MIME type and a content URI count; store, browser and
            // deep-link intents are skipped.
            if ("application/vnd.android.package-archive".equals(intent.getType())
                    && "content".equals(intent.getData().getScheme())) {
                installs.add(intent);
            }
        }
        return installs;
    }

    /** Shakes the device once: an accelerometer reading of this strength along x (gravity along z). */
    private void shake(float strength) {
        SensorManager sensors = host.game().getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity lies along z, so the x value alone sets the strength of the shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{strength, 0f, SensorManager.GRAVITY_EARTH}).setTimestamp(System.nanoTime()).build());
        host.settle();
    }

    private void loadInterstitial(DirichletAdNative adNative, long spaceId) {
        DirichletInterstitialAd[] loaded = new DirichletInterstitialAd[1];
        adNative.loadInterstitialAd(space(spaceId), new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                events.add("load");
                loaded[0] = ad;
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        // When the load never called back, the message shows the recorded events, including any
        // error code.
        assertNotNull(events.toString(), loaded[0]);
        loaded[0].setInteractionListener(new Recorder());
        loaded[0].show(host.game());
        host.settle();
    }

    /**
     * Records the show, click and close every format reports, and a native feed's download states
     * (progress once); puts a rendered express item into the game.
     */
    private final class Recorder implements DirichletSplashAd.AdInteractionListener,
            DirichletInterstitialAd.InterstitialAdInteractionListener, DirichletBannerAd.BannerInteractionListener,
            DirichletExpressFeedAd.ExpressRenderListener, DirichletNativeFeedAd.AdInteractionListener,
            DirichletAppDownloadListener, DirichletNativeFeedAd.VideoAdListener {
        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onAdClose() {
            events.add("close");
        }

        @Override
        public void onRenderSuccess(View view) {
            content().addView(view, new FrameLayout.LayoutParams(-1, 300));
        }

        @Override
        public void onRenderFail(View view, DirichletExpressFeedAd ad, int code, String message) {
            events.add("render fail " + code);
        }

        /**
         * The View-taking variants forward to the plain show, click and close, so every format
         * logs the same three words.
         */
        @Override
        public void onAdShow(View view) {
            onAdShow();
        }

        @Override
        public void onAdClicked(View view) {
            onAdClick();
        }

        @Override
        public void onAdClosed(View view) {
            onAdClose();
        }

        @Override
        public void onAdShow(DirichletNativeFeedAd ad) {
            onAdShow();
        }

        @Override
        public void onAdClick(View view, DirichletNativeFeedAd ad) {
            // Native clicks log the view's text, so every registered click view must be a Button.
            events.add("click " + ((Button) view).getText());
        }

        @Override
        public void onDownloadWindowConfirm(DirichletNativeFeedAd ad) {
            events.add("download window");
        }

        @Override
        public void onDownloadStart() {
            record("download start");
        }

        @Override
        public void onUpdateDownloadProgress(int percent) {
            record("progress");
        }

        @Override
        public void onDownloadPause() {
            record("download pause");
        }

        @Override
        public void onDownloadComplete() {
            record("download complete");
        }

        @Override
        public void onDownloadError() {
            record("download error");
        }

        @Override
        public void onInstalled() {
            record("installed");
        }

        @Override
        public void onVideoPrepared(DirichletNativeFeedAd ad) {
            events.add("video prepared");
        }

        @Override
        public void onVideoStart(DirichletNativeFeedAd ad) {
            events.add("video start");
        }

        @Override
        public void onVideoPause(DirichletNativeFeedAd ad) {
            events.add("video pause");
        }

        @Override
        public void onVideoError(DirichletNativeFeedAd ad, int code, String message) {
            events.add("video error " + code);
        }

        /**
         * Adds an event only the first time, so repeated progress callbacks do not lengthen the
         * list the tests compare.
         */
        private void record(String event) {
            if (!events.contains(event)) {
                events.add(event);
            }
        }
    }

    @Test
    public void splashAndInterstitialComeFromTheAdServerAndItsErrorAnswerIsTheLoadError() {
        DirichletAdNative adNative = startAds();
        showSplash(adNative, 1011);
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("SplashAd 1011"));
        loadInterstitial(adNative);
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("InterstitialAd 1012"));
        assertTrue(host.click("关闭"));
        adNative.loadInterstitialAd(space(1061), new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                events.add("load");
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        // Space 1061's error answer reaches onError with code 200002 and produces no load entry.
        assertEquals(Arrays.asList("load", "show", "load", "show", "close", "error 200002"), events);
        List<String> asked = new ArrayList<>();
        // The server logs each ad request it received; there is one per load, in load order, with
        // its ad type and space id.
        host.server().adRequests.forEach(request -> asked.add(request.optString("ad_type") + " " + request.optLong("space_id")));
        assertEquals(Arrays.asList("SplashAd 1011", "InterstitialAd 1012", "InterstitialAd 1061"), asked);
    }

    /** The app is closed and started again in a new process, and the game starts its ads. */
    private void restartInANewProcess() {
        // Destroys the runtime before the new process and activity restart, then starts the ads as
        // the game does at launch, so the next install runs on a new runtime.
        DirichletRuntime.getInstance().destroy();
        GameHost.newProcess();
        host.restart();
        AppActivity.initAdSdk();
        host.settle();
    }

    @Test
    public void aDeliveredCoreBundle2IsStagedThenPromotedAtTheNextStartAndAdsShowOnIt() {
        startAds("1062");
        BundleSlotFiles core = new BundleSlotFiles(host.game(), "core");
        // After the first start, delivered version 2 waits in the candidate slot while version 1
        // stays installed.
        assertEquals(2L, BundleFileHeader.readBundleVersionCode(core.candidate()));
        assertEquals(1L, DirichletRuntime.getInstance().getInstalledBundleVersionCode("core"));

        restartInANewProcess();
        // The restart promotes the candidate, and an interstitial then shows on version 2.
        assertEquals(2L, DirichletRuntime.getInstance().getInstalledBundleVersionCode("core"));
        loadInterstitial(DirichletAdManager.get().createAdNative(host.game()));
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("InterstitialAd 1012"));
    }

    @Test
    public void aCoreBundleWhoseSha256DoesNotMatchItsManifestIsRejectedAndVersion1Stays() {
        startAds("1063");
        // The rejected version is marked failed and its candidate file is gone, so the restart
        // keeps version 1.
        assertTrue(BundleRegistry.get(host.game()).isFailed("core", 2L));
        assertFalse(new BundleSlotFiles(host.game(), "core").candidate().exists());

        restartInANewProcess();
        assertEquals(1L, DirichletRuntime.getInstance().getInstalledBundleVersionCode("core"));
    }

    @Test
    public void videoInterstitialPlaysToItsEndTogglesMuteAndCloses() {
        loadInterstitial(startAds(), 1041);
        ShadowMediaPlayer player = host.mediaPlayer();
        assertNotNull(events + "\n" + host.describeTop(), player);
        // The player has already completed during settle, and only load and show are logged so
        // far.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(Arrays.asList("load", "show"), events);
        assertTrue(host.click("静音"));
        // Muting sets the left volume to 0 and swaps the label to "取消静音", which restores it to 1.
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertTrue(host.click("取消静音"));
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertTrue(host.click("关闭"));
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Arrays.asList("load", "show", "close"), events);
    }

    @Test
    public void htmlCreativeShowsItsPageWhoseClickAndCloseReachTheAd() throws Exception {
        loadInterstitial(startAds(), 1042);
        WebView page = host.webView();
        assertNotNull(events + "\n" + host.describeTop(), page);
        assertTrue(page.getParent() instanceof DirichletCreativeView);
        assertTrue(host.loadPage().contains("HTML creative"));
        assertEquals(Collections.singletonList("load"), events);
        String bootstrap = shadowOf(page).getLastEvaluatedJavascript();
        // The bootstrap script ends in "})(", the context JSON and ");"; the object between the
        // last two markers holds the values pagePost copies into every message.
        JSONObject context = new JSONObject(bootstrap.substring(bootstrap.lastIndexOf("})(") + 3, bootstrap.lastIndexOf(");")));
        // Before ready only the load is logged; the ready message makes the page visible, and show
        // is logged after it.
        pagePost(context, "creative.ready", null);
        assertEquals(View.VISIBLE, page.getVisibility());
        pagePost(context, "creative.action_request", "click");
        pagePost(context, "creative.action_request", "close");
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
    }

    /** Posts a message to the HTML creative's bridge as the page's script (the bridge's bootstrap) does. */
    private void pagePost(JSONObject context, String type, String action) throws Exception {
        // event_id follows the events size, so the three posts here get evt-1, evt-2 and evt-3 as
        // show and click are logged between them.
        JSONObject message = new JSONObject().put("type", type).put("action", action).put("event_id", "evt-" + events.size());
        // Copies the five session fields from the bootstrap context into each message.
        for (String key : new String[]{"bridge_version", "nonce", "session_id", "creative_key", "package_hash"}) {
            message.put(key, context.get(key));
        }
        host.callPage(DirichletCreativeWebBridge.JS_INTERFACE_NAME, "postMessage", message.toString());
    }

    @Test
    public void theAppsOwnDownloadWindowIsAskedForAndItsConfirmDownloads() {
        DirichletNativeFeedAd ad = showNativeFeed(startAds(), 1043, true);
        assertTrue(host.click("详情"));
        // With the app's own window, the click stops at onDownloadWindowConfirm; confirmDownload
        // then downloads and installs.
        assertEquals(Arrays.asList("load NativeFeedAd 1043", "show", "click 详情", "download window"), events);
        ad.confirmDownload();
        host.settle();
        assertTrue(events.toString(), events.contains("download complete"));
        assertEquals(1, installs().size());
    }

    @Test
    public void theAppsOwnDownloadWindowCancelledDownloadsNothing() {
        DirichletNativeFeedAd ad = showNativeFeed(startAds(), 1043, true);
        assertTrue(host.click("详情"));
        // cancelDownload adds no events and starts no install.
        ad.cancelDownload();
        host.settle();
        assertEquals(Arrays.asList("load NativeFeedAd 1043", "show", "click 详情", "download window"), events);
        assertEquals(0, installs().size());
    }

    @Test
    public void theSdksDownloadWindowShowsOverTheAdAndItsDownloadDownloads() {
        showNativeFeed(startAds(), 1043, false);
        assertTrue(host.click("详情"));
        // With the SDK's window, the click opens a window with the app name and its two buttons;
        // its download button downloads and installs, and the window then closes.
        assertTrue(host.describeTop(), host.topTexts().containsAll(Arrays.asList("Ad App", "下载", "取消")));
        assertEquals(Arrays.asList("load NativeFeedAd 1043", "show", "click 详情"), events);
        assertTrue(host.click("下载"));
        assertTrue(events.toString(), events.contains("download complete"));
        assertEquals(1, installs().size());
        assertFalse(host.topTexts().contains("下载"));
    }

    @Test
    public void theSdksDownloadWindowCancelledClosesAndTheAdStays() {
        showNativeFeed(startAds(), 1043, false);
        assertTrue(host.click("详情"));
        // Cancelling closes the window and leaves the feed item on screen.
        assertTrue(host.click("取消"));
        assertFalse(host.describeTop(), host.topTexts().contains("下载"));
        assertTrue(host.topTexts().contains("NativeFeedAd 1043"));
        assertEquals(Arrays.asList("load NativeFeedAd 1043", "show", "click 详情"), events);
        assertEquals(0, installs().size());
    }

    @Test
    public void aDownloadFeedItemGivesTheAppItsImageIconTypeSizeAndAppInfo() {
        DirichletNativeFeedAd ad = showNativeFeed(startAds(), 1033, false);
        String image = host.server().baseUrl() + "/ad/image.png";
        ImageInfo shown = ad.getImageInfoList().get(0);
        // The image and icon both use the test server's image at 64 by 64, and the item reports
        // image mode 1, interaction type 1 and an APK of 550 bytes.
        assertEquals(Arrays.asList("NativeFeedAd 1033", image, 64, 64, image, 1, 1, 550L),
                Arrays.asList(ad.getTitle(), shown.imageUrl, shown.width, shown.height, ad.getIconUrl(),
                        ad.getImageMode(), ad.getInteractionType(), ad.getApkSizeBytes()));
        ComplianceInfo app = ad.getComplianceInfo();
        // The compliance info carries the app's name, version, developer and three links as
        // served.
        assertEquals(Arrays.asList("Ad App", "1.2.0", "Ad App Studio", "https://adapp.example.com/privacy",
                        "https://adapp.example.com/permissions", "https://adapp.example.com/functions"),
                Arrays.asList(app.getAppName(), app.getAppVersion(), app.getDeveloperName(), app.getPrivacyUrl(),
                        app.getPermissionUrl(), app.getFunctionDescUrl()));
    }

    @Test
    public void aVideoFeedItemPlaysInItsMediaViewAndTheAppHearsItPreparedAndStart() {
        DirichletNativeFeedAd ad = showNativeFeed(startAds(), 1044, false);
        // A video item reports image mode 2, plays in a media player with a mute control, and logs
        // video prepared then video start after show.
        assertEquals(2, ad.getImageMode());
        assertNotNull(events + "\n" + host.describeTop(), host.mediaPlayer());
        assertTrue(host.topTexts().contains("静音"));
        assertEquals(Arrays.asList("load NativeFeedAd 1044", "show", "video prepared", "video start"), events);
    }

    @Test
    public void aFeedVideoThatCannotPlayReportsItsError() {
        showNativeFeed(startAds(), 1045, false);
        assertEquals(events.toString(), "load NativeFeedAd 1045", events.get(0));
        // The failure is the last event, and no video start is logged.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("video error"));
        assertFalse(events.contains("video start"));
    }
}
