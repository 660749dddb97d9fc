package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.cocos.game.AppActivity;
import com.cocos.lib.GameHost;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import csjsdk.AdSdkConfig;
import n1.AdScreenActivity;

/**
 * Every ad format through the mediation SDK's public API on the game's activity, with the ad
 * core's stand-in and its config (stubs/host/standin/core/mediation.json) and the outside SDKs'
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationFormatsTest {
    private final List<String> events = new ArrayList<>();
    private GameHost host;
    private DirichletAdNative ads;

    @Before
    public void startAds() {
        host = GameHost.launch();
        AppActivity.initAdSdk();
        host.settle();
        ads = DirichletAdManager.get().createAdNative(host.game());
    }

    private static DirichletAdRequest space(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).build();
    }

    private FrameLayout container() {
        FrameLayout container = new FrameLayout(host.game());
        ((ViewGroup) host.game().findViewById(android.R.id.content)).addView(container);
        return container;
    }

    /** Taps the ad panel that shows this text (the panel, not the text, takes the tap). */
    private void tapPanel(String text) {
        View label = find(host.top().getWindow().getDecorView(), text);
        assertNotNull(text + " " + events, label);
        ((View) label.getParent()).performClick();
        host.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void loadFails(long spaceId, String expected) {
        ads.loadInterstitialAd(space(spaceId), new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                events.add("load");
            }

            @Override
            public void onError(int code, String message) {
                events.add(String.valueOf(code));
            }
        });
        host.settle();
        assertEquals(expected, events.remove(events.size() - 1));
    }

    private DirichletAdNative.InterstitialAutoAdListener autoListener(String name) {
        return new DirichletAdNative.InterstitialAutoAdListener() {
            @Override
            public void onAdShow() {
                events.add(name + " show");
            }

            @Override
            public void onAdClick() {
                events.add(name + " click");
            }

            @Override
            public void onAdClose() {
                events.add(name + " close");
            }

            @Override
            public void onError(int code, String message) {
                events.add(name + " " + code);
            }
        };
    }

    @Test
    public void splashShowsInTheContainerAndClosesOnSkip() {
        FrameLayout container = container();
        ads.loadSplashAd(space(1003), new DirichletAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(DirichletSplashAd ad) {
                events.add("load");
                ad.setSplashInteractionListener(new DirichletSplashAd.AdInteractionListener() {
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
                });
                ad.show(container);
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        tapPanel("广告 · 960003");
        assertTrue(host.click("跳过"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialShowsOnTheProviderScreen() {
        ads.loadInterstitialAd(space(1002), new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                events.add("load");
                ad.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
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
                });
                ad.show(host.game());
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        assertTrue(host.top() instanceof AdScreenActivity);
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
        assertTrue(host.top() instanceof AppActivity);
    }

    @Test
    public void bannerViewShowsClicksAndCloses() {
        FrameLayout container = container();
        ads.loadBannerAd(space(1004), new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                events.add("load");
                ad.setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdClick() {
                        events.add("click");
                    }

                    @Override
                    public void onAdShow() {
                        events.add("show");
                    }

                    @Override
                    public void onAdClose() {
                        events.add("close");
                    }
                });
                container.addView(ad.getBannerView());
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        tapPanel("广告 · 8040004");
        assertTrue(host.click("×"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
    }

    @Test
    public void expressFeedAdsRenderEachIntoAView() {
        FrameLayout container = container();
        ads.loadExpressFeedAd(space(1005), new DirichletAdNative.NativeExpressAdListener() {
            @Override
            public void onExpressFeedAdLoad(List<DirichletExpressFeedAd> loaded) {
                events.add("load " + loaded.size());
                DirichletExpressFeedAd ad = loaded.get(0);
                ad.setExpressRenderListener(new DirichletExpressFeedAd.ExpressRenderListener() {
                    @Override
                    public void onRenderSuccess(View view) {
                        events.add("render");
                        container.addView(view);
                    }

                    @Override
                    public void onRenderFail(View view, DirichletExpressFeedAd failed, int code, String message) {
                        events.add("render fail " + code);
                    }

                    @Override
                    public void onAdShow(View view) {
                        events.add("show");
                    }

                    @Override
                    public void onAdClicked(View view) {
                        events.add("click");
                    }

                    @Override
                    public void onAdClosed(View view) {
                        events.add("close");
                    }
                });
                ad.render(host.game(), null);
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        tapPanel("广告 · 960005");
        assertTrue(host.click("×"));
        assertEquals(Arrays.asList("load 2", "render", "show", "click", "close"), events);
    }

    @Test
    public void nativeFeedAdsReportShowAndClicksOfTheRegisteredViews() {
        Activity activity = host.game();
        DirichletAdNativeContainer container = new DirichletAdNativeContainer(activity);
        TextView title = new TextView(activity);
        container.addView(title);
        ads.loadNativeFeedAd(space(1006), new DirichletAdNative.NativeFeedAdListener() {
            @Override
            public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> loaded) {
                events.add("load " + loaded.size());
                DirichletNativeFeedAd ad = loaded.get(0);
                title.setText(ad.getTitle());
                ad.registerViewForInteraction(activity, container, Collections.singletonList(title),
                        Collections.emptyList(), new DirichletNativeFeedAd.AdInteractionListener() {
                            @Override
                            public void onAdShow(DirichletNativeFeedAd shown) {
                                events.add("show");
                            }

                            @Override
                            public void onAdClick(View view, DirichletNativeFeedAd clicked) {
                                events.add("click " + ((TextView) view).getText());
                            }

                            @Override
                            public void onDownloadWindowConfirm(DirichletNativeFeedAd confirmed) {
                                events.add("download");
                            }
                        });
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        assertTrue(host.click("广告 · 960006"));
        assertEquals(Arrays.asList("load 2", "show", "click 广告 · 960006"), events);
    }

    @Test
    public void rewardVideoShowsAndVerifiesTheRewardOnce() {
        ads.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(1001).withRewardName("金币")
                .withRewardAmount(5).build(), new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                events.add("load");
                ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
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
                    public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
                        events.add("reward " + verified + " " + amount + " " + name);
                    }
                });
                ad.showRewardVideoAd(host.game());
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("看完视频"));
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("load", "show", "click", "reward true 5 金币", "close"), events);
    }

    @Test
    public void aPreloadedRewardIsTheOneTheAutoAdShows() {
        ads.preLoad(new DirichletAdRequest.Builder().withSpaceId(1001).withRewardName("钻石")
                .withRewardAmount(3).build(), 3);
        host.settle();
        ads.showRewardVideoAutoAd(space(1001), host.game(), new DirichletAdNative.RewardVideoAutoAdListener() {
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
            public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
                events.add("reward " + amount + " " + name);
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        host.settle();
        assertTrue(host.topTexts().contains("奖励：3 钻石"));
        assertTrue(host.click("看完视频"));
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("show", "reward 3 钻石", "close"), events);
    }

    @Test
    public void autoAdsShowThroughThePool() {
        ads.showInterstitialAutoAd(space(1002), host.game(), autoListener("interstitial"));
        host.settle();
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("关闭"));

        DirichletAdNative.InterstitialAutoAdListener splash = autoListener("splash");
        ads.showSplashAutoAd(space(1003), container(), new DirichletAdNative.SplashAutoAdListener() {
            @Override
            public void onAdShow() {
                splash.onAdShow();
            }

            @Override
            public void onAdClick() {
                splash.onAdClick();
            }

            @Override
            public void onAdClose() {
                splash.onAdClose();
            }

            @Override
            public void onError(int code, String message) {
                splash.onError(code, message);
            }
        });
        host.settle();
        tapPanel("广告 · 960003");
        assertTrue(host.click("跳过"));

        DirichletAdNative.InterstitialAutoAdListener banner = autoListener("banner");
        ads.showBannerAutoAd(space(1004), container(), new DirichletAdNative.BannerAutoAdListener() {
            @Override
            public void onAdShow() {
                banner.onAdShow();
            }

            @Override
            public void onAdClick() {
                banner.onAdClick();
            }

            @Override
            public void onAdClose() {
                banner.onAdClose();
            }

            @Override
            public void onError(int code, String message) {
                banner.onError(code, message);
            }
        });
        host.settle();
        tapPanel("广告 · 8040004");
        assertTrue(host.click("×"));
        assertEquals(Arrays.asList("interstitial show", "interstitial click", "interstitial close",
                "splash show", "splash click", "splash close", "banner show", "banner click", "banner close"), events);
    }

    @Test
    public void globalSettingsReachTheStartedNetworks() {
        DirichletSdk.putMediaGlobalSettings("personalized_ad", "{\"enabled\":false}");
        host.settle();
        AdSdkConfig config = ReflectionHelpers.getStaticField(TTAdSdk.class, "config");
        assertEquals("{\"personalized_ad\":{\"enabled\":false}}", config.getData());
    }

    @Test
    public void loadErrorsCarryTheSdkCodes() {
        // A request without a space id; a space id the config has no route for; a route whose
        // network refuses the placement.
        loadFails(0, "200001");
        loadFails(9999, "200002");
        ads.loadRewardVideoAd(space(1007), new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                events.add("load");
            }

            @Override
            public void onError(int code, String message) {
                events.add(String.valueOf(code));
            }
        });
        host.settle();
        assertEquals(Collections.singletonList("200002"), events);
        ads.showInterstitialAutoAd(space(9999), host.game(), autoListener("auto"));
        host.settle();
        assertEquals("auto 200003", events.get(events.size() - 1));
    }
}
