/*
 * Checks internal ad components under Robolectric by advancing the main looper's clock. It covers
 * the timed event sequences of the fallback splash and interstitial presenters, the OAID source
 * priority and validator, shortcut pin requests against a shadowed ShortcutManager, and the file
 * provider's URI mapping and path checks. The privacy policy is process-wide state that the OAID
 * test changes, so resetPrivacy clears it after every test.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinIcon;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinManager;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinOptions;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinRequest;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinResult;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinSource;
import com.tapsdk.tapad.internal.shortcut.ShortcutPinStatus;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdInternalsTest {

    @After
    public void resetPrivacy() {
        AndroidPrivacyPolicy.configure(null);
    }

    /**
     * Moves the main looper's clock forward by the given time and runs every task that falls due,
     * so timed presenter callbacks fire predictably; idle(0) runs only what is due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fallbackSplashShowsThenTimesOutOrIsSkipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        // A splash built with no ad content; it is usable once, since after show it no longer
        // reports itself valid.
        TapSplashAd ad = WasmSplashPresenter.fallbackOnly(activity);
        assertTrue(ad.isValid());
        ad.setSplashInteractionListener(recorder(events));
        ad.show(activity);
        idle(0);
        View splash = ad.getSplashView(activity);
        assertTrue(splash.isAttachedToWindow());
        assertEquals(List.of("show"), events);
        assertFalse(ad.isValid());

        // Valid show arrives at 1 s; the timeout comes 4 s later, 5 s in all, and detaches the
        // splash view.
        idle(1_000);
        assertEquals(List.of("show", "valid"), events);
        idle(4_000);
        assertEquals(List.of("show", "valid", "timeOver"), events);
        assertNull(splash.getParent());

        List<String> skipped = new ArrayList<>();
        TapSplashAd second = WasmSplashPresenter.fallbackOnly(activity);
        second.setSplashInteractionListener(recorder(skipped));
        second.show(activity);
        idle(0);
        // Clicking the text child with this label skips the splash; the further 10 s of idling
        // shows that no timeout follows a skip.
        findText((ViewGroup) second.getSplashView(activity), "跳过").performClick();
        idle(10_000);
        assertEquals(List.of("show", "skip"), skipped);
    }

    @Test
    public void fallbackInterstitialShowsThenClosesItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        TapInterstitialAd ad = WasmInterstitialPresenter.fallbackOnly(activity);
        // The fallback marks itself in its media extras with extreme_fallback set to TRUE.
        assertEquals(Boolean.TRUE, ad.getMediaExtraInfo().get("extreme_fallback"));
        ad.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdValidShow() { events.add("valid"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
            @Override public void onAdError() { events.add("error"); }
        });
        ad.show(activity);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(List.of("show"), events);

        // Valid show at 800 ms; 2,200 ms more, 3 s in all, closes the dialog without user action
        // and leaves the ad invalid.
        idle(800);
        assertEquals(List.of("show", "valid"), events);
        idle(2_200);
        assertEquals(List.of("show", "valid", "close"), events);
        assertFalse(dialog.isShowing());
        assertFalse(ad.isValid());
    }

    @Test
    public void oaidChainFallsThroughInOrderUnderTheDeveloperOaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // A controller that overrides nothing is enough for reporting here; with no controller
        // getOaid answers the empty string, as the last step shows.
        AndroidPrivacyPolicy.configure(new TapAdCustomController() { });
        OaidHelper oaid = OaidHelper.getInstance();
        // No source has a value yet, so the result is the empty string rather than null.
        assertEquals("", oaid.getOaid());

        // Only the cache of an earlier run holds an OAID: every source before it comes up empty.
        app.getSharedPreferences("tap_cache", Context.MODE_PRIVATE).edit()
                .putString("oaid", "legacy-oaid-1").commit();
        // The refresh finishes asynchronously, hence the poll capped at ten seconds that idles the
        // looper and sleeps between checks.
        oaid.refreshForAdRequest(app, null);
        long deadline = System.currentTimeMillis() + 10_000;
        while (oaid.getOaid().isEmpty() && System.currentTimeMillis() < deadline) {
            idle(50);
            Thread.sleep(20);
        }
        assertEquals("legacy-oaid-1", oaid.getOaid());

        // The GAID comes before the legacy cache, once its collection is allowed.
        oaid.setGaidCollectionAllowed(true);
        // Priority from highest: the developer's OAID, then the GAID when collection is allowed,
        // then the cached value; a lower source shows only while those above are empty or invalid.
        OAIDFactory.getInstance().setGaid("gaid-2");
        assertEquals("gaid-2", oaid.getOaid());

        // The developer's OAID comes first; a placeholder one counts as none.
        oaid.setDeveloperOaid("00000000-0000-0000-0000-000000000000");
        assertEquals("gaid-2", oaid.getOaid());
        // Surrounding whitespace is trimmed before the value is reported.
        oaid.setDeveloperOaid(" dev-oaid-3 ");
        assertEquals("dev-oaid-3", oaid.getOaid());

        // Without a privacy controller nothing is reported.
        AndroidPrivacyPolicy.configure(null);
        assertEquals("", oaid.getOaid());
        // OaidHelper is a singleton, so the developer OAID and the GAID permission are reset so
        // later tests start without them.
        oaid.setDeveloperOaid("");
        oaid.setGaidCollectionAllowed(false);
    }

    @Test
    public void oaidValidatorRejectsPlaceholders() {
        // Null, blank, the all-zero form and the words "unknown" and "NULL" are all refused.
        assertFalse(OaidValidator.isValid(null));
        assertFalse(OaidValidator.isValid("  "));
        assertFalse(OaidValidator.isValid("00000000-0000-0000-0000-000000000000"));
        assertFalse(OaidValidator.isValid("unknown"));
        assertFalse(OaidValidator.isValid("NULL"));
        // Zeros are allowed as long as the value is not made only of them.
        assertTrue(OaidValidator.isValid("0a1b-00"));
        // sanitize trims whitespace, the newline included, and gives the empty string for a value
        // the validator refuses.
        assertEquals("abc-1", OaidValidator.sanitize("  abc-1\n"));
        assertEquals("", OaidValidator.sanitize("0000"));
    }

    @Test
    public void shortcutPinIsRefusedOnAnUnsupportedLauncherAndConfirmedOnSuccess() {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        List<ShortcutPinResult> results = new ArrayList<>();

        // With pinning unsupported, the request fails at once with a result marked as coming from
        // local validation.
        shadowOf(manager).setIsRequestPinShortcutSupported(false);
        ShortcutPinManager.requestPinShortcut(app, request("game"), results::add);
        idle(0);
        assertEquals(1, results.size());
        assertEquals(ShortcutPinStatus.REQUEST_NOT_SUPPORTED, results.get(0).getStatus());
        assertEquals(ShortcutPinSource.LOCAL_VALIDATION, results.get(0).getSource());
        assertFalse(results.get(0).isSuccess());

        shadowOf(manager).setIsRequestPinShortcutSupported(true);
        // With support on and a 1 s timeout, idling that long lets the request settle; the result
        // must be a verified success and the id then counts as pinned.
        ShortcutPinManager.requestPinShortcut(app, request("game"), results::add,
                new ShortcutPinOptions.Builder().setTimeoutMillis(1_000).build());
        idle(1_000);
        assertEquals(2, results.size());
        ShortcutPinResult pinned = results.get(1);
        assertEquals(ShortcutPinStatus.SUCCESS, pinned.getStatus());
        assertTrue(pinned.isVerifiedPinned());
        assertTrue(ShortcutPinManager.isPinnedShortcut(app, "game"));

        // Asking again for the same id answers ALREADY_PINNED rather than making a new request.
        ShortcutPinManager.requestPinShortcut(app, request("game"), results::add);
        idle(0);
        assertEquals(ShortcutPinStatus.ALREADY_PINNED, results.get(2).getStatus());
    }

    @Test
    public void fileProviderSharesADownloadedFileAsAContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Five bytes are written under the external files dir so the provider's size column can be
        // checked.
        File apk = new File(app.getExternalFilesDir(null), "downloads/game.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        // The authority is the package name plus the SDK's suffix; the external files dir maps to
        // the external_files path segment.
        String authority = app.getPackageName() + ".com.tds.ad.fileprovider";
        Uri uri = TapADFileProvider.getUriForFile(app, authority, apk);
        assertEquals("content://" + authority + "/external_files/downloads/game.apk", uri.toString());

        // The provider answers OpenableColumns queries with the file's name and its length in
        // bytes.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertNotNull(cursor);
            assertTrue(cursor.moveToFirst());
            assertEquals("game.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5L, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try {
            // A file under none of the configured roots is refused with IllegalArgumentException.
            TapADFileProvider.getUriForFile(app, authority, new File("/proc/version"));
            fail("a file outside the roots must not be shared");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A content path whose .. segments climb out of its root is refused with
            // SecurityException at query time.
            app.getContentResolver().query(Uri.parse("content://" + authority + "/external_files/../../x"),
                    null, null, null, null);
            fail("a path escaping its root must be refused");
        } catch (SecurityException expected) {
        }
    }

    /**
     * A pin request for the given id, labelled Game, with an intent limited to this app's package
     * and a framework drawable as icon.
     */
    private static ShortcutPinRequest request(String id) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open")).setPackage(app.getPackageName());
        return new ShortcutPinRequest.Builder(id, "Game", launch,
                ShortcutPinIcon.resource(android.R.drawable.sym_def_app_icon)).build();
    }

    /**
     * Records each splash callback as a short name so tests can compare whole event sequences.
     */
    private static TapSplashAd.AdInteractionListener recorder(List<String> events) {
        return new TapSplashAd.AdInteractionListener() {
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdValidShow() { events.add("valid"); }
            @Override public void onAdTimeOver() { events.add("timeOver"); }
            @Override public void onAdSkip() { events.add("skip"); }
        };
    }

    /**
     * Searches only the direct children of root, not nested groups, and throws AssertionError when
     * no child matches.
     */
    private static TextView findText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        throw new AssertionError("no view with text " + text);
    }
}
