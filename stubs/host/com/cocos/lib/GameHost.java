/*
 * Stand-in for the device and the engine's start-up: under Robolectric it builds the game's
 * AppActivity from the project's manifest and resources and brings it to resumed, as Android does
 * at launch. It then plays the part of the system for the screens the game opens: activities the
 * code starts are built and shown on top (only the top window is visible and has the focus),
 * finished ones are taken down, and it lets the main looper (its clock moving with the waiting),
 * the game thread and background work settle (a bounded wait); an activity started for a
 * result hands its result to the one below when it finishes. Each launch starts a new stand-in
 * server (standin.StandInServer) and points the SDK at it with the manifest meta-data
 * SDK_API_BASE_URL, and has the device trust the server's TLS certificate; the ad settings (DIRICHLET_MEDIA_ID, DIRICHLET_MEDIA_KEY,
 * DIRICHLET_REWARD_SPACE_ID) get working values for the ad core's stand-in. As a WebView does, it
 * hands a page's script calls to the page's JS interface objects on a thread of their own
 * (callPage) and loads the page (loadPage), since no script runs under Robolectric, and a tapped
 * link to a file to the page's download listener (clickPageDownload); its media and display stack
 * is DeviceMedia. The device has an accelerometer and 2 GB of free storage; each launch is a new
 * process for the ad SDK, with a positive pid as on a device (newProcess). The console
 * (GameConsole) and the tests drive the game through it.
 */
