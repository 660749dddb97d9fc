/*
 * Starts the game's ad SDK and plays reward ads through AppActivity, checking the single answer
 * the game gets for each play. The answer is onRewardCallFunc('1') when the ad was watched to the
 * end and '0' in every other case shown, including when no ad can be shown. answersSince() slices
 * the evaluated-script list from a count taken before the play.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import n1.AdScreenActivity;

/** The game's reward ads (gm channel) through AdSdk, mediation and the ad core's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {
    private static final String REWARDED = "window.sdk_ctr.onRewardCallFunc('1');";
    private static final String NOT_REWARDED = "window.sdk_ctr.onRewardCallFunc('0');";

    private static GameHost startAds() {
        GameHost host = GameHost.launch();
        AppActivity.initAdSdk();
        host.settle();
        return host;
    }

    private static List<String> answersSince(int before) {
        List<String> evaluated = CocosJavascriptJavaBridge.evaluated();
        return evaluated.subList(before, evaluated.size());
    }

    @Test
    public void initStartsTheConfiguredNetworks() {
        startAds();
        assertTrue(TTAdSdk.isStarted());
        // After the start, the AdSdk log tag carries the message "ad SDK started".
        assertTrue(ShadowLog.getLogsForTag("AdSdk").stream().anyMatch(log -> log.msg.equals("ad SDK started")));
    }

    @Test
    public void watchingTheRewardAdToTheEndAnswersOne() {
        GameHost host = startAds();
        int before = CocosJavascriptJavaBridge.evaluated().size();
        AppActivity.playRewardAd();
        host.settle();
        // The ad opens on AdScreenActivity; clicking 看完视频 and then 关闭 returns to the game with
        // exactly one '1'.
        assertTrue(host.top() instanceof AdScreenActivity);
        assertTrue(host.click("看完视频"));
        assertTrue(host.click("关闭"));
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Collections.singletonList(REWARDED), answersSince(before));
    }

    @Test
    public void closingTheRewardAdEarlyAnswersZero() {
        GameHost host = startAds();
        int before = CocosJavascriptJavaBridge.evaluated().size();
        AppActivity.playRewardAd();
        host.settle();
        // Clicking 关闭 without 看完视频 produces a single '0'.
        assertTrue(host.click("关闭"));
        assertEquals(Collections.singletonList(NOT_REWARDED), answersSince(before));
    }

    @Test
    public void aSpaceWithoutRouteAnswersZeroAtOnce() {
        GameHost host = startAds();
        // Edits the application's meta-data directly, so the space id is changed after initAdSdk
        // has already run.
        Bundle settings = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData;
        // Space 9999 has no route in the config, so the play fails with '0' and no ad screen
        // opens; this also shows the space id is read at play time.
        settings.putString("DIRICHLET_REWARD_SPACE_ID", "9999");
        int before = CocosJavascriptJavaBridge.evaluated().size();
        AppActivity.playRewardAd();
        host.settle();
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(Collections.singletonList(NOT_REWARDED), answersSince(before));
    }
}
