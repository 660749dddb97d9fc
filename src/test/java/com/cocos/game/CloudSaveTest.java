/*
 * Drives the cloud save calls after sign-in and reads their results from the JavaScript that
 * CocosJavascriptJavaBridge evaluates. Each result is a call to onTapCloudSaveListCallback with a
 * method name, a code and two string arguments. last() returns the newest evaluated string, so
 * every call is followed by host.settle() before it is read. signedIn() must come first in each
 * test, because its sign-in registers the callbacks.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    private static final String JS = "window.sdk_ctr.onTapCloudSaveListCallback(";

    @Test
    public void createListUpdateDownloadGivesBackTheUpdatedText() throws Exception {
        GameHost host = signedIn();
        AppActivity.tapCloudSave("Save 1", "level 3", "{\"level\":3}");
        host.settle();
        String created = last();
        assertTrue(created, created.startsWith(JS + "'OnCreater', 200, '"));

        AppActivity.getTapCloudSaveArray();
        host.settle();
        // Splitting on single quotes leaves the fourth argument at index 5; for example,
        // 'OnGetList', 200, 'a', 'b,c' yields b and c. Its comma-separated halves are then used
        // below: listed[0] is the first argument of updateArchive and downloadArchive, and
        // listed[1] is the second argument of downloadArchive.
        String[] listed = last().split("'")[5].split(",");
        // The create answer carries the same two values, but in the opposite order.
        assertEquals(JS + "'OnCreater', 200, '" + listed[1] + "', '" + listed[0] + "');", created);

        AppActivity.updateArchive(listed[0], "Save 1", "level 4", "{\"level\":4}");
        host.settle();
        AppActivity.downloadArchive(listed[0], listed[1]);
        host.settle();
        assertEquals(JS + "'OnDownload', 200, 'Success', '{\"level\":4}');", last());
        // Besides answering the game, the download writes the archive text to my_save.dat in the
        // files directory.
        assertEquals("{\"level\":4}", Files.readString(new File(host.game().getFilesDir(), "my_save.dat").toPath()));
    }

    @Test
    public void anEmptyListGivesMinusOne() throws Exception {
        GameHost host = signedIn();
        AppActivity.getTapCloudSaveArray();
        host.settle();
        // When there are no archives, the list answer carries -1 and two empty strings.
        assertEquals(JS + "'OnGetList', -1, '', '');", last());
    }

    @Test
    public void aServerErrorReachesOnRequestError() throws Exception {
        GameHost host = signedIn();
        AppActivity.downloadArchive("no-such-archive", "no-file");
        host.settle();
        // The server's 404 and its message come back under the method name '处理请求错误', with 'null'
        // as the last argument.
        assertEquals(JS + "'处理请求错误', 404, 'no archive no-such-archive of this account', 'null');", last());
    }

    /** Starts the SDK and signs in (Allow), which registers the game's cloud save callbacks. */
    private static GameHost signedIn() throws Exception {
        GameHost host = GameHost.launch();
        AppActivity.startSdk();
        host.settle();
        AppActivity.loginTapSdk();
        host.settle();
        // Unlike the other suites, only "Allow" is clicked here, with no real-name step.
        host.click("Allow");
        return host;
    }

    private static String last() {
        List<String> js = CocosJavascriptJavaBridge.evaluated();
        return js.get(js.size() - 1);
    }
}
