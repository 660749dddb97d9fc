package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.ImageView;

import com.cocos.lib.GameHost;
import com.cocos.service.SDKWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launchImageCoversTheGameUntilHidden() {
        GameHost host = GameHost.launch();
        ImageView launch = findLaunchImage(host);
        // Right after launch the first ImageView child of the content view must exist and be on
        // screen.
        assertTrue(launch != null && launch.isShown());

        AppActivity.setLaunchBgVisible(false);
        // The effect is only checked after settling, so the hide has run before the assertion.
        host.settle();
        // Hiding detaches the image from its parent rather than only changing its visibility, so
        // getParent() is null.
        assertNull(launch.getParent());
    }

    @Test
    public void channelVersionAndSdkTypeComeFromTheManifest() {
        GameHost.launch();
        assertEquals("gm", AppActivity.getChannelName());
        assertEquals("1", AppActivity.getIsGM());
        assertEquals("1.0", AppActivity.getVersionCode());
        assertEquals("1", AppActivity.getSdkType());
        // The elapsed time is read just before the call and compared within 1 ms, both as floats.
        float before = SystemClock.elapsedRealtime();
        assertEquals(before, AppActivity.getGameSysTime(), 1f);
    }

    @Test
    public void networkStatusFollowsTheActiveNetwork() {
        GameHost host = GameHost.launch();
        ConnectivityManager cm = (ConnectivityManager) host.game().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi active network gives the status "wifi" and counts as available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", AppActivity.getNetworkStatus());
        assertTrue(AppActivity.isNetworkAvailable());

        // With no active network the status is an empty string and the network is unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", AppActivity.getNetworkStatus());
        assertFalse(AppActivity.isNetworkAvailable());
    }

    @Test
    public void openUrlStartsAViewIntent() {
        GameHost host = GameHost.launch();
        AppActivity.openURL("https://example.com/game");
        host.settle();
        // outsideIntents() lists intents sent out of the app; the view intent is the first one
        // here.
        Intent intent = host.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/game", intent.getDataString());
    }

    @Test
    public void qqGroupOpensOnlyWhenQqIsInstalled() {
        GameHost host = GameHost.launch();
        // Without the package com.tencent.mobileqq installed, openQqQun returns false and sends no
        // intent.
        assertFalse(AppActivity.openQqQun(true));
        assertTrue(host.outsideIntents().isEmpty());

        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Registering a package record with that name in the shadow package manager makes
        // isQQInstalled true and lets openQqQun send its intent.
        shadowOf(host.game().getPackageManager()).installPackage(qq);
        assertTrue(AppActivity.isQQInstalled(host.game()));
        assertTrue(AppActivity.openQqQun(true));
        host.settle();
        assertTrue(host.outsideIntents().get(0).getDataString().startsWith("mqqopensdkapi://"));
    }

    @Test
    public void clearAdCacheDeletesTheCacheDirectories() throws Exception {
        GameHost host = GameHost.launch();
        File cached = new File(host.game().getCacheDir(), "ads/creative.bin");
        // Both calls return true only if the ads directory did not exist yet and the file is new,
        // so the cache starts empty.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        AppActivity.clearAdCache();
        assertFalse(cached.exists());
    }

    @Test
    public void lifecycleReachesSdkWrapper() {
        GameHost host = GameHost.launch();
        assertSame(host.game(), AppActivity.app);
        // The call count taken here excludes the calls made during launch, so the sublist below
        // holds only the two calls made by this test.
        int before = SDKWrapper.shared().calls().size();
        host.game().onBackPressed();
        host.game().onLowMemory();
        List<String> calls = SDKWrapper.shared().calls();
        assertEquals(List.of("onBackPressed", "onLowMemory"), calls.subList(before, calls.size()));
        // Launch itself has already passed init, onStart and onResume to the wrapper.
        assertTrue(calls.containsAll(List.of("init", "onStart", "onResume")));
    }

    /**
     * Searches only the direct children of the content view and returns the first ImageView, or
     * null.
     */
    private static ImageView findLaunchImage(GameHost host) {
        android.view.ViewGroup content = host.game().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                return (ImageView) content.getChildAt(i);
            }
        }
        return null;
    }
}
