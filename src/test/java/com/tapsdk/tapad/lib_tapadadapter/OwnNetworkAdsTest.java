package com.tapsdk.tapad.lib_tapadadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeView;
import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeWebBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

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
    private final List<String> events = new ArrayList<>();
    private GameHost host;

    private DirichletAdNative startAds() {
        host = GameHost.launch();
        AppActivity.initAdSdk();
        host.settle();
        return DirichletAdManager.get().createAdNative(host.game());
    }

    private static DirichletAdRequest space(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).build();
    }

    private ViewGroup content() {
        return host.game().findViewById(android.R.id.content);
    }

    private void clickAndClose(String close) {
        assertTrue(host.click("了解详情"));
        assertTrue(host.click(close));
    }

    @Test
    public void splashAndBannerShowInTheGameAndReportClickAndClose() {
        DirichletAdNative adNative = startAds();
        adNative.loadSplashAd(space(1011), new DirichletAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(DirichletSplashAd ad) {
                events.add("load");
                ad.setSplashInteractionListener(new Recorder());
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
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("SplashAd 1011"));
        clickAndClose("跳过");

        adNative.loadBannerAd(space(1013), new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                events.add("load");
                ad.setBannerInteractionListener(new Recorder());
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
        assertEquals(Arrays.asList("load", "show", "click", "close", "load", "show", "click", "close"), events);
        assertTrue(!host.topTexts().contains("Banner 1013"));
    }

    @Test
    public void interstitialShowsItsScreenAndClosesIt() {
        loadInterstitial(startAds());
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

        Button details = new Button(host.game());
        details.setText("详情");
        adNative.loadNativeFeedAd(space(1015), new DirichletAdNative.NativeFeedAdListener() {
            @Override
            public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) {
                DirichletNativeFeedAd ad = ads.get(0);
                events.add("load " + ad.getTitle());
                DirichletAdNativeContainer container = new DirichletAdNativeContainer(host.game());
                container.addView(ad.getAdView(), new FrameLayout.LayoutParams(-1, 300));
                container.addView(details);
                content().addView(container, new FrameLayout.LayoutParams(-1, -1));
                ad.registerViewForInteraction(host.game(), container, Collections.singletonList(details),
                        Collections.emptyList(), new Recorder());
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        assertTrue(host.click("详情"));
        assertEquals(Arrays.asList("load 1", "show", "click", "close",
                "load NativeFeedAd 1015", "show", "click 详情"), events);
    }

    @Test
    public void aCoreTrapDuringTheInterstitialShowsTheFallbackWhichSettlesClosed() {
        AdInstanceExports.trapNext("ad_render_interstitial_with_safe_area");
        loadInterstitial(startAds());
        Activity screen = host.top();
        assertTrue(screen instanceof BaseAdActivity);
        assertTrue(events + "\n" + host.describeTop(), host.topTexts().contains("×"));
        assertTrue(!host.topTexts().contains("关闭"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(host.click("×"));
        assertTrue(screen.isFinishing() || screen.isDestroyed());
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Arrays.asList("load", "close"), events);
    }

    private void loadInterstitial(DirichletAdNative adNative) {
        loadInterstitial(adNative, 1012);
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
        assertNotNull(events.toString(), loaded[0]);
        loaded[0].setInteractionListener(new Recorder());
        loaded[0].show(host.game());
        host.settle();
    }

    /** Records the show, click and close every format reports; puts a rendered express item into the game. */
    private final class Recorder implements DirichletSplashAd.AdInteractionListener,
            DirichletInterstitialAd.InterstitialAdInteractionListener, DirichletBannerAd.BannerInteractionListener,
            DirichletExpressFeedAd.ExpressRenderListener, DirichletNativeFeedAd.AdInteractionListener {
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
            events.add("click " + ((Button) view).getText());
        }

        @Override
        public void onDownloadWindowConfirm(DirichletNativeFeedAd ad) {
        }
    }

    @Test
    public void videoInterstitialPlaysToItsEndTogglesMuteAndCloses() {
        loadInterstitial(startAds(), 1041);
        ShadowMediaPlayer player = host.mediaPlayer();
        assertNotNull(events + "\n" + host.describeTop(), player);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(Arrays.asList("load", "show"), events);
        assertTrue(host.click("静音"));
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
        JSONObject context = new JSONObject(bootstrap.substring(bootstrap.lastIndexOf("})(") + 3, bootstrap.lastIndexOf(");")));
        pagePost(context, "creative.ready", null);
        assertEquals(View.VISIBLE, page.getVisibility());
        pagePost(context, "creative.action_request", "click");
        pagePost(context, "creative.action_request", "close");
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
    }

    /** Posts a message to the HTML creative's bridge as the page's script (the bridge's bootstrap) does. */
    private void pagePost(JSONObject context, String type, String action) throws Exception {
        JSONObject message = new JSONObject().put("type", type).put("action", action).put("event_id", "evt-" + events.size());
        for (String key : new String[]{"bridge_version", "nonce", "session_id", "creative_key", "package_hash"}) {
            message.put(key, context.get(key));
        }
        host.callPage(DirichletCreativeWebBridge.JS_INTERFACE_NAME, "postMessage", message.toString());
    }
}
