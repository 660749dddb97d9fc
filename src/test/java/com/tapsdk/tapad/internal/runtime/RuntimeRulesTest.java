/*
 * Tests four runtime pieces under Robolectric: reading a bundle file's version, BundleManager
 * promoting a staged bundle and undoing a half-finished swap from BundleRegistry's records,
 * AndroidDownloadHost pausing and resuming a transfer against a local HttpServer, and
 * DefaultViewRenderer building views from HostAPIImpl calls. The server field is the one piece of
 * state tests share with teardown: serve creates it and stopServer stops it after every test. The
 * Surface helper wires a session, a renderer and an activity root together, and settle must run
 * after HostAPIImpl calls before any view geometry is read.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileHeader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleSlotFiles;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadRequest;
import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RuntimeRulesTest {
    /**
     * Set only by serve and null in tests that never call it, which is why stopServer checks it
     * first.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops at once rather than waiting for a handler still writing a slow
            // body.
            server.stop(0);
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a 100-byte bundle that is zero except bytes 80 to 87, which hold the version least
     * significant byte first; for 0x0201, byte 80 is 0x01 and byte 81 is 0x02.
     */
    private static byte[] bundle(long version) {
        byte[] bytes = new byte[100];
        for (int i = 0; i < 8; i++) {
            // The unsigned shift writes the two's-complement bits of a negative version, so -5
            // becomes 0xFB followed by seven 0xFF bytes.
            bytes[80 + i] = (byte) (version >>> (8 * i));
        }
        return bytes;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Creates missing directories so a file can be written anywhere under the cache; the file
        // must have a parent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void bundleHeaderVersionIsTheLittleEndianValueAfterTheHeader() throws IOException {
        File file = new File(context().getCacheDir(), "header.drch");
        write(file, bundle(0x0201L));
        // 513 is 0x0201, which comes back only if the bytes are read little-endian.
        assertEquals(513L, BundleFileHeader.readBundleVersionCode(file));
        write(file, bundle(-5L));
        // A stored negative version is reported as 0, not as the signed value.
        assertEquals(0L, BundleFileHeader.readBundleVersionCode(file));
        write(file, new byte[87]);
        // 87 bytes stop one short of the 88 needed to reach byte 87, so a truncated file also
        // reads as 0.
        assertEquals(0L, BundleFileHeader.readBundleVersionCode(file));
    }

    @Test
    public void candidateIsPromotedAndAnInterruptedPromotionRollsBackToThePreviousBundle() throws IOException {
        Context context = context();
        // Clears registry records so versions left by another test cannot change what install
        // decides.
        BundleRegistry.clearForTests(context);
        BundleRegistry registry = BundleRegistry.get(context);
        BundleSlotFiles slots = new BundleSlotFiles(context, "core");
        // Starting state: version 1 in the current slot as an already recorded install, version 2
        // in the candidate slot as staged.
        write(slots.current(), bundle(1));
        registry.recordLegacyCurrent("core", 1);
        write(slots.candidate(), bundle(2));
        registry.recordStaged("core", 2);
        List<long[]> loads = new ArrayList<>();
        // Logs, for each load, the version inside the payload bytes and the source constant
        // passed; the bytes go through tempCopy because readBundleVersionCode reads a File.
        BundleManager.Loader loader = (payload, floor, source) -> loads.add(new long[]{
                BundleFileHeader.readBundleVersionCode(tempCopy(payload)), source});

        assertTrue(new BundleManager(context, "core").install(loader));
        // The first load is version 2 from the candidate, so install loads the staged bundle
        // directly.
        assertArrayEquals(new long[]{2, BundleManager.SOURCE_CANDIDATE}, loads.get(0));
        // After promotion each file has moved one slot: candidate to current and current to
        // previous, and the registry records the same pair.
        assertEquals(2L, BundleFileHeader.readBundleVersionCode(slots.current()));
        assertEquals(1L, BundleFileHeader.readBundleVersionCode(slots.previous()));
        assertFalse(slots.candidate().exists());
        assertEquals(2L, registry.getCurrentBundleVersionCode("core"));
        assertEquals(1L, registry.getPreviousBundleVersionCode("core"));

        // Version 3 began its swap (current moved to previous) and the process died before the
        // candidate arrived: the next install puts version 2 back and marks 3 failed.
        registry.beginActivationAttempt("core", 3);
        registry.beginPromotion("core", 3, 2);
        // The rename must succeed, leaving no current file and version 2 in the previous slot,
        // which matches the registry's record of promoting 3 over 2.
        assertTrue(slots.current().renameTo(slots.previous()));
        loads.clear();
        assertTrue(new BundleManager(context, "core").install(loader));
        // The source is the current slot, so version 2 was restored into it before loading rather
        // than loaded from the previous slot.
        assertArrayEquals(new long[]{2, BundleManager.SOURCE_CURRENT}, loads.get(0));
        assertEquals(2L, BundleFileHeader.readBundleVersionCode(slots.current()));
        assertEquals(2L, registry.getCurrentBundleVersionCode("core"));
        // Recovery also clears the promotion marker, which then reads 0.
        assertTrue(registry.isFailed("core", 3));
        assertEquals(0L, registry.getPromotionVersion("core"));
    }

    /**
     * Copies the payload to a temp file for readers that need a File; an IOException becomes an
     * AssertionError so it fails the test from inside the loader lambda.
     */
    private static File tempCopy(byte[] payload) {
        try {
            File file = File.createTempFile("payload", ".drch");
            Files.write(file.toPath(), payload);
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves body slowly, honouring "Range: bytes=N-", and records the ranges asked for. */
    private String serve(byte[] body, List<String> ranges) throws IOException {
        // Port 0 lets the system choose a free port, read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            // Drops the six characters of "bytes=" and the trailing "-", so "bytes=4096-" gives
            // 4096; only that open-ended form is parsed.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (range != null) {
                // With from at 4096 and the 1 MiB body this sends "bytes 4096-1048575/1048576".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // A ranged request gets 206 and only the remaining bytes; a plain one gets 200 and the
            // whole body.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // 4096-byte chunks with a 5 ms sleep each make 1 MiB take 256 sleeps, about 1.3
                // seconds, leaving time to pause mid-transfer.
                for (int at = from; at < body.length; at += 4096) {
                    out.write(body, at, Math.min(4096, body.length - at));
                    out.flush();
                    Thread.sleep(5);
                }
            } catch (InterruptedException | IOException ignored) {
                // The client went away (a pause).
            }
        });
        // A thread pool lets the resumed request be served while the paused request's handler may
        // still be finishing.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
    }

    /**
     * Turns each callback into a string in a queue that await drains in order; file and errorCode
     * are volatile because the delivering thread writes them and the test thread reads them.
     */
    private static final class Events extends AndroidDownloadHost.Observer {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        volatile File file;
        volatile int errorCode;

        @Override
        public boolean deliverOnMainThread() {
            // The test thread blocks in await and never idles the main looper, so delivery on it
            // is declined.
            return false;
        }

        @Override
        public void onProgress(int id, int token, float progress, long downloaded, long total) {
            events.add("progress");
        }

        @Override
        public void onPaused(int id, int token, float progress) {
            events.add("paused");
        }

        @Override
        public void onResumed(int id, int token, float progress) {
            events.add("resumed");
        }

        @Override
        public void onComplete(int id, int token, File file) {
            this.file = file;
            events.add("complete");
        }

        @Override
        public void onError(int id, int token, int errorCode, String message) {
            this.errorCode = errorCode;
            events.add("error");
        }

        /**
         * Skips events until the wanted one, so any number of "progress" entries may come before
         * "paused"; fails after 20 seconds of silence or on an unwanted "error" or "complete",
         * adding the error code to the message.
         */
        void await(String event) throws InterruptedException {
            while (true) {
                String next = events.poll(20, TimeUnit.SECONDS);
                if (event.equals(next)) {
                    return;
                }
                if (next == null || next.equals("error") || next.equals("complete")) {
                    throw new AssertionError("expected " + event + ", got " + next + " (error " + errorCode + ")");
                }
            }
        }
    }

    @Test
    public void downloadResumesWithARangeRequestAfterAPauseAndRejectsAWrongMd5() throws Exception {
        byte[] body = new byte[1024 * 1024];
        // A repeating pattern, so bytes written at a wrong offset after resuming break the final
        // comparison.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        String url = serve(body, ranges);
        File directory = new File(context().getCacheDir(), "downloads-test");
        AndroidDownloadHost host = AndroidDownloadHost.get(context());

        Events events = new Events();
        int id = host.start(new AndroidDownloadRequest.Builder().url(url).fileName("a.bin")
                .targetDirectory(directory.getAbsolutePath()).build(), 1, null, events);
        // Pausing after the first progress means part of the file is on disk, so the resume must
        // ask for a non-zero range.
        events.await("progress");
        host.pause(id);
        events.await("paused");
        host.resume(id);
        events.await("resumed");
        events.await("complete");
        assertArrayEquals(body, Files.readAllBytes(events.file.toPath()));
        // Exactly two requests came: the first without Range, recorded as "", and the resume; the
        // pattern rejects "bytes=0-" and leading zeros, so the resume started past byte 0.
        assertEquals(2, ranges.size());
        assertTrue(ranges.get(1).matches("bytes=[1-9][0-9]*-"));

        Events rejected = new Events();
        // Same URL and body with an md5 the test expects the body not to match, under token 2.
        host.start(new AndroidDownloadRequest.Builder().url(url).fileName("b.bin").md5("00000000000000000000000000000000")
                .targetDirectory(directory.getAbsolutePath()).build(), 2, null, rejected);
        rejected.await("error");
        assertEquals(DownloadUtils.ErrorCode.ERROR_MD5_MISMATCH, rejected.errorCode);
        assertFalse(new File(directory, "b.bin").exists());
    }

    /** A surface with a renderer over an activity's root, driven only through HostAPIImpl. */
    private static final class Surface {
        final SurfaceSessionRegistry sessions = new SurfaceSessionRegistry();
        final HostAPIImpl host = new HostAPIImpl(context(), sessions);
        final FrameLayout root;
        final DefaultViewRenderer renderer;
        final int id;

        Surface() {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            root = new FrameLayout(activity);
            activity.setContentView(root);
            id = sessions.createSurface(7, new WasmModule("core", 1L), null, "ad_render",
                    BaseAdActivity.AdActivityConfig.fullscreenDefault(), null);
            renderer = new DefaultViewRenderer(activity, root, DirichletRuntime.getInstance(), 7, id);
            // Attaching must succeed before HostAPIImpl calls reach this renderer; after
            // detaching, calls return -1.
            assertTrue(sessions.attachRenderer(id, renderer));
        }

        /**
         * Runs view work posted to the main looper, then measures and lays out the root at 1000 by
         * 2000 pixels so views have positions.
         */
        void settle() {
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1000, 2000);
        }
    }

    @Test
    public void rendererBuildsAndLaysOutTheTreeTheCoreDescribes() {
        Surface surface = new Surface();
        HostAPIImpl host = surface.host;
        int card = host.viewCreate(surface.id, DefaultViewRenderer.TYPE_CONTAINER,
                "{\"key\":\"card\",\"backgroundColor\":\"#336699\"}");
        int title = host.viewCreate(surface.id, DefaultViewRenderer.TYPE_TEXT, "{\"text\":\"Ad\",\"fontSize\":14}");
        // The renderer's node named "root" is where children join the activity's root layout.
        host.viewAddChild(surface.id, surface.renderer.getViewByID("root"), card);
        host.viewAddChild(surface.id, card, title);
        // Layout values are in units the renderer turns into pixels as Math.round(value *
        // density), so at density 1.0 the card's left is 10.
        host.viewSetLayout(surface.id, card, 10, 20, 200, 100);
        host.viewSetLayout(surface.id, title, 5, 6, 150, 30);
        host.viewSetText(surface.id, title, "Play now");
        surface.settle();

        float density = surface.root.getResources().getDisplayMetrics().density;
        View cardView = surface.renderer.findViewByDebugKey("card");
        assertSame(surface.root, cardView.getParent());
        TextView titleView = (TextView) surface.renderer.getView(title);
        assertSame(cardView, titleView.getParent());
        assertEquals("Play now", titleView.getText().toString());
        assertEquals(Math.round(10 * density), cardView.getLeft());
        // The bottom is the rounded top plus the rounded height, each rounded separately, not the
        // rounded sum.
        assertEquals(Math.round(20 * density) + Math.round(100 * density), cardView.getBottom());
        // Queries return layout units, not pixels: field 0 gives x and field 2 gives width, within
        // half a unit.
        assertEquals(10f, host.viewQuery(surface.id, card, 0), 0.5f);
        assertEquals(200f, host.viewQuery(surface.id, card, 2), 0.5f);
        // Field 5 of the title is its x of 5 plus the card's x of 10, a position relative to the
        // surface rather than the parent.
        assertEquals(5f + 10f, host.viewQuery(surface.id, title, 5), 0.5f);
        assertTrue(host.measureText(surface.id, "Play now", 14, 0, false)[0] > 0f);

        host.viewHide(surface.id, card);
        surface.settle();
        assertEquals(0f, host.viewQuery(surface.id, card, 4), 0f);
    }

    @Test
    public void destroyingANodeReleasesItsSubtreeAndProviderSlots() {
        Surface surface = new Surface();
        HostAPIImpl host = surface.host;
        int panel = host.viewCreate(surface.id, DefaultViewRenderer.TYPE_CONTAINER, "{\"role\":\"media\"}");
        int button = host.viewCreate(surface.id, DefaultViewRenderer.TYPE_TEXT,
                "{\"key\":\"cta\",\"role\":\"action\",\"action_role\":\"direct_download\"}");
        int video = host.viewCreate(surface.id, DefaultViewRenderer.TYPE_VIDEO, "{}");
        // Parent 0 puts the panel straight under the activity root, so the root has no children
        // once the panel is destroyed.
        host.viewAddChild(surface.id, 0, panel);
        host.viewAddChild(surface.id, panel, button);
        host.viewAddChild(surface.id, panel, video);
        host.videoCreate(surface.id, "{\"url\":\"https://127.0.0.1/v.mp4\",\"view_id\":" + video + "}", 0);
        surface.settle();
        assertEquals(1, ((ViewGroup) surface.renderer.getView(video)).getChildCount());
        // The text's action role with direct_download registers one direct-download slot, and the
        // panel's media role registers one media slot.
        assertEquals(1, surface.renderer.getProviderActionSlots().snapshot(surface.root).getDirectDownloadViews().size());
        assertEquals(1, surface.renderer.getProviderMediaSlots().snapshot().size());

        // Destroying only the panel takes its children too: the button view is gone, the "cta" key
        // returns -1, and both slot lists empty.
        host.viewDestroy(surface.id, panel);
        surface.settle();
        assertNull(surface.renderer.getView(button));
        assertEquals(-1, surface.renderer.getViewByID("cta"));
        assertEquals(0, surface.root.getChildCount());
        assertTrue(surface.renderer.getProviderActionSlots().snapshot().isEmpty());
        assertTrue(surface.renderer.getProviderMediaSlots().snapshot().isEmpty());

        // Once the renderer is detached, the core's calls no longer reach it.
        surface.sessions.detachRenderer(surface.id, surface.renderer);
        // Calls for a surface without a renderer return -1 and add no view.
        assertEquals(-1, host.viewCreate(surface.id, DefaultViewRenderer.TYPE_CONTAINER, "{}"));
        ViewGroup root = surface.root;
        assertEquals(0, root.getChildCount());
    }
}
