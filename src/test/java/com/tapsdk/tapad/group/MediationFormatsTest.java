/*
 * Exercises every ad format through the mediation API, using a DirichletAdNative created on the
 * game activity after AppActivity.initAdSdk(). Recorder and the anonymous listeners append each
 * callback to the shared events list, and each test compares that list with the exact expected
 * order. Ads are shown on the game activity, on another screen, or in containers added to the
 * content view, then driven by host.click, tapPanel or a simulated shake. Timed behaviour, such as
 * the reward guard's countdown, advances the main looper clock through letPass. Each space id
 * selects a route in the mediation config, and the expected texts, screens and error codes depend
 * on those routes.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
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
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost.ExitGuardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import csjsdk.AdSdkConfig;
import n1.AdScreenActivity;
import standin.core.instance.AdInstanceExports;

/**
 * Every ad format through the mediation SDK's public API on the game's activity, with the ad
 * core's stand-in and its config (stubs/host/standin/core/mediation.json) and the outside SDKs'
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationFormatsTest {
    /**
     * Shared by every listener in a test, so interleaved callbacks from several ads land here in
     * the order they fire; JUnit creates a new instance per test, so the list starts empty.
     */
    private final List<String> events = new ArrayList<>();
    private GameHost host;
    /**
     * Created only after initAdSdk has settled, so every format below uses the started networks.
     */
    private DirichletAdNative ads;

    @Before
    public void startAds() {
        host = GameHost.launch();
        AppActivity.initAdSdk();
        host.settle();
        ads = DirichletAdManager.get().createAdNative(host.game());
    }

    /**
     * A request with only a space id; the reward tests build their own requests to add a reward
     * name and amount.
     */
    private static DirichletAdRequest space(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).build();
    }

    /**
     * Each call attaches a new container to the content view, so the ads shown in it are laid out
     * on screen.
     */
    private FrameLayout container() {
        FrameLayout container = new FrameLayout(host.game());
        ((ViewGroup) host.game().findViewById(android.R.id.content)).addView(container);
        return container;
    }

    /** Taps the ad panel that shows this text (the panel, not the text, takes the tap). */
    private void tapPanel(String text) {
        // Searches the top activity's window, not the game's, because some formats show on their
        // own screen.
        View label = find(host.top().getWindow().getDecorView(), text);
        assertNotNull(text + " " + events, label);
        ((View) label.getParent()).performClick();
        host.settle();
    }

    private static View find(View view, String text) {
        // contentEquals compares the text as a CharSequence, so styled text matches as long as its
        // characters are equal.
        return find(view, TextView.class, label -> text.contentEquals(label.getText()));
    }

    /** The first view of this type in the tree that passes the test, or null. */
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        // Pre-order depth-first: a view is tested before its children, and the first match in
        // child order wins.
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        // For a view that is not a ViewGroup, the loop condition is false at once, which ends the
        // recursion there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Records every load and interaction callback as "[prefix]name" and keeps what loaded. */
    private final class Recorder implements DirichletSplashAd.AdInteractionListener,
            DirichletInterstitialAd.InterstitialAdInteractionListener, DirichletBannerAd.BannerInteractionListener,
            DirichletRewardVideoAd.RewardAdInteractionListener, DirichletAdNative.SplashAutoAdListener,
            DirichletAdNative.InterstitialAutoAdListener, DirichletAdNative.BannerAutoAdListener,
            DirichletAdNative.RewardVideoAutoAdListener, DirichletAdNative.SplashAdListener,
            DirichletAdNative.InterstitialAdListener, DirichletAdNative.BannerAdListener,
            DirichletAdNative.RewardVideoAdListener, DirichletAdNative.NativeExpressAdListener,
            DirichletAdNative.NativeFeedAdListener {
        /**
         * Put in front of every event name, for example "splash click", so several ads in one test
         * can be told apart.
         */
        private final String prefix;
        /**
         * Holds the ad from the latest load callback, or the first ad of a feed list, and stays
         * null until a load succeeds; tests cast it to the format they loaded.
         */
        private Object loaded;

        Recorder(String prefix) {
            this.prefix = prefix;
        }

        private void loaded(Object ad, String event) {
            loaded = ad;
            events.add(prefix + event);
        }

        @Override
        public void onSplashAdLoad(DirichletSplashAd ad) {
            loaded(ad, "load");
        }

        @Override
        public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
            loaded(ad, "load");
        }

        @Override
        public void onBannerAdLoad(DirichletBannerAd ad) {
            loaded(ad, "load");
        }

        @Override
        public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
            loaded(ad, "load");
        }

        @Override
        public void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads) {
            // Keeps the first ad and records the list's size, so a space that returns two ads logs
            // "load 2".
            loaded(ads.get(0), "load " + ads.size());
        }

        @Override
        public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) {
            loaded(ads.get(0), "load " + ads.size());
        }

        @Override
        public void onAdShow() {
            events.add(prefix + "show");
        }

        @Override
        public void onAdClick() {
            events.add(prefix + "click");
        }

        @Override
        public void onAdClose() {
            events.add(prefix + "close");
        }

        @Override
        public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
            // Records the verified flag, amount and name, for example "reward true 5 金币"; code and
            // msg are not recorded.
            events.add(prefix + "reward " + verified + " " + amount + " " + name);
        }

        @Override
        public void onError(int code, String message) {
            // An error is recorded only as its code, with the prefix, for example "200002" or
            // "auto 200003".
            events.add(prefix + code);
        }
    }

    @Test
    public void splashShowsInTheContainerAndClosesOnSkip() {
        FrameLayout container = showSplash(1003, new Recorder(""));
        // The panel with this label takes the click, and 跳过 then ends the splash.
        tapPanel("广告 · 960003");
        assertTrue(host.click("跳过"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
        // On close, the splash removes its view from the container it was shown in.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialShowsOnTheProviderScreen() {
        showInterstitial(1002, new Recorder(""));
        // Space 1002 shows on AdScreenActivity, while the self-rendered space 1022 below shows on
        // BaseAdActivity.
        assertTrue(host.top() instanceof AdScreenActivity);
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
        assertTrue(host.top() instanceof AppActivity);
    }

    /** Loads the space's banner into a container on the game, taps its panel and closes it with "×". */
    private DirichletBannerAd bannerShowsClicksAndCloses(long spaceId, String title) {
        Recorder banner = new Recorder("");
        ads.loadBannerAd(space(spaceId), banner);
        host.settle();
        // The interaction listener is set after the load and before the view is attached, so the
        // show that fires on attach is recorded.
        DirichletBannerAd ad = (DirichletBannerAd) banner.loaded;
        ad.setBannerInteractionListener(banner);
        container().addView(ad.getBannerView());
        host.settle();
        tapPanel(title);
        // The banner's "×" closes it and records close.
        assertTrue(host.click("×"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
        return ad;
    }

    @Test
    public void bannerViewShowsClicksAndCloses() {
        bannerShowsClicksAndCloses(1004, "广告 · 8040004");
    }

    @Test
    public void csjBannerShowsClicksAndCloses() {
        DirichletBannerAd ad = bannerShowsClicksAndCloses(1024, "广告 · 960024");
        // Reads the private field ad, then that object's field session, by reflection; both names
        // must match the banner's fields, and space 1024 must be backed by TapCSJBannerSession.
        Object session = ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "ad"), "session");
        assertEquals("TapCSJBannerSession", session.getClass().getSimpleName());
    }

    @Test
    public void expressFeedAdsRenderEachIntoAView() {
        Recorder feed = new Recorder("");
        ads.loadExpressFeedAd(space(1005), feed);
        host.settle();
        FrameLayout container = container();
        DirichletExpressFeedAd ad = (DirichletExpressFeedAd) feed.loaded;
        // The render listener is set before render() is called; only a successful render puts the
        // view into the container where it can be shown and tapped.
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
        // Renders on the game activity with null as the second argument; only the first of the
        // loaded ads is rendered.
        ad.render(host.game(), null);
        host.settle();
        tapPanel("广告 · 960005");
        assertTrue(host.click("×"));
        // Space 1005 loads two ads, which gives "load 2".
        assertEquals(Arrays.asList("load 2", "render", "show", "click", "close"), events);
    }

    @Test
    public void nativeFeedAdsReportShowAndClicksOfTheRegisteredViews() {
        Recorder feed = new Recorder("");
        ads.loadNativeFeedAd(space(1006), feed);
        host.settle();
        Activity activity = host.game();
        DirichletNativeFeedAd ad = (DirichletNativeFeedAd) feed.loaded;
        // The title view is the only clickable view registered, and the second view list is empty.
        DirichletAdNativeContainer container = new DirichletAdNativeContainer(activity);
        TextView title = new TextView(activity);
        title.setText(ad.getTitle());
        container.addView(title);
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
        host.settle();
        // Clicking the registered title reports a click with that view, whose text is recorded.
        assertTrue(host.click("广告 · 960006"));
        assertEquals(Arrays.asList("load 2", "show", "click 广告 · 960006"), events);
    }

    @Test
    public void rewardVideoShowsAndVerifiesTheRewardOnce() {
        Recorder reward = new Recorder("");
        // The reward name and amount given on the request come back unchanged in onRewardVerify.
        ads.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(1001).withRewardName("金币")
                .withRewardAmount(5).build(), reward);
        host.settle();
        DirichletRewardVideoAd ad = (DirichletRewardVideoAd) reward.loaded;
        ad.setRewardAdInteractionListener(reward);
        ad.showRewardVideoAd(host.game());
        host.settle();
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("看完视频"));
        assertTrue(host.click("关闭"));
        // The reward is verified once, after the click and before the close.
        assertEquals(Arrays.asList("load", "show", "click", "reward true 5 金币", "close"), events);
    }

    /** Loads a reward of 5 金币 for this space and shows it on the game's activity. */
    private void showReward(long spaceId) {
        Recorder reward = new Recorder("");
        ads.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(spaceId).withRewardName("金币")
                .withRewardAmount(5).build(), reward);
        host.settle();
        DirichletRewardVideoAd ad = (DirichletRewardVideoAd) reward.loaded;
        ad.setRewardAdInteractionListener(reward);
        ad.showRewardVideoAd(host.game());
        host.settle();
    }

    @Test
    public void aSelfRenderedRewardShowsOnTheSdkScreenAndVerifiesTheRequestedReward() {
        showReward(1021);
        assertTrue(host.top() instanceof BaseAdActivity);
        assertTrue(host.topTexts().contains("广告 · 960021"));
        assertTrue(host.topShowsAdImage());
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("看完视频"));
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("load", "show", "click", "reward true 5 金币", "close"), events);
    }

    @Test
    public void aSelfRenderedRewardThatCannotBePresentedCloses() {
        // Passes the name ad_load_normalized_reward_instance to trapNext before loading; the
        // reward then loads but never reports show.
        AdInstanceExports.trapNext("ad_load_normalized_reward_instance");
        showReward(1021);
        // The test waits ten seconds on the main clock before it checks that the game is back on
        // top with only load and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Arrays.asList("load", "close"), events);
    }

    @Test
    public void aSelfRenderedInterstitialShowsOnTheSdkScreen() {
        showInterstitial(1022, new Recorder(""));
        assertTrue(host.top() instanceof BaseAdActivity);
        assertTrue(host.topTexts().contains("广告 · 960022"));
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
    }

    @Test
    public void aSelfRenderedSplashShowsInTheContainer() {
        FrameLayout container = showSplash(1023, new Recorder(""));
        assertTrue(host.topTexts().contains("广告 · 960023"));
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("跳过"));
        assertEquals(Arrays.asList("load", "show", "click", "close"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aPreloadedRewardIsTheOneTheAutoAdShows() {
        // Preloads space 1001 with a reward of 3 钻石; the later auto ad for the same space shows
        // that reward.
        ads.preLoad(new DirichletAdRequest.Builder().withSpaceId(1001).withRewardName("钻石")
                .withRewardAmount(3).build(), 3);
        host.settle();
        ads.showRewardVideoAutoAd(space(1001), host.game(), new Recorder(""));
        host.settle();
        assertTrue(host.topTexts().contains("奖励：3 钻石"));
        assertTrue(host.click("看完视频"));
        assertTrue(host.click("关闭"));
        // No "load" event appears, because the auto ad path reports only show, reward and close to
        // its listener.
        assertEquals(Arrays.asList("show", "reward true 3 钻石", "close"), events);
    }

    @Test
    public void autoAdsShowThroughThePool() {
        // Each auto ad is finished before the next one starts, so the prefixed events come in
        // blocks of three per format.
        ads.showInterstitialAutoAd(space(1002), host.game(), new Recorder("interstitial "));
        host.settle();
        assertTrue(host.click("了解详情"));
        assertTrue(host.click("关闭"));
        ads.showSplashAutoAd(space(1003), container(), new Recorder("splash "));
        host.settle();
        tapPanel("广告 · 960003");
        assertTrue(host.click("跳过"));
        ads.showBannerAutoAd(space(1004), container(), new Recorder("banner "));
        host.settle();
        tapPanel("广告 · 8040004");
        assertTrue(host.click("×"));
        assertEquals(Arrays.asList("interstitial show", "interstitial click", "interstitial close",
                "splash show", "splash click", "splash close", "banner show", "banner click", "banner close"), events);
    }

    @Test
    public void globalSettingsReachTheStartedNetworks() {
        // The setting is stored as a JSON object keyed by its name, and reaches the config that
        // TTAdSdk holds in its static field config, which is read by reflection.
        DirichletSdk.putMediaGlobalSettings("personalized_ad", "{\"enabled\":false}");
        host.settle();
        AdSdkConfig config = ReflectionHelpers.getStaticField(TTAdSdk.class, "config");
        assertEquals("{\"personalized_ad\":{\"enabled\":false}}", config.getData());
    }

    @Test
    public void loadErrorsCarryTheSdkCodes() {
        // A request without a space id; a space id the config has no route for; a route whose
        // network refuses the placement; an auto ad without a route.
        ads.loadInterstitialAd(space(0), new Recorder(""));
        // In order, these produce 200001 for space 0, 200002 for space 9999 and for space 1007,
        // and 200003 for the auto ad on 9999.
        host.settle();
        ads.loadSplashAd(space(9999), new Recorder(""));
        host.settle();
        ads.loadRewardVideoAd(space(1007), new Recorder(""));
        host.settle();
        ads.showInterstitialAutoAd(space(9999), host.game(), new Recorder("auto "));
        host.settle();
        assertEquals(Arrays.asList("200001", "200002", "200002", "auto 200003"), events);
    }

    /** The exit guard's overlay (RewardCapsuleHost) on the screen on top, or null. */
    private ExitGuardView exitGuard() {
        // The predicate accepts any guard view, so this returns the first ExitGuardView in the top
        // window.
        return find(host.top().getWindow().getDecorView(), ExitGuardView.class, guard -> true);
    }

    /** Lets the main clock run on by these seconds, then lets the game settle. */
    private void letPass(int seconds) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due in that
        // time, which drives the countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    /** The seconds the capsule says are left before the reward ("N 秒后领奖"). */
    private int capsuleSeconds() {
        for (String text : host.topTexts()) {
            if (text.endsWith(" 秒后领奖")) {
                // Parses the digits before the first space; for example, "12 秒后领奖" gives 12.
                return Integer.parseInt(text.substring(0, text.indexOf(' ')));
            }
        }
        // Fails the test when no countdown text is on screen.
        throw new AssertionError("no capsule countdown in " + host.topTexts());
    }

    @Test
    public void aGuardedRewardWatchedToItsEndGrantsTheRewardOnce() {
        // Space 1051 shows on AdScreenActivity with a countdown capsule.
        showReward(1051);
        assertTrue(host.top() instanceof AdScreenActivity);
        int first = capsuleSeconds();
        letPass(5);
        // Five seconds later the countdown must be lower than its first value.
        assertTrue(capsuleSeconds() < first);
        letPass(15);
        // Twenty seconds in total are enough for the capsule to switch to 退出并领奖.
        assertTrue(host.topTexts().contains("退出并领奖"));
        assertTrue(host.click("看完视频"));
        assertTrue(host.click("关闭"));
        // There is no click event, because the ad's own action was never tapped.
        assertEquals(Arrays.asList("load", "show", "reward true 5 金币", "close"), events);
        assertTrue(host.top() instanceof AppActivity);
        // The guard overlay is gone once the game is back on top.
        assertNull(exitGuard());
    }

    @Test
    public void aGuardedRewardClosedBeforeItsSecondsClosesOnceWithoutReward() {
        showReward(1051);
        capsuleSeconds();
        // Closing before the countdown ends yields no reward, and the twenty seconds that follow
        // add no further event.
        assertTrue(host.click("关闭"));
        letPass(20);
        assertEquals(Arrays.asList("load", "show", "close"), events);
    }

    @Test
    public void aTapOnTheCompletedCapsuleGrantsTheRewardAndClosesTheProviderScreen() {
        showReward(1051);
        letPass(15);
        // A tap on the completed capsule grants the reward, and five more seconds close the
        // provider screen.
        tapPanel("退出并领奖");
        letPass(5);
        assertEquals(Arrays.asList("load", "show", "reward true 5 金币", "close"), events);
        assertTrue(host.top() instanceof AppActivity);
    }

    @Test
    public void aTopProgressGuardShowsItsAccelerateSurfaceUntilItCompletes() {
        showReward(1052);
        ExitGuardView guard = exitGuard();
        // capsule, topProgress and accelerate are private fields read by reflection, so their
        // names must match the guard view's fields.
        View capsule = ReflectionHelpers.getField(guard, "capsule");
        View topProgress = ReflectionHelpers.getField(guard, "topProgress");
        View accelerate = ReflectionHelpers.getField(guard, "accelerate");
        // Space 1052 hides the capsule and uses the top progress with its accelerate surface
        // instead.
        assertEquals(View.GONE, capsule.getVisibility());
        assertEquals(View.VISIBLE, topProgress.getVisibility());
        assertEquals(View.VISIBLE, accelerate.getVisibility());
        letPass(3);
        // Three seconds in, the surface's snapshot field holds phase READY and the text 奖励加速中.
        Object shown = ReflectionHelpers.getField(accelerate, "snapshot");
        assertEquals("READY", ReflectionHelpers.getField(shown, "acceleratePhase"));
        assertEquals("奖励加速中", ReflectionHelpers.getField(shown, "accelerateText"));
        letPass(10);
        // By thirteen seconds the accelerate surface is hidden, and a click on the guard's
        // interactiveView grants the reward and closes the ad.
        assertEquals(View.GONE, accelerate.getVisibility());
        guard.interactiveView().performClick();
        host.settle();
        assertEquals(Arrays.asList("load", "show", "reward true 5 金币", "close"), events);
    }

    @Test
    public void theUnguardedRewardShowsNoCapsule() {
        // Space 1001 shows on the same screen as 1051, but without a guard overlay.
        showReward(1001);
        assertTrue(host.top() instanceof AdScreenActivity);
        assertNull(exitGuard());
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("load", "show", "close"), events);
    }

    /** Shakes the device once: an accelerometer reading of this strength along x (gravity along z). */
    private void shake(float strength) {
        SensorManager sensors = host.game().getSystemService(SensorManager.class);
        // An accelerometer reading of (strength, 0, standard gravity), stamped with the current
        // nanoTime, is delivered to every listener registered on the game's SensorManager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER), new float[]{strength, 0f, SensorManager.GRAVITY_EARTH})
                .setTimestamp(System.nanoTime()).build());
        host.settle();
    }

    /** Loads the space's interstitial and shows it on the game's activity. */
    private void showInterstitial(long spaceId, Recorder interstitial) {
        ads.loadInterstitialAd(space(spaceId), interstitial);
        host.settle();
        ((DirichletInterstitialAd) interstitial.loaded).setInteractionListener(interstitial);
        ((DirichletInterstitialAd) interstitial.loaded).show(host.game());
        host.settle();
    }

    /** Loads the space's splash and shows it in a new container on the game's activity. */
    private FrameLayout showSplash(long spaceId, Recorder splash) {
        ads.loadSplashAd(space(spaceId), splash);
        host.settle();
        FrameLayout container = container();
        ((DirichletSplashAd) splash.loaded).setSplashInteractionListener(splash);
        ((DirichletSplashAd) splash.loaded).show(container);
        host.settle();
        return container;
    }

    @Test
    public void aShakeOpensASelfRenderedAdWithAShakePolicyAsATapOnItsActionDoes() {
        // A shake of 30 on spaces 1025, 1026 and 1027 records a click on the reward, the
        // interstitial and the splash, just as a tap on the action would. The reward is closed
        // without 看完视频, so no reward event appears.
        showReward(1025);
        shake(30f);
        assertTrue(host.click("关闭"));
        showInterstitial(1026, new Recorder("interstitial "));
        shake(30f);
        assertTrue(host.click("关闭"));
        showSplash(1027, new Recorder("splash "));
        shake(30f);
        assertTrue(host.click("跳过"));
        assertEquals(Arrays.asList("load", "show", "click", "close", "interstitial load", "interstitial show",
                "interstitial click", "interstitial close", "splash load", "splash show", "splash click",
                "splash close"), events);
    }

    @Test
    public void aWeakShakeOnASelfRenderedAdDoesNothing() {
        showInterstitial(1026, new Recorder(""));
        // A reading of 12 records no click, where 30 does.
        shake(12f);
        assertTrue(host.click("关闭"));
        assertEquals(Arrays.asList("load", "show", "close"), events);
    }
}