package com.cocos.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.bundle.BundleUpdater;
import com.tapsdk.tapad.internal.runtime.download.AndroidDownloadHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameHost {
    private static final long SETTLE_LIMIT_MS = 15000;
    private static final long QUIET_MS = 300;
    private static final int AD_IMAGE_COLOR = 0xFFF2994A;
    private static final String MEDIA_KEY = "standin0standin1standin2standin3standin4standin5standin6standin7";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startedIntents = new ArrayList<>();
    private final List<Intent> outsideIntents = new ArrayList<>();
    private static StandInServer server;

    /** Starts a new stand-in server, then launches AppActivity as the launcher would and lets it settle. */
    public static GameHost launch() {
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start();
        // The device trusts the stand-in server's certificate (its TLS listener, for what the SDK takes only over https).
        StandInServer.tls();
        DeviceMedia.install();
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("SDK_API_BASE_URL", server.baseUrl());
        // Working ad settings for the ad core's stand-in (standin.core, its config mediation.json).
        info.metaData.putString("DIRICHLET_MEDIA_ID", "1001");
        info.metaData.putString("DIRICHLET_MEDIA_KEY", MEDIA_KEY);
        info.metaData.putString("DIRICHLET_REWARD_SPACE_ID", "1001");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        newProcess();
        GameHost host = new GameHost();
        host.start();
        return host;
    }

    /**
     * The app runs in a new process, with a pid as on a device (Robolectric's is 0): the ad SDK's
     * runtime, download host, bundle updater and lifecycle host start anew (Robolectric keeps the
     * statics of the app's classes from one test to the next). Each launch does this.
     */
    public static void newProcess() {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        AndroidLifecycleHost.getInstance().destroy(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(DirichletRuntime.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AndroidDownloadHost.class, "instance", null);
        ReflectionHelpers.setStaticField(BundleUpdater.class, "sInstance", null);
    }

    /** Takes every activity down and launches AppActivity anew, as after the app was closed. */
    public void restart() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        start();
    }

    /** Recreates AppActivity from its saved state, as Android does on a change it doesn't handle itself. */
    public void recreateGame() {
        stack.get(0).recreate();
    }

    private void start() {
        startedIntents.clear();
        startedIntents.add(null);
        stack.add(Robolectric.buildActivity(AppActivity.class).setup());
        showOnTop(stack.get(0), true);
        settle();
    }

    /** The stand-in server the SDK talks to. */
    public StandInServer server() {
        return server;
    }

    /** The media player that started playing last (DeviceMedia), or null. */
    public ShadowMediaPlayer mediaPlayer() {
        return DeviceMedia.lastPlayed();
    }

    public AppActivity game() {
        return (AppActivity) stack.get(0).get();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Intents the game started that no activity of this app answers (a browser, another app). */
    public List<Intent> outsideIntents() {
        return outsideIntents;
    }

    /** Runs the main looper, the game thread and background work until all stay quiet a while. */
    public void settle() {
        long deadline = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        long quietSince = System.currentTimeMillis();
        int evaluated = CocosJavascriptJavaBridge.evaluated().size();
        int served = server.activity();
        while (System.currentTimeMillis() < deadline) {
            boolean busy = false;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            // The main clock moves with the loop's ticks, so delayed work (frames, polls, timers) runs too;
            // it waits while background work runs, which a device finishes long before a timer is due.
            if (!backgroundBusy()) {
                main.idleFor(Duration.ofMillis(20));
            }
            DeviceMedia.compose(topRoot());
            busy |= DeviceMedia.playing();
            drainGameThread();
            busy |= takeStartedActivities();
            busy |= dropFinishedActivities();
            int now = CocosJavascriptJavaBridge.evaluated().size();
            if (now != evaluated) {
                evaluated = now;
                busy = true;
            }
            busy |= backgroundBusy();
            int serving = server.activity();
            if (serving != served || serving < 0) {
                served = serving;
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= QUIET_MS) {
                return;
            }
            sleep(20);
        }
    }

    /** Clicks the visible view on top (dialog first, then the top activity) showing this text. */
    public boolean click(String text) {
        View view = findText(topRoot(), text);
        if (view == null) {
            return false;
        }
        view.performClick();
        settle();
        return true;
    }

    /** Presses back on the dialog or activity on top. */
    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** The WebView on top (in the dialog or activity on top), or null. */
    public WebView webView() {
        return findWebView(topRoot());
    }

    /**
     * Calls [method] of the JS interface object [name] of the WebView on top with string arguments,
     * as the page's script would (off the main thread, while the main looper runs); lets the game
     * settle and returns what the script would get.
     */
    public Object callPage(String name, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface(name);
        java.lang.reflect.Method target = bridge.getClass()
                .getMethod(method, Collections.nCopies(args.length, String.class).toArray(new Class<?>[0]));
        FutureTask<Object> call = new FutureTask<>(() -> target.invoke(bridge, (Object[]) args));
        new Thread(call, "JavaBridge").start();
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        settle();
        return call.get();
    }

    /**
     * Taps the link showing [text] on the web page on top, a link to a file: as a WebView does, it
     * hands the link's URL with the type and length the server answers to the page's download
     * listener (the page is read from the WebView's URL, since no page loads under Robolectric).
     */
    public void clickPageDownload(String text) throws Exception {
        WebView view = webView();
        URL page = new URL(view.getUrl());
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(html);
        if (!link.find()) {
            throw new IllegalArgumentException("no link " + text + " on " + page);
        }
        URL target = new URL(page, link.group(1));
        URLConnection file = target.openConnection();
        String type = file.getContentType();
        long length = file.getContentLengthLong();
        file.getInputStream().close();
        shadowOf(view).getDownloadListener().onDownloadStart(target.toString(),
                view.getSettings().getUserAgentString(), null, type, length);
        settle();
    }

    /**
     * Loads the page of the WebView on top as a WebView does (no page loads under Robolectric): asks
     * its client for the document (shouldInterceptRequest; else it is fetched from its URL), tells
     * the client the page started and finished, lets the game settle and returns the document.
     */
    public String loadPage() throws Exception {
        WebView web = webView();
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse served = client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        byte[] document;
        try (InputStream in = served != null ? served.getData() : new URL(url).openStream()) {
            document = in.readAllBytes();
        }
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        settle();
        return new String(document, StandardCharsets.UTF_8);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The latest dialog still showing over the top activity, if any. */
    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top())) {
                return dialog;
            }
        }
        return null;
    }

    /** A description of the activity or dialog now on top and the texts of its visible views. */
    public String describeTop() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.append("dialog ").append(dialog.getClass().getName())
                    .append(" over ").append(top().getClass().getName()).append('\n');
        } else {
            out.append("activity ").append(top().getClass().getName()).append('\n');
        }
        describe(topRoot(), out, "  ");
        return out.toString();
    }

    /** The texts of the visible views on top, in layout order. */
    public List<String> topTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(topRoot(), texts);
        return texts;
    }

    /** Whether the top shows the ad core stand-in's placeholder ad image (stubs/host/standin/ad_image.png). */
    public boolean topShowsAdImage() {
        return describeTop().contains("ImageView: ad image");
    }

    private static boolean isAdImage(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == AD_IMAGE_COLOR;
    }

    private View topRoot() {
        Dialog dialog = topDialog();
        if (dialog != null && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private static void drainGameThread() {
        CountDownLatch latch = new CountDownLatch(1);
        CocosHelper.runOnGameThread(latch::countDown);
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether another thread is running Java code (not parked, sleeping or waiting in native code). */
    private static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE
                    && stack.length > 0 && !stack[0].isNativeMethod()) {
                return true;
            }
        }
        return false;
    }

    /** The window manager's part: the top activity's window is visible and has the focus, the others not. */
    private static void showOnTop(ActivityController<? extends Activity> controller, boolean top) {
        ViewRootImpl root = controller.get().getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility", ClassParameter.from(boolean.class, top));
        }
        controller.windowFocusChanged(top);
    }

    private boolean takeStartedActivities() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            changed = true;
            Class<? extends Activity> target = ownActivity(intent);
            if (target == null) {
                outsideIntents.add(intent);
                System.out.println("[started] " + intent);
                continue;
            }
            ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
            previous.pause();
            showOnTop(previous, false);
            startedIntents.add(intent);
            stack.add(Robolectric.buildActivity(target, new Intent(intent)).setup());
            previous.stop();
            showOnTop(stack.get(stack.size() - 1), true);
        }
        return changed;
    }

    private boolean dropFinishedActivities() {
        boolean changed = false;
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            Intent started = startedIntents.remove(startedIntents.size() - 1);
            finished.pause();
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.restart().start();
            try {
                shadowOf(below.get()).receiveResult(started, shadowOf(finished.get()).getResultCode(),
                        shadowOf(finished.get()).getResultIntent());
            } catch (NullPointerException notStartedForResult) {
                // started with startActivity: no result to hand on
            }
            below.resume();
            showOnTop(below, true);
            finished.stop().destroy();
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> ownActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ActivityInfo info = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
            if (info == null || !RuntimeEnvironment.getApplication().getPackageName().equals(info.packageName)) {
                return null;
            }
            component = new ComponentName(info.packageName, info.name);
        }
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView) {
            out.append(indent).append(view.getClass().getSimpleName()).append(isAdImage((ImageView) view) ? ": ad image\n" : "\n");
        } else if (view instanceof WebView) {
            out.append(indent).append("WebView: ").append(((WebView) view).getUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
