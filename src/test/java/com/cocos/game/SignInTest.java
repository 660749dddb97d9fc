/*
 * Runs the TapTap sign-in and anti-addiction flow from AppActivity.loginTapSdk and checks the
 * codes it sends to the game as loginTapSdkCallFunc('<code>'). signIn() starts the SDK, asks to
 * sign in, checks the SignInActivity screen and its requested scope, then clicks a button on it.
 * Per the tests, 200 means success, 9999 a cancel, 500 an under-age player, 1100 a player younger
 * than the game's minimum age, and 9002 a closed real-name dialog. Server-side accounts and ages
 * are set on host.server() before signing in.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GameHost;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.SignInActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String CODE = "window.sdk_ctr.loginTapSdkCallFunc('%s');";

    @Test
    public void startSdkTellsTheGameItStarted() {
        GameHost host = GameHost.launch();
        int from = jsCount();
        AppActivity.startSdk();
        host.settle();
        // Starting the SDK alone produces exactly one answer, '1'.
        assertEquals(List.of("window.sdk_ctr.startSdkCallFunc('1');"), jsSince(from));
    }

    @Test
    public void allowSignsInAndPassesTheAntiAddictionCheck() throws Exception {
        GameHost host = GameHost.launch();
        int from = jsCount();
        StandInServer.Account player = signIn(host, "Allow");
        // After Allow, the real-name verification step comes next and must be completed with
        // "Quick verify".
        assertTrue(host.topTexts().contains("Real-name verification"));
        assertTrue(host.click("Quick verify"));

        // The user info is seven fields joined by '*': the client id, unionId, an avatar address
        // built from openId, kid, name and openId again.
        String userInfo = "YOUR_CLIENT_ID*" + player.unionId + "*https://avatar.example/" + player.openId + ".png*"
                + player.kid + "*" + player.name + "*" + player.openId;
        List<String> js = jsSince(from);
        assertTrue(js.contains("window.sdk_ctr.setNUserInfo('" + userInfo + "');"));
        assertTrue(js.contains(String.format(CODE, 200)));
        assertEquals("Real-name verification done", ShadowToast.getTextOfLatestToast());
        assertEquals("1", AppActivity.getIsSdkLogin());
    }

    @Test
    public void cancelGives9999() throws Exception {
        GameHost host = GameHost.launch();
        int from = jsCount();
        signIn(host, "Cancel");
        // A cancel produces only the start answer and 9999, and no account is kept.
        assertEquals(List.of("window.sdk_ctr.startSdkCallFunc('1');", String.format(CODE, 9999)), jsSince(from));
        assertNull(TapTapLogin.getCurrentTapAccount());
        assertEquals("1", AppActivity.getIsSdkLogin());
    }

    @Test
    public void aSignInEndsAfterTheGameIsRecreatedMeanwhile() throws Exception {
        GameHost host = GameHost.launch();
        AppActivity.startSdk();
        AppActivity.loginTapSdk();
        host.settle();
        // The game activity is recreated while the sign-in screen is still open; the later Cancel
        // still returns to AppActivity and sends 9999 to the game.
        host.recreateGame();
        int from = jsCount();
        assertTrue(host.click("Cancel"));
        assertTrue(host.top() instanceof AppActivity);
        assertEquals(List.of(String.format(CODE, 9999)), jsSince(from));
    }

    @Test
    public void aPlayerUnderAgeMayNotPlay() throws Exception {
        GameHost host = GameHost.launch();
        // An 18-year-old is the usual age elsewhere; a player aged 8 ends with 500 and never 200.
        host.server().player("Kid", 8);
        int from = jsCount();
        signIn(host, "Allow");
        host.click("Quick verify");
        List<String> js = jsSince(from);
        assertTrue(js.contains(String.format(CODE, 500)));
        assertFalse(js.contains(String.format(CODE, 200)));
    }

    @Test
    public void aGameRatedAboveThePlayersAgeGives1100() throws Exception {
        GameHost host = GameHost.launch();
        // With the game's minimum age at 16, a 12-year-old gets 1100.
        host.server().minAge = 16;
        host.server().player("Teen", 12);
        int from = jsCount();
        signIn(host, "Allow");
        host.click("Quick verify");
        assertTrue(jsSince(from).contains(String.format(CODE, 1100)));
    }

    @Test
    public void closingTheRealNameDialogGives9002() throws Exception {
        GameHost host = GameHost.launch();
        int from = jsCount();
        signIn(host, "Allow");
        host.click("Close");
        assertTrue(jsSince(from).contains(String.format(CODE, 9002)));
        // Closing the dialog leaves the server account with identity "unverified".
        assertEquals("unverified", host.server().accounts.get(0).identity);
    }

    @Test
    public void aKeptAccountSkipsTheSignInScreenAfterARestart() throws Exception {
        GameHost host = GameHost.launch();
        StandInServer.Account player = signIn(host, "Allow");
        host.click("Quick verify");

        // After the restart, the kept account lets loginTapSdk finish without opening the sign-in
        // screen, sending the user info and 200 as before.
        host.restart();
        int from = jsCount();
        AppActivity.startSdk();
        AppActivity.loginTapSdk();
        host.settle();
        assertTrue(host.top() instanceof AppActivity);
        List<String> js = jsSince(from);
        assertTrue(js.stream().anyMatch(s -> s.startsWith("window.sdk_ctr.setNUserInfo(") && s.endsWith("*" + player.openId + "');")));
        assertTrue(js.contains(String.format(CODE, 200)));
    }

    /** Starts the SDK, asks to sign in, checks the sign-in screen and clicks [button] on it. */
    private static StandInServer.Account signIn(GameHost host, String button) throws Exception {
        AppActivity.startSdk();
        host.settle();
        AppActivity.loginTapSdk();
        host.settle();
        assertTrue(host.top() instanceof SignInActivity);
        assertTrue(host.topTexts().contains("It asks for: basic_info"));
        assertTrue(host.click(button));
        // Returns host.server().player() so callers can build expected strings from the account's
        // fields.
        return host.server().player();
    }

    private static int jsCount() {
        return CocosJavascriptJavaBridge.evaluated().size();
    }

    private static List<String> jsSince(int from) {
        List<String> js = CocosJavascriptJavaBridge.evaluated();
        return js.subList(from, js.size());
    }
}
