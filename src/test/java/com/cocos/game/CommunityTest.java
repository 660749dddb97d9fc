/*
 * Opens the community page over the game and acts as that page, calling into native code through
 * host.callPage on the NativeBridge and WebViewJavascriptBridge objects. The @Before method
 * launches the game, registers a TapTapMoment callback that appends every reported code to codes
 * in order, and starts the SDK. Page state is read back through host.webView(), host.topDialog()
 * and host.top(). The review test fetches the page the review intent points to, and the profile
 * test drives a follow and then reads the notice count through the legacy bridge.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.cocos.lib.GameHost;
import com.taptap.sdk.moment.TapTapMoment;
import com.taptap.sdk.profile.internal.ui.UserProfileActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private final List<Integer> codes = new ArrayList<>();
    private GameHost host;

    @Before
    public void startGame() {
        host = GameHost.launch();
        // The callback only appends, so tests clear codes just before the step whose codes they
        // compare.
        TapTapMoment.setTapMomentCallback((code, msg) -> codes.add(code));
        AppActivity.startSdk();
        host.settle();
    }

    @Test
    public void goTapCommunityShowsTheCommunityPageOverTheGame() {
        AppActivity.goTapCommunity();
        host.settle();
        Uri page = Uri.parse(host.webView().getUrl());
        // Once its query is removed, the page address is the test server's base URL plus the
        // moment page path, so the page is served by host.server().
        assertEquals(host.server().baseUrl() + "/moment/v1/page", page.buildUpon().clearQuery().build().toString());
        assertEquals("YOUR_CLIENT_ID", page.getQueryParameter("client_id"));
        assertEquals("0", page.getQueryParameter("show_type"));
        // 30000 is among the codes reported when the page opens.
        assertTrue(codes.contains(30000));
    }

    @Test
    public void closingAsksFirstAndSendsTheCloseCodes() {
        AppActivity.goTapCommunity();
        host.settle();
        Dialog page = host.topDialog();
        codes.clear();
        // Back does not close the page directly: it shows a choice. "Stay" keeps the same dialog
        // on top, and a second back with "Leave" closes it.
        host.back();
        assertTrue(host.click("Stay"));
        assertEquals(page, host.topDialog());
        host.back();
        assertTrue(host.click("Leave"));
        assertNull(host.topDialog());
        // Only the leave path ends with 30100, the same code that nativeClose produces below.
        assertEquals(List.of(50000, 50100, 30100), codes);
    }

    @Test
    public void thePagesCloseCallClosesThePage() throws Exception {
        AppActivity.goTapCommunity();
        host.settle();
        codes.clear();
        // nativeClose answers the page with null and closes the page once the main thread settles.
        assertNull(pageCall("nativeClose", "{\"status\":false}"));
        host.settle();
        assertNull(host.topDialog());
        assertEquals(List.of(30100), codes);
    }

    @Test
    public void goTapOpenReviewOpensThisGamesReviewPage() throws Exception {
        AppActivity.goTapOpenReview();
        host.settle();
        Intent review = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("YOUR_CLIENT_ID", review.getData().getQueryParameter("client_id"));
        assertNull(review.getPackage());
        // read() fetches the address the intent carries, so the page text must come from the
        // server behind that address.
        assertTrue(read(review.getData().toString()).contains("Review game YOUR_CLIENT_ID"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.taptap";
        shadowOf(host.game().getPackageManager()).installPackage(store);
        AppActivity.goTapOpenReview();
        host.settle();
        assertEquals("com.taptap", host.outsideIntents().get(host.outsideIntents().size() - 1).getPackage());
    }

    @Test
    public void aFollowFromAProfileOpenedByThePageReachesTheOthersReminder() throws Exception {
        // Bob is added before sign-in and Ann after it; the page then asks native code to open
        // Ann's profile by her openId.
        host.server().player("Bob", 18);
        signIn();
        StandInServer.Account ann = host.server().player("Ann", 18);
        AppActivity.goTapCommunity();
        host.settle();
        assertNull(pageCall("openUserProfile", "{\"open_id\":\"" + ann.openId + "\"}"));
        host.settle();
        assertTrue(host.top() instanceof UserProfileActivity);
        assertTrue(host.topTexts().containsAll(List.of("Ann", "Played 0 min", "Follow")));
        assertTrue(host.click("Follow"));
        // Tapping Follow turns the button into Unfollow.
        assertTrue(host.topTexts().contains("Unfollow"));
        host.back();

        // After authDenied with invalid_token, the legacy bridge has no access token until the
        // player signs in again.
        legacyCall("authDenied", "{\"success\":false,\"data\":{\"error\":\"invalid_token\"}}");
        assertEquals("{\"err\":\"failed\",\"msg\":\"empty access token\"}", legacyCall("getAccessToken", "{}"));
        AppActivity.loginTapSdk();
        host.settle();
        host.click("Allow");
        host.click("Quick verify");
        // The first getNotice after the follow reports one new item and the next reports none, so
        // reading the notice resets its count.
        assertEquals("{\"new_count\":1}", legacyCall("getNotice", "{}"));
        assertEquals("{\"new_count\":0}", legacyCall("getNotice", "{}"));
    }

    /** What the page's `NativeBridge.notice(...)` call returns. */
    private String pageCall(String handler, String data) throws Exception {
        // The data is inserted unquoted into the notice envelope, so callers must pass valid JSON.
        return (String) host.callPage("NativeBridge", "notice", "{\"handlerName\":\"" + handler + "\",\"data\":" + data + "}");
    }

    /** The answer the page gets to `WebViewJavascriptBridge.callHandler(handler, data, id)`. */
    private String legacyCall(String handler, String data) throws Exception {
        WebView webView = host.webView();
        // The callback id "c1" comes back as the first argument of window.onBridgeResult in the
        // script the bridge evaluates on the WebView.
        host.callPage("WebViewJavascriptBridge", "callHandler", handler, data, "c1");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.onBridgeResult(\"c1\", ";
        assertTrue(js.startsWith(prefix));
        // The prefix and the last character, expected to be ")", are cut off, and the remaining
        // JSON string literal is parsed inside brackets. For example, window.onBridgeResult("c1",
        // "{\"new_count\":1}") yields {"new_count":1}.
        return new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]").getString(0);
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Unlike a bare "Allow", this sign-in also completes real-name verification.
     */
    private void signIn() throws Exception {
        AppActivity.loginTapSdk();
        host.settle();
        host.click("Allow");
        host.click("Quick verify");
    }
}
