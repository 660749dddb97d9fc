/*
 * Tracks whether the host app is in the foreground by counting started activities and watching
 * screen on/off broadcasts. It forwards those transitions, activity creation and resume, and
 * deep-link and landing-page events as numbered facts to the core runtime through
 * AdnRuntimeCoreBridge. The single instance is wired up once by init on the main thread, which
 * registers the lifecycle callbacks and the screen receiver; destroy undoes this and drops all
 * listeners. Foreground changes are deduplicated through an atomic flag, then announced to the
 * core and to each registered AppStateListener. Events returned by the core are routed to
 * whichever telemetry sink is available.
 */
package com.tapsdk.tapad.internal.platform;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.runtime.AdnRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidLifecycleHost implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AndroidLifecycleHost";
    /**
     * Grace period before declaring background after the last started activity stops. If one
     * activity stops and another starts within 700 ms, as in an activity switch, the pending
     * change is cancelled and no background/foreground pair is emitted.
     */
    private static final long BACKGROUND_DELAY_MS = 700L;
    private static final AndroidLifecycleHost INSTANCE = new AndroidLifecycleHost();

    public interface AppStateListener {
        void onAppForeground();
        void onAppBackground();
    }

    /**
     * Bound to the main looper; used both to move init and destroy onto the main thread and to run
     * the delayed background check.
     */
    private final Handler mainHandler;
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final AtomicBoolean foreground = new AtomicBoolean();
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities between onActivityStarted and onActivityStopped; an empty set means no started
     * UI. Weak keys let an activity that was never removed drop out once it is collected.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private Application application;
    private BroadcastReceiver screenReceiver;
    private Runnable pendingBackground;
    /**
     * Volatile because it can be read off the main thread, for example from beginDeepLinkJump;
     * every update swaps in a new reference instead of mutating the old one.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean screenOff;

    private AndroidLifecycleHost() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static AndroidLifecycleHost getInstance() {
        return INSTANCE;
    }

    /**
     * Calls from other threads re-post themselves to the main thread with the application context.
     * Only the first call with an Application context registers anything; later calls, and
     * contexts that are not an Application, return without effect.
     */
    public void init(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext != null && Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> init(appContext));
            return;
        }
        if (!(appContext instanceof Application) || !initialized.compareAndSet(false, true)) {
            return;
        }
        Application app = (Application) appContext;
        application = app;
        app.registerActivityLifecycleCallbacks(this);
        registerScreenReceiver(appContext);

        // An activity may already be showing when init runs, so its onActivityStarted was missed;
        // seeding it here reports foreground until that activity stops.
        Activity startupActivity = ActivityUtil.getStackTopActivitySync();
        if (ActivityUtil.isActivityAlive(startupActivity)) {
            currentActivity = new WeakReference<>(startupActivity);
            startedActivities.add(startupActivity);
            updateForeground(true);
        }
    }

    /**
     * Mirrors init on the main thread and acts only while initialised, so a repeated destroy is a
     * no-op and a later init starts with no listeners.
     */
    public void destroy(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Context appContext = context == null ? null : context.getApplicationContext();
            mainHandler.post(() -> destroy(appContext));
            return;
        }
        if (!initialized.compareAndSet(true, false)) {
            return;
        }
        // Removes a scheduled background runnable so it cannot emit a background event after
        // teardown.
        cancelPendingBackground();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            unregisterScreenReceiver(application);
        }
        application = null;
        startedActivities.clear();
        currentActivity = new WeakReference<>(null);
        listeners.clear();
        // Set directly rather than through updateForeground, so destroy emits no background fact
        // and calls no listener.
        foreground.set(false);
    }

    public void addAppStateListener(AppStateListener listener) {
        // Null and already-registered listeners are ignored, so each listener is called once per
        // transition.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAppStateListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isAppInForeground() {
        return foreground.get();
    }

    /**
     * Prefers the last activity seen by the callbacks. If that activity is no longer alive, falls
     * back to the stack top and caches it. Returns null when neither is alive.
     */
    public Activity getCurrentActivity() {
        Activity activity = currentActivity.get();
        if (ActivityUtil.isActivityAlive(activity)) {
            return activity;
        }
        Activity top = ActivityUtil.getStackTopActivitySync();
        if (ActivityUtil.isActivityAlive(top)) {
            currentActivity = new WeakReference<>(top);
            return top;
        }
        return null;
    }

    /**
     * Runs the core projection synchronously on the calling thread, because the caller needs the
     * returned token. Returns the core's "token", or 0 when the call fails or omits it; confirm
     * and cancel ignore 0.
     */
    public long beginDeepLinkJump(String requestId, String trackId, String deeplinkUrl, boolean trackLanding) {
        JSONObject input = new JSONObject();
        try {
            Activity activity = getCurrentActivity();
            input.put("request_id", safe(requestId));
            input.put("track_id", safe(trackId));
            input.put("deeplink_url", safe(deeplinkUrl));
            input.put("activity_name", activityName(activity));
            input.put("track_landing", trackLanding);
        } catch (Throwable ignored) {
        }
        JSONObject output = project(4, input);
        return output == null ? 0L : output.optLong("token", 0L);
    }

    public void confirmDeepLinkJump(long token) {
        // A non-positive token means beginDeepLinkJump got no token, so the core is not contacted.
        if (token <= 0L) {
            return;
        }
        JSONObject input = new JSONObject();
        try {
            input.put("token", token);
            input.put("event_time_ms", System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
        // Synchronous like beginDeepLinkJump; only the events in the output are used.
        project(5, input);
    }

    public void cancelDeepLinkJump(long token) {
        if (token <= 0L) {
            return;
        }
        JSONObject input = new JSONObject();
        try {
            input.put("token", token);
        } catch (Throwable ignored) {
        }
        project(6, input);
    }

    /**
     * Landing loaded and closed share one payload shape and differ only by fact code; both are
     * queued on the runtime instead of running inline.
     */
    public void recordLandingLoaded(String requestId, String trackId, String landingUrl, boolean trackLanding, long durationMs) {
        projectNavigationFact(7, requestId, trackId, landingUrl, trackLanding, durationMs);
    }

    public void recordLandingClosed(String requestId, String trackId, String landingUrl, boolean trackLanding, long durationMs) {
        projectNavigationFact(8, requestId, trackId, landingUrl, trackLanding, durationMs);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Sent with no payload, so project adds only fact_code and product_id.
        projectAsync(1, null);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A started activity means the screen is in use, so the flag is reset before any
        // foreground fact reads it.
        screenOff = false;
        currentActivity = new WeakReference<>(activity);
        startedActivities.add(activity);
        // Cancelling first stops a background check scheduled by an earlier stop from firing after
        // this start.
        cancelPendingBackground();
        updateForeground(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        cancelPendingBackground();
        // Resume re-anchors the current activity and reports to the core again. The foreground
        // update is a no-op if onActivityStarted already set foreground.
        projectAsync(1, null);
        updateForeground(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the stop that empties the set schedules background; onActivityDestroyed removes an
        // activity without scheduling anything.
        startedActivities.remove(activity);
        if (startedActivities.isEmpty()) {
            scheduleBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        startedActivities.remove(activity);
        // Cleared only if it still points at this activity, so a newer current activity is kept.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    /**
     * Replaces any pending runnable. The runnable checks the set again when it runs and does
     * nothing if an activity has started since.
     */
    private void scheduleBackground() {
        cancelPendingBackground();
        pendingBackground = () -> {
            pendingBackground = null;
            if (startedActivities.isEmpty()) {
                updateForeground(false);
            }
        };
        mainHandler.postDelayed(pendingBackground, BACKGROUND_DELAY_MS);
    }

    private void cancelPendingBackground() {
        if (pendingBackground != null) {
            mainHandler.removeCallbacks(pendingBackground);
            pendingBackground = null;
        }
    }

    /**
     * Compare-and-set from the opposite state means repeated calls with the same value do nothing.
     * For example, after a resume following a start, foreground is already true and the call
     * returns at once. The core fact is queued, while listeners run synchronously on the caller's
     * thread; a throwing listener is skipped so the rest still run.
     */
    private void updateForeground(boolean nextForeground) {
        if (!foreground.compareAndSet(!nextForeground, nextForeground)) {
            return;
        }
        JSONObject input = new JSONObject();
        try {
            input.put("elapsed_realtime_ms", SystemClock.elapsedRealtime());
            input.put("event_time_ms", System.currentTimeMillis());
            input.put("screen_off", screenOff);
            // May fall back to the stack-top activity; "unknown" is recorded when none is alive.
            input.put("activity_name", activityName(getCurrentActivity()));
            input.put("package_name", application == null ? "" : application.getPackageName());
        } catch (Throwable ignored) {
        }
        projectAsync(nextForeground ? 2 : 3, input);
        for (AppStateListener listener : listeners) {
            try {
                if (nextForeground) {
                    listener.onAppForeground();
                } else {
                    listener.onAppBackground();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes fact_code and product_id into the given object in place, sends it through the
     * platform-lifecycle operation, delivers any "events" array from the output, and returns the
     * output. An unsuccessful result or any exception yields null, so no caller sees a throw.
     */
    private JSONObject project(int factCode, JSONObject input) {
        try {
            JSONObject request = input == null ? new JSONObject() : input;
            request.put("fact_code", factCode);
            request.put("product_id", 2);
            AdnRuntimeCoreBridge.Result result = AdnRuntimeCoreBridge.projectPlatformLifecycle(request);
            if (!result.isSuccess()) {
                return null;
            }
            deliverCoreEvents(result.output.optJSONArray("events"));
            return result.output;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void projectAsync(int factCode, JSONObject input) {
        // Runs on DirichletRuntime's queue; the output is discarded, and only its events are
        // delivered.
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> project(factCode, input));
    }

    private void projectNavigationFact(int factCode,
                                       String requestId,
                                       String trackId,
                                       String landingUrl,
                                       boolean trackLanding,
                                       long durationMs) {
        JSONObject input = new JSONObject();
        try {
            input.put("request_id", safe(requestId));
            input.put("track_id", safe(trackId));
            input.put("landing_url", safe(landingUrl));
            input.put("track_landing", trackLanding);
            // Negative durations are clamped to 0, so -5 is sent as 0.
            input.put("duration_ms", Math.max(0L, durationMs));
        } catch (Throwable ignored) {
        }
        projectAsync(factCode, input);
    }

    private void registerScreenReceiver(Context context) {
        // Screen off forces background at once, bypassing the 700 ms delay even while activities
        // are started. Screen on or unlock restores foreground only if some activity is still
        // started; otherwise foreground waits for the next onActivityStarted.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                String action = intent == null ? null : intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    screenOff = true;
                    updateForeground(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    screenOff = false;
                    if (!startedActivities.isEmpty()) {
                        updateForeground(true);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // From API 33 the not-exported flag is passed explicitly; older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(screenReceiver, filter);
            }
        } catch (Throwable t) {
            // If registration fails, the field is nulled so destroy skips unregistering. Activity
            // tracking still works, just without screen events.
            screenReceiver = null;
        }
    }

    private void unregisterScreenReceiver(Context context) {
        // The field is cleared before unregistering, so a second call finds null and returns;
        // unregister errors are swallowed.
        BroadcastReceiver receiver = screenReceiver;
        screenReceiver = null;
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

    private static String activityName(Activity activity) {
        return activity == null ? "unknown" : activity.getClass().getName();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Without an envelope sink, the whole array goes to AdnTelemetryHost in one call. Otherwise
     * each element is reported on its own, and optJSONObject passes null for entries that are not
     * objects.
     */
    private static void deliverCoreEvents(JSONArray events) {
        if (events == null || events.length() == 0) {
            return;
        }
        if (!CoreMediationTelemetryBridge.hasEnvelopeSink()) {
            AdnTelemetryHost.deliverCoreEvents(events);
            return;
        }
        for (int i = 0; i < events.length(); i++) {
            CoreMediationTelemetryBridge.report(events.optJSONObject(i));
        }
    }
}
