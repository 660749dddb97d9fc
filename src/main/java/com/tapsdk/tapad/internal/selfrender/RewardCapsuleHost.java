/*
 * Shows a reward exit-guard overlay on top of whichever foreground Activity a session chooses, and
 * redraws it from JSON snapshots. The callers use string session ids with start, render, close and
 * stop. Each call is funnelled onto the main thread and routed to a Session kept in a map. A
 * Session watches Activity lifecycle callbacks and picks a usable Activity other than the one
 * passed to start. It adds a PassThroughFrameLayout holding an ExitGuardView to that Activity's
 * decor view, and reports attach, resume, pause, click and close results through Callback.
 * ExitGuardView chooses between a capsule (variants A and B), a top or bottom progress bar, and an
 * accelerate prompt based on Snapshot.variant. It animates the switch into the completed state,
 * and its nested View subclasses paint everything in dp or design units.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.AndroidDeviceFacts;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.view.RewardExitGuardNativeSurface;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide entry point. Every public method returns early on an empty session id and does the
 * real work inside runOnMain, so the sessions map and every Session field are only touched on the
 * main thread.
 */
public final class RewardCapsuleHost {

    /**
     * Single shared instance, so sessions started from different callers all share one map and one
     * main-thread Handler.
     */
    private static final RewardCapsuleHost INSTANCE = new RewardCapsuleHost();
    /**
     * Used twice: as the first retry delay for attaching after start, and as the wait between
     * calling finish() and checking whether the Activity actually went away.
     */
    private static final long CLOSE_CHECK_DELAY_MS = 150L;
    /**
     * Height of the touchable progress-bar frame. It is twice the drawn completed bar height, so
     * the frame reaches 24dp past the bar on one side.
     */
    private static final float TOP_PROGRESS_TOUCH_HEIGHT_DP = 48f;
    /**
     * Height the completed top bar grows to when drawn. It is also the vertical band used to
     * centre the completed label and to place the bottom pivot.
     */
    private static final float TOP_PROGRESS_COMPLETED_HEIGHT_DP = 24f;

    public static RewardCapsuleHost getInstance() {
        return INSTANCE;
    }

    /**
     * Main-looper handler shared by runOnMain and every delayed retry and close check that
     * sessions post.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Live sessions keyed by session id. There is no locking because every read and write happens
     * inside a runOnMain task.
     */
    private final Map<String, Session> sessions = new HashMap<>();

    /**
     * The Application is resolved on the caller's thread; without one, or with an empty id, the
     * call does nothing and no callback fires. The Activity given here is stored as the session's
     * launchActivity, which is then excluded from every attach and close choice.
     */
    public void start(Context ctx, String sessionId, Activity target, Callback callback) {
        Application app = application(ctx, target);
        if (app == null || TextUtils.isEmpty(sessionId)) {
            return;
        }
        runOnMain(() -> {
            // Any earlier session with the same id is stopped first. This unregisters its
            // lifecycle callbacks and removes its overlay, so two overlays never share an id.
            stopOnMain(sessionId);
            Session session = new Session(app, sessionId, target, callback);
            sessions.put(sessionId, session);
            session.start();
        });
    }

    /**
     * A render for an unknown or already stopped id is dropped silently. The snapshot is not
     * queued for a later start.
     */
    public void render(Context ctx, String sessionId, JSONObject payload) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        // Parsing runs on the calling thread, before the hop to the main thread. A null or partial
        // payload still yields a Snapshot built from defaults.
        Snapshot snapshot = Snapshot.from(payload);
        runOnMain(() -> {
            Session session = sessions.get(sessionId);
            if (session != null) {
                session.render(snapshot);
            }
        });
    }

    /**
     * Only begins finishing Activities; the session stays in the map until stop or until its
     * target Activity is destroyed.
     */
    public void close(Context ctx, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        runOnMain(() -> {
            Session session = sessions.get(sessionId);
            if (session != null) {
                session.close();
            }
        });
    }

    /**
     * Removal is posted like every other operation, so a stop issued after a render from a
     * background thread runs after that render.
     */
    public void stop(Context ctx, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        runOnMain(() -> stopOnMain(sessionId));
    }

    /**
     * The entry is removed before Session.stop runs. If teardown is re-entered through
     * onActivityDestroyed for the same id, the lookup then finds nothing.
     */
    private void stopOnMain(String sessionId) {
        // Returns null when the id was never started or was already stopped; both cases are
        // no-ops.
        Session session = sessions.remove(sessionId);
        if (session != null) {
            session.stop();
        }
    }

    /**
     * Runs inline when already on the main looper, so calls made on the main thread take effect
     * before they return. Calls from other threads are posted in call order.
     */
    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            main.post(task);
        }
    }

    /**
     * Prefers the given Activity's Application. Otherwise it falls back to the context's
     * application context, and only when that object is really an Application.
     */
    private static Application application(Context ctx, Activity target) {
        if (target != null) {
            return target.getApplication();
        }
        Context app = ctx == null ? null : ctx.getApplicationContext();
        return app instanceof Application ? (Application) app : null;
    }

    /**
     * Color.parseColor throws on empty or malformed strings. For example, the empty default used
     * for capsule_progress lands here and returns the supplied fallback, which is the accent
     * colour.
     */
    private static int color(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Limits a value to 0..1, so lerp with an easing curve that overshoots, such as a 1.35 control
     * point, is cut off at the target value. NaN is not replaced here.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Linear interpolation with the fraction clamped first. For example, lerp(0, 10, 1.3) gives 10
     * and lerp(0, 10, -0.2) gives 0.
     */
    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * clamp(progress);
    }

    /**
     * Rounds the interpolated value. For example, lerpInt(30, 108, 0.5) gives 69.
     */
    private static int lerpInt(int from, int to, float progress) {
        return Math.round(lerp(from, to, progress));
    }

    /**
     * Blends each ARGB channel separately, alpha included. Halfway between an alpha of 51 and an
     * alpha of 255 gives alpha 153.
     */
    private static int blendColor(int from, int to, float progress) {
        float value = clamp(progress);
        return Color.argb(
                lerpInt(Color.alpha(from), Color.alpha(to), value),
                lerpInt(Color.red(from), Color.red(to), value),
                lerpInt(Color.green(from), Color.green(to), value),
                lerpInt(Color.blue(from), Color.blue(to), value));
    }

    /**
     * Only alpha is scaled and RGB is kept. withAlpha(c, 0f) gives a fully transparent version of
     * the same hue, which gradient stops can fade towards.
     */
    private static int withAlpha(int color, float alphaScale) {
        return Color.argb(
                Math.round(Color.alpha(color) * clamp(alphaScale)),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    /**
     * Builds a pill that is square on the side touching the screen edge. The radii pairs run
     * top-left, top-right, bottom-right, bottom-left, so floatingAtLeft squares the left corners
     * and rounds the right ones. A radius of half the height gives full semicircle ends.
     */
    private static void buildAttachedPath(Path path, RectF rect, boolean floatingAtLeft) {
        float radius = Math.max(0f, rect.height() / 2f);
        path.reset();
        path.addRoundRect(rect,
                floatingAtLeft
                        ? new float[]{0f, 0f, radius, radius, radius, radius, 0f, 0f}
                        : new float[]{radius, radius, 0f, 0f, 0f, 0f, radius, radius},
                Path.Direction.CW);
    }

    /**
     * Maps NaN and infinities to 0 and clamps the rest to 0..100, so 150 becomes 100 and -5
     * becomes 0.
     */
    private static float percent(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0f;
        }
        return (float) Math.max(0.0d, Math.min(100.0d, value));
    }

    /**
     * Turns null into an empty string, so label and URL comparisons never have to check for null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the top system inset in pixels, used to push content below the status bar. A null
     * Activity gives 0.
     */
    private static int safeTop(Activity activity) {
        if (activity == null) {
            return 0;
        }
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        // -1 marks "insets unavailable", for example before the decor view is attached. That value
        // sends the code into the fallback below.
        int inset = decor == null || decor.getRootWindowInsets() == null
                ? -1
                : decor.getRootWindowInsets().getSystemWindowInsetTop();
        // Falls back to the top of the visible display frame. If neither source is available the
        // result stays -1, which the max below turns into 0.
        if (inset < 0 && decor != null) {
            Rect visible = new Rect();
            decor.getWindowVisibleDisplayFrame(visible);
            inset = visible.top;
        }
        return Math.max(0, inset);
    }

    /**
     * 从 JSON 载荷解析出的渲染快照。
     */
    public static final class Snapshot {
        /**
         * One of "A", "B", "TOP_PROGRESS" or "TOP_PROGRESS_ACCELERATE" selects what ExitGuardView
         * draws; it is compared without regard to case, and any other value shows nothing.
         */
        final String variant;
        /**
         * Checked only by Session, together with its resumed flag, to decide whether the whole
         * overlay is visible. ExitGuardView itself ignores this flag.
         */
        final boolean visible;
        final boolean completed;
        /**
         * Fraction from 0 to 1 after parsing. It drives the capsule fill, the ring sweep, the top
         * fill width and where the top character sits.
         */
        final float progress;
        /**
         * Never negative after parsing. The capsule label still shows at least 1 while the
         * snapshot is not completed.
         */
        final int remainingSeconds;
        final int accentColor;
        final int capsuleBackgroundColor;
        final int capsuleProgressColor;
        final int capsuleCompletedColor;
        final int capsuleRingTrackColor;
        final int capsuleBorderColor;
        final int capsuleGlowColor;
        final int topTrackColor;
        final int topProgressColor;
        final int topCompletedTrackColor;
        final int topCompletedColor;
        final int accelerateOrbAccentColor;
        final int accelerateBadgeAccentColor;
        final int accelerateBackgroundColor;
        final int accelerateBorderColor;
        final int accelerateTextColor;
        final int accelerateGlyphColor;
        final int accelerateHighlightColor;
        final int accelerateGlowColor;
        final String characterUrl;
        /**
         * True only when progress_position is "BOTTOM", in any case. Any other value, or a missing
         * one, keeps the bar at the top.
         */
        final boolean progressAtBottom;
        /**
         * Percent of view height from 0 to 100, used as the gap from the chosen screen edge by
         * both the bar and the accelerate prompt.
         */
        final float progressMarginPercent;
        final boolean floatingAtLeft;
        /**
         * Percent of view height from 0 to 100, added below the status-bar inset to get the
         * capsule's top.
         */
        final float floatingTopMarginPercent;
        final boolean accelerateVisible;
        final boolean accelerateReady;
        /**
         * Only "DROPPING" is treated specially by AccelerateSurface; every other phase draws the
         * expanded capsule form.
         */
        final String acceleratePhase;
        /**
         * The four progress fields below are all clamped to 0..1 at parse time.
         */
        final float dropProgress;
        final float morphProgress;
        final float expansionProgress;
        final float readyTransitionProgress;
        /**
         * Never negative. AccelerateSurface offsets it by fixed amounts to time the dot fade,
         * badge entrance and text entrance.
         */
        final long sinceTriggerMs;
        final String accelerateText;

        /**
         * Stores values exactly as given. Clamping and defaults are applied only in from(), so
         * direct callers must pass values that are already in range.
         */
        public Snapshot(
                boolean visible,
                int remainingSeconds,
                float progress,
                boolean completed,
                String variant,
                int accentColor,
                int capsuleBackgroundColor,
                int capsuleProgressColor,
                int capsuleCompletedColor,
                int capsuleRingTrackColor,
                int capsuleBorderColor,
                int capsuleGlowColor,
                int topTrackColor,
                int topProgressColor,
                int topCompletedTrackColor,
                int topCompletedColor,
                int accelerateOrbAccentColor,
                int accelerateBadgeAccentColor,
                int accelerateBackgroundColor,
                int accelerateBorderColor,
                int accelerateTextColor,
                int accelerateGlyphColor,
                int accelerateHighlightColor,
                int accelerateGlowColor,
                String characterUrl,
                boolean progressAtBottom,
                float progressMarginPercent,
                boolean floatingAtLeft,
                float floatingTopMarginPercent,
                boolean accelerateVisible,
                boolean accelerateReady,
                String acceleratePhase,
                float dropProgress,
                float morphProgress,
                float expansionProgress,
                float readyTransitionProgress,
                long sinceTriggerMs,
                String accelerateText
        ) {
            this.visible = visible;
            this.remainingSeconds = remainingSeconds;
            this.progress = progress;
            this.completed = completed;
            this.variant = variant;
            this.accentColor = accentColor;
            this.capsuleBackgroundColor = capsuleBackgroundColor;
            this.capsuleProgressColor = capsuleProgressColor;
            this.capsuleCompletedColor = capsuleCompletedColor;
            this.capsuleRingTrackColor = capsuleRingTrackColor;
            this.capsuleBorderColor = capsuleBorderColor;
            this.capsuleGlowColor = capsuleGlowColor;
            this.topTrackColor = topTrackColor;
            this.topProgressColor = topProgressColor;
            this.topCompletedTrackColor = topCompletedTrackColor;
            this.topCompletedColor = topCompletedColor;
            this.accelerateOrbAccentColor = accelerateOrbAccentColor;
            this.accelerateBadgeAccentColor = accelerateBadgeAccentColor;
            this.accelerateBackgroundColor = accelerateBackgroundColor;
            this.accelerateBorderColor = accelerateBorderColor;
            this.accelerateTextColor = accelerateTextColor;
            this.accelerateGlyphColor = accelerateGlyphColor;
            this.accelerateHighlightColor = accelerateHighlightColor;
            this.accelerateGlowColor = accelerateGlowColor;
            this.characterUrl = characterUrl;
            this.progressAtBottom = progressAtBottom;
            this.progressMarginPercent = progressMarginPercent;
            this.floatingAtLeft = floatingAtLeft;
            this.floatingTopMarginPercent = floatingTopMarginPercent;
            this.accelerateVisible = accelerateVisible;
            this.accelerateReady = accelerateReady;
            this.acceleratePhase = acceleratePhase;
            this.dropProgress = dropProgress;
            this.morphProgress = morphProgress;
            this.expansionProgress = expansionProgress;
            this.readyTransitionProgress = readyTransitionProgress;
            this.sinceTriggerMs = sinceTriggerMs;
            this.accelerateText = accelerateText;
        }

        /**
         * Builds a snapshot where every missing key has a default. A null payload, or a missing
         * visual, layout or accelerate object, is replaced by an empty JSONObject, so each opt
         * call returns its default and nothing throws.
         */
        public static Snapshot from(JSONObject raw) {
            JSONObject payload = raw == null ? new JSONObject() : raw;
            JSONObject visual = payload.optJSONObject("visual");
            JSONObject layout = payload.optJSONObject("layout");
            JSONObject accelerate = payload.optJSONObject("accelerate");
            // The three sections are replaced separately. A payload that has only "visual" still
            // gets default layout and accelerate values.
            if (visual == null) {
                visual = new JSONObject();
            }
            if (layout == null) {
                layout = new JSONObject();
            }
            if (accelerate == null) {
                accelerate = new JSONObject();
            }
            // The accent is parsed first because many colours whose default string is empty fall
            // back to it. For example, {"visual":{"accent":"#FF0000"}} makes the capsule progress,
            // glow and top progress colours red.
            int accent = color(visual.optString("accent", "#00CDBA"), Color.rgb(0, 205, 186));
            // Colour keys with a non-empty default string also pass a matching parsed fallback, so
            // an unparsable value still gives the same colour as when the key is missing.
            return new Snapshot(
                    payload.optBoolean("visible", false),
                    Math.max(0, payload.optInt("remaining_seconds", 0)),
                    clamp((float) payload.optDouble("progress", 0.0d)),
                    payload.optBoolean("completed", false),
                    payload.optString("variant", "A"),
                    accent,
                    color(visual.optString("capsule_background", "#002824"), Color.rgb(0, 40, 36)),
                    color(visual.optString("capsule_progress", ""), accent),
                    color(visual.optString("capsule_completed", ""), accent),
                    color(visual.optString("capsule_ring_track", "#75FFFFFF"), Color.argb(117, 255, 255, 255)),
                    color(visual.optString("capsule_border", "#FFFFFFFF"), Color.WHITE),
                    color(visual.optString("capsule_glow", ""), accent),
                    color(visual.optString("top_track", "#33FFFFFF"), Color.argb(51, 255, 255, 255)),
                    color(visual.optString("top_progress", ""), accent),
                    color(visual.optString("top_completed_track", "#373737"), Color.rgb(55, 55, 55)),
                    color(visual.optString("top_completed", ""), accent),
                    color(visual.optString("accelerate_orb_accent", ""), accent),
                    color(visual.optString("accelerate_badge_accent", ""), accent),
                    color(visual.optString("accelerate_background", "#8A000000"), Color.argb(138, 0, 0, 0)),
                    color(visual.optString("accelerate_border", "#FFFFFFFF"), Color.WHITE),
                    color(visual.optString("accelerate_text", "#FFFFFFFF"), Color.WHITE),
                    color(visual.optString("accelerate_glyph", "#FFFFFFFF"), Color.WHITE),
                    color(visual.optString("accelerate_highlight", "#47FFFFFF"), Color.argb(71, 255, 255, 255)),
                    color(visual.optString("accelerate_glow", "#00000000"), Color.TRANSPARENT),
                    safe(visual.optString("character_url", "")),
                    "BOTTOM".equalsIgnoreCase(layout.optString("progress_position", "TOP")),
                    percent(layout.optDouble("progress_margin_percent", 0.0d)),
                    "LEFT".equalsIgnoreCase(layout.optString("floating_position", "RIGHT")),
                    percent(layout.optDouble("floating_top_margin_percent", 12.31527093596059d)),
                    accelerate.optBoolean("visible", false),
                    accelerate.optBoolean("ready", false),
                    accelerate.optString("phase", "HIDDEN"),
                    clamp((float) accelerate.optDouble("drop_progress", 0.0d)),
                    clamp((float) accelerate.optDouble("morph_progress", 0.0d)),
                    clamp((float) accelerate.optDouble("expansion_progress", 0.0d)),
                    clamp((float) accelerate.optDouble("ready_transition_progress", 0.0d)),
                    Math.max(0L, accelerate.optLong("since_trigger_ms", 0L)),
                    accelerate.optString("text", "")
            );
        }
    }

    /**
     * Describes the process and Activity a callback refers to. Null names are stored as empty
     * strings.
     */
    public static final class HostEvent {
        public final int processId;
        public final String processName;
        public final String activityName;

        public HostEvent(int processId, String processName, String activityName) {
            this.processId = processId;
            this.processName = safe(processName);
            this.activityName = safe(activityName);
        }
    }

    /**
     * Every method is called on the main thread, from lifecycle callbacks, attach, the click
     * lambda or close checks.
     */
    public interface Callback {
        void onHostAttached(HostEvent event);

        void onHostResumed(HostEvent event);

        void onHostPaused(HostEvent event);

        void onHostClick(HostEvent event);

        /**
         * Each Session.close call ends in exactly one call here. It reports dismissed=false with
         * "no_dismiss_target" when no candidate could be finished, or dismissed=true with an empty
         * reason for the Activity that finished.
         */
        void onCloseResult(HostEvent event, boolean dismissed, String reason);
    }

    /**
     * 每个 sessionId 对应一个 session，负责跟踪宿主 Activity 并挂载浮层。
     */
    public final class Session implements Application.ActivityLifecycleCallbacks {
        /**
         * Key under which this session sits in the outer sessions map. onActivityDestroyed uses it
         * to remove itself.
         */
        final String sessionId;
        final Application application;
        final Context context;
        /**
         * Held weakly and always excluded: addCandidate skips it and usable rejects it, so the
         * overlay is never placed on it and close never finishes it.
         */
        final WeakReference<Activity> launchActivity;
        final Callback callback;
        /**
         * Activities seen through lifecycle callbacks, oldest first, with no duplicates by
         * identity and never the launch Activity. They are weak so collected Activities simply
         * drop out.
         */
        final List<WeakReference<Activity>> candidates = new ArrayList<>();

        /**
         * Uses the current target. Once the target has been collected the event carries an empty
         * Activity name.
         */
        public HostEvent event() {
            return event(target.get());
        }

        public HostEvent event(Activity activity) {
            return new HostEvent(android.os.Process.myPid(), AndroidDeviceFacts.processName(context), activity == null ? "" : activity.getClass().getName());
        }

        /**
         * Last Activity reported resumed and not paused or destroyed since. usable accepts it even
         * when it lacks window focus.
         */
        WeakReference<Activity> resumed = new WeakReference<>(null);
        /**
         * Activity whose decor view holds the overlay. It is set only when attaching succeeds.
         */
        WeakReference<Activity> target = new WeakReference<>(null);
        PassThroughFrameLayout overlay;
        /**
         * The ExitGuardView inside the overlay. It is null both before attaching and after detach.
         */
        ExitGuardView control;
        Snapshot snapshot;
        /**
         * Ensures onHostAttached is sent at most once per session.
         */
        boolean attachedSent;
        /**
         * Tracks whether the target is treated as in the foreground. The overlay may only be
         * VISIBLE while this is true, and it stops onHostResumed or onHostPaused from repeating.
         */
        boolean resumedSent;
        /**
         * Set once by stop. It blocks further attach attempts, including retries already posted,
         * and makes the click action do nothing.
         */
        boolean stopped;

        /**
         * Keeps the application context rather than an Activity, so building host events does not
         * hold any Activity strongly.
         */
        public Session(Application application, String sessionId, Activity launchActivity, Callback callback) {
            this.application = application;
            this.context = application.getApplicationContext();
            this.sessionId = sessionId;
            this.launchActivity = new WeakReference<>(launchActivity);
            this.callback = callback;
        }

        /**
         * Registers for lifecycle callbacks before anything else so no resume is missed. It then
         * seeds the resumed Activity from AndroidLifecycleHost and tries to attach now and again
         * at 150, 500 and 1000 ms, because a fresh Activity may not yet be usable. Each retry is a
         * no-op once an overlay exists or the session has stopped.
         */
        public void start() {
            application.registerActivityLifecycleCallbacks(this);
            Activity current = AndroidLifecycleHost.getInstance().getCurrentActivity();
            if (current != null) {
                resumed = new WeakReference<>(current);
                addCandidate(current);
            }
            // An attempt can fail silently when the only live Activity is the launch Activity or
            // has no focus. The later retries and onActivityResumed cover that case.
            attachIfPossible();
            main.postDelayed(this::attachIfPossible, CLOSE_CHECK_DELAY_MS);
            main.postDelayed(this::attachIfPossible, 500L);
            main.postDelayed(this::attachIfPossible, 1000L);
        }

        /**
         * The latest snapshot is always kept, even before attaching, so attachIfPossible can
         * replay it.
         */
        public void render(Snapshot incoming) {
            snapshot = incoming;
            if (control != null) {
                control.render(incoming);
                // Visibility needs both a resumed target and snapshot.visible. A visible snapshot
                // that arrives while the host is paused stays INVISIBLE until onActivityResumed.
                control.setVisibility(resumedSent && incoming.visible ? View.VISIBLE : View.INVISIBLE);
                if (overlay != null) {
                    // Refreshed on every render because ExitGuardView only exposes an interactive
                    // child once the snapshot is completed. Before that the overlay passes all
                    // touches through.
                    overlay.setInteractiveView(control.interactiveView());
                }
            }
        }

        /**
         * Builds the ordered list of candidates now; closeTarget then walks it one entry at a time
         * across delayed checks.
         */
        public void close() {
            closeTarget(closeTargets(), 0);
        }

        /**
         * Safe to call more than once. Later calls return at once, so a stop triggered from
         * onActivityDestroyed after an explicit stop does nothing.
         */
        public void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            try {
                // An exception from unregistering is swallowed so the overlay is still detached
                // and the candidate list still cleared.
                application.unregisterActivityLifecycleCallbacks(this);
            } catch (Throwable ignored) {
            }
            // Candidates are cleared after detaching. A close check that is already pending still
            // holds its own list and can still report.
            detach();
            candidates.clear();
        }

        /**
         * Attaches at most once per session: after the first success, overlay stays non-null until
         * stop. It quietly gives up when no usable Activity exists or the decor view is not a
         * ViewGroup.
         */
        public void attachIfPossible() {
            // Stopped sessions and sessions that already have an overlay return here; the delayed
            // retries posted by start depend on this guard.
            if (stopped || overlay != null) {
                return;
            }
            // Picks among the resumed Activity, the global current Activity and recent candidates,
            // in that order.
            Activity activity = resolveTarget();
            if (!usable(activity)) {
                return;
            }
            View decor = activity.getWindow().getDecorView();
            if (!(decor instanceof ViewGroup)) {
                return;
            }
            // The root fills the decor view and is added last, so it sits above the Activity's
            // content and sees touches first.
            PassThroughFrameLayout root = new PassThroughFrameLayout(activity);
            root.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // Clipping is turned off so the capsule glow surface can extend 32dp beyond the
            // capsule's own frame.
            root.setClipChildren(false);
            root.setClipToPadding(false);
            // The click lambda reads the session's fields when it runs, so it follows the newest
            // snapshot, not the one that existed at attach time.
            ExitGuardView native_ = new ExitGuardView(
                    activity,
                    () -> {
                        // Clicks before completion, or after stop, are dropped. Only a completed
                        // snapshot produces onHostClick.
                        if (!stopped && snapshot != null && snapshot.completed) {
                            callback.onHostClick(event());
                        }
                    }
            );
            root.addView(native_, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            ((ViewGroup) decor).addView(root);
            // The target is set only after the view has been added to the decor view, so pause and
            // resume events match the Activity that really hosts the overlay.
            target = new WeakReference<>(activity);
            addCandidate(activity);
            overlay = root;
            control = native_;
            // The target counts as resumed if it is the recorded resumed Activity or already has
            // window focus. This decides whether onHostResumed fires just below.
            resumedSent = activity == resumed.get() || activity.hasWindowFocus();
            // With no snapshot yet, the guard stays INVISIBLE. Otherwise the stored snapshot is
            // replayed, which also sets visibility and the interactive view.
            if (snapshot == null) {
                native_.setVisibility(View.INVISIBLE);
            } else {
                render(snapshot);
            }
            // onHostAttached always comes before the first onHostResumed because the two checks
            // run in this order.
            if (!attachedSent) {
                attachedSent = true;
                callback.onHostAttached(event());
            }
            // If this sends onHostResumed, a later onActivityResumed for the same target sends
            // nothing more, because resumedSent is already true.
            if (resumedSent) {
                callback.onHostResumed(event());
            }
        }

        /**
         * Clears the fields before removing the view, so any later render only stores the snapshot
         * and does not touch removed views.
         */
        public void detach() {
            PassThroughFrameLayout currentOverlay = overlay;
            // control.clear cancels running animators and pending image loads before the view
            // leaves the hierarchy.
            overlay = null;
            if (control != null) {
                control.clear();
            }
            control = null;
            if (currentOverlay == null) {
                return;
            }
            // The overlay may already be gone from the hierarchy along with its window; then there
            // is nothing to remove.
            ViewGroup parent = currentOverlay.getParent() instanceof ViewGroup ? (ViewGroup) currentOverlay.getParent() : null;
            if (parent != null) {
                parent.removeView(currentOverlay);
            }
        }

        /**
         * Returns the first usable Activity, or null. It checks the recorded resumed Activity,
         * then the globally tracked current Activity, then candidates from newest to oldest.
         */
        public Activity resolveTarget() {
            Activity currentResumed = resumed.get();
            if (usable(currentResumed)) {
                return currentResumed;
            }
            // When the global Activity is accepted it also becomes the recorded resumed Activity,
            // which makes usable accept it later even without focus.
            Activity global = AndroidLifecycleHost.getInstance().getCurrentActivity();
            if (usable(global)) {
                resumed = new WeakReference<>(global);
                return global;
            }
            // Walking backwards prefers the most recently seen Activity.
            for (int i = candidates.size() - 1; i >= 0; i--) {
                Activity activity = candidates.get(i).get();
                if (usable(activity)) {
                    return activity;
                }
            }
            return null;
        }

        /**
         * Order of finish attempts: the overlay's target, then the resumed Activity, then
         * candidates oldest first. Each Activity appears once and only if usable right now.
         */
        public List<Activity> closeTargets() {
            ArrayList<Activity> result = new ArrayList<>();
            addIfUsable(result, target.get());
            addIfUsable(result, resumed.get());
            for (WeakReference<Activity> ref : candidates) {
                addIfUsable(result, ref.get());
            }
            return result;
        }

        /**
         * Finishes the Activity at index and checks 150 ms later whether it went away. If not, it
         * moves to the next entry. For example, with targets [A, B] where A.finish() throws, it
         * tries B; if B is finishing at the check, the dismissed result names B.
         */
        public void closeTarget(List<Activity> targets, int index) {
            if (index >= targets.size()) {
                callback.onCloseResult(event(), false, "no_dismiss_target");
                return;
            }
            Activity activity = targets.get(index);
            if (!usable(activity)) {
                closeTarget(targets, index + 1);
                return;
            }
            // A failure in finish() moves on to the next target at once instead of waiting for the
            // check.
            try {
                activity.finish();
            } catch (Throwable ignored) {
                closeTarget(targets, index + 1);
                return;
            }
            // The check is delayed because finish() only requests the change; isFinishing or the
            // utility's liveness check may reflect it only a little later.
            main.postDelayed(() -> {
                // Success means the Activity is either reported not alive by the utility or
                // isFinishing. Otherwise the chain moves on, and an empty remainder ends in
                // "no_dismiss_target".
                if (!ActivityUtil.isActivityNotAlive(activity) && !activity.isFinishing()) {
                    closeTarget(targets, index + 1);
                    return;
                }
                callback.onCloseResult(event(activity), true, "");
            }, CLOSE_CHECK_DELAY_MS);
        }

        /**
         * Adds only usable Activities not already in the list, compared by identity, so
         * closeTargets holds no duplicates.
         */
        public void addIfUsable(List<Activity> activities, Activity activity) {
            if (!usable(activity)) {
                return;
            }
            for (Activity item : activities) {
                if (item == activity) {
                    return;
                }
            }
            activities.add(activity);
        }

        /**
         * Rejects Activities that the utility reports not alive and the launch Activity.
         * Duplicates by identity are also skipped, so callbacks for created, started and resumed
         * add an Activity once.
         */
        public void addCandidate(Activity activity) {
            if (ActivityUtil.isActivityNotAlive(activity) || activity == launchActivity.get()) {
                return;
            }
            for (WeakReference<Activity> existing : candidates) {
                if (existing.get() == activity) {
                    return;
                }
            }
            candidates.add(new WeakReference<>(activity));
        }

        /**
         * An Activity counts as usable when it is not the launch Activity, is reported alive, has
         * a decor view, and either holds window focus or is the recorded resumed Activity.
         */
        public boolean usable(Activity activity) {
            if (ActivityUtil.isActivityNotAlive(activity) || activity == launchActivity.get()) {
                return false;
            }
            Window window = activity.getWindow();
            View decor = window == null ? null : window.getDecorView();
            // The focus check lets an Activity that is in front but was never seen resuming, such
            // as one found through the global lookup, still qualify.
            return decor != null && (decor.hasWindowFocus() || activity == resumed.get());
        }

        /**
         * Only records the Activity. Attaching waits for onActivityResumed or a retry, because a
         * newly created Activity usually has neither focus nor a resumed state.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            addCandidate(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            addCandidate(activity);
        }

        /**
         * The resumed Activity is recorded before attaching so that usable and resolveTarget
         * accept it.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            resumed = new WeakReference<>(activity);
            addCandidate(activity);
            // May perform the first attach. In that case resumedSent is already set from the check
            // in attachIfPossible, and the block below is skipped.
            attachIfPossible();
            // Handles the target coming back to the front: the guard is shown only if the current
            // snapshot asks to be visible, and the host is told it resumed.
            if (activity == target.get() && !resumedSent) {
                resumedSent = true;
                if (control != null && snapshot != null && snapshot.visible) {
                    control.setVisibility(View.VISIBLE);
                }
                callback.onHostResumed(event());
            }
        }

        /**
         * Hides the guard and reports the pause only for the target, and only once per resume.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == target.get() && resumedSent) {
                resumedSent = false;
                if (control != null) {
                    control.setVisibility(View.INVISIBLE);
                }
                callback.onHostPaused(event());
            }
            // The resumed reference is cleared for any Activity that pauses, so usable no longer
            // accepts it without window focus.
            if (activity == resumed.get()) {
                resumed = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        /**
         * When the target itself is destroyed, the whole session is torn down and removed from the
         * map. Later render and close calls for this id are then ignored.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == resumed.get()) {
                resumed = new WeakReference<>(null);
            }
            // Destroying a non-target Activity leaves the session running, and its weak candidate
            // entry simply drops out.
            if (activity == target.get()) {
                stopOnMain(sessionId);
            }
        }
    }

    /**
     * Full-screen overlay root that claims no touches of its own. Touches go to the one
     * interactive child only when they start inside it; all others fall through to the Activity
     * beneath.
     */
    public static final class PassThroughFrameLayout extends FrameLayout {
        /**
         * Set by Session.render to the completed capsule or top bar. It is null while the snapshot
         * is not completed.
         */
        private View interactive;
        /**
         * Decided on ACTION_DOWN. It keeps the rest of a gesture that began on the interactive
         * view going to it, even if the finger leaves its bounds.
         */
        private boolean forwarding;

        public PassThroughFrameLayout(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
        }

        public void setInteractiveView(View interactive) {
            this.interactive = interactive;
        }

        /**
         * Returning false on ACTION_DOWN makes the decor view offer the event to the next child,
         * so the Activity's own content handles it.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Without a visible interactive view nothing is consumed. A gesture already being
            // forwarded is dropped if the view hides during it.
            if (interactive == null || interactive.getVisibility() != View.VISIBLE) {
                return false;
            }
            int action = event.getActionMasked();
            // interactive is a child of ExitGuardView, which fills this layout from (0,0), so its
            // frame can be compared with this layout's touch coordinates directly. The check uses
            // layout bounds only, so scale animations are not taken into account.
            if (action == MotionEvent.ACTION_DOWN) {
                forwarding = event.getX() >= interactive.getLeft()
                        && event.getX() <= interactive.getRight()
                        && event.getY() >= interactive.getTop()
                        && event.getY() <= interactive.getBottom();
            }
            // Non-DOWN events of a gesture that did not start inside the view are also refused.
            if (!forwarding) {
                return false;
            }
            // A copy is shifted into the child's coordinate space and sent straight to it,
            // skipping ExitGuardView. The copy is recycled right after, and the original event is
            // left unchanged.
            MotionEvent child = MotionEvent.obtain(event);
            child.offsetLocation(-interactive.getLeft(), -interactive.getTop());
            boolean handled = interactive.dispatchTouchEvent(child);
            child.recycle();
            // Forwarding ends after UP or CANCEL, so the next gesture is hit-tested again.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                forwarding = false;
            }
            return handled;
        }
    }

    /**
     * 退出挽留浮层：胶囊、顶部进度条、加速提示和 fallback 区域。
     */
    public static final class ExitGuardView extends FrameLayout implements RewardExitGuardNativeSurface {
        // 未被使用的占位常量。
        public static final int RESERVED;

        static {
            RESERVED = 0;
        }

        /**
         * Shared easing curves. CAPSULE_LAYOUT_EASE drives the size and position morph and the
         * top-bar pop, CAPSULE_POP_EASE drives the capsule pop, CAPSULE_PULSE_EASE drives the
         * repeating breathing, and STANDARD_EASE drives the orb label fade-in.
         */
        private static final PathInterpolator CAPSULE_LAYOUT_EASE = new PathInterpolator(0f, 0f, 0.58f, 1f);
        private static final PathInterpolator CAPSULE_POP_EASE = new PathInterpolator(0.18f, 0.9f, 0.28f, 1f);
        private static final PathInterpolator CAPSULE_PULSE_EASE = new PathInterpolator(0.42f, 0f, 0.58f, 1f);
        private static final PathInterpolator STANDARD_EASE = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);
        /**
         * Capsule container. Its children, from back to front, are the glow, the shape surface,
         * the default mascot, the loaded character and the label.
         */
        private final FrameLayout capsule;
        private final TextView capsuleText;
        private final DefaultMascotView capsuleDefaultMascot;
        private final ImageView capsuleCharacter;
        private final CapsuleGlowSurface capsuleGlowSurface;
        private final CapsuleSurface capsuleSurface;
        private final FrameLayout topProgress;
        private final TopProgressSurface topProgressSurface;
        private final ImageView topCharacter;
        private final AccelerateSurface accelerate;
        private final FrameLayout fallbackHolder;
        /**
         * Run when the visible capsule or top bar is clicked. Session passes a lambda that reports
         * onHostClick only for completed snapshots.
         */
        private Runnable clickAction;
        /**
         * Exposed through interactiveView() for PassThroughFrameLayout. It is set only for
         * completed snapshots.
         */
        private View interactive;
        /**
         * URL last sent to the image loader for each image view, so repeated renders with the same
         * URL do not start a new load.
         */
        private String capsuleCharacterUrl = "";
        private String topCharacterUrl = "";
        /**
         * Completed state from the previous render. Comparing it with the new snapshot detects the
         * first completed frame, which starts the completion animations.
         */
        private boolean capsuleCompleted;
        private boolean capsuleFloatingAtLeft;
        private boolean topCompleted;
        /**
         * Null means the animator is idle. End listeners compare identity with these fields so an
         * old animator that has been replaced cannot reset state.
         */
        private ValueAnimator capsuleLayoutAnimator;
        private ValueAnimator capsulePopAnimator;
        private ValueAnimator capsulePulseAnimator;
        private ValueAnimator topMorphAnimator;
        private ValueAnimator topPopAnimator;

        public ExitGuardView(Context context) {
            this(context, null);
        }

        /**
         * Children are added in a fixed order: capsule, top bar, accelerate surface, then fallback
         * holder. The holder is therefore drawn over everything else when shown.
         */
        public ExitGuardView(Context context, Runnable clickAction) {
            super(context);
            this.clickAction = clickAction;
            setClipChildren(false);
            setClipToPadding(false);
            setClickable(false);

            capsule = new FrameLayout(context);
            // setOnClickListener on the next line makes the view clickable again; render then sets
            // clickability from the variant and completed state.
            capsule.setClickable(false);
            capsule.setFocusable(false);
            // Both click listeners run the same dispatchClick, so the capsule and the top bar lead
            // to the same action.
            capsule.setOnClickListener(v -> dispatchClick());
            capsule.setClipChildren(false);
            capsule.setClipToPadding(false);
            // Added without explicit size; applyCapsuleFrame gives it the capsule size plus 32dp
            // on every side with negative margins.
            capsuleGlowSurface = new CapsuleGlowSurface(context);
            capsule.addView(capsuleGlowSurface);
            capsuleSurface = new CapsuleSurface(context);
            // The shape surface fills the capsule and is resized with it by every layout update.
            capsule.addView(capsuleSurface, frame(match(), match(), 0, 0));

            capsuleDefaultMascot = new DefaultMascotView(context);
            capsule.addView(capsuleDefaultMascot);

            capsuleCharacter = new ImageView(context);
            capsuleCharacter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            capsule.addView(capsuleCharacter);

            // The label starts at 10sp. renderCapsule switches it to 12sp when completed.
            capsuleText = label(context, 10f);
            capsule.addView(capsuleText);
            addView(capsule);

            topProgress = new FrameLayout(context);
            topProgress.setClickable(false);
            topProgress.setFocusable(false);
            topProgress.setOnClickListener(v -> dispatchClick());
            topProgress.setClipChildren(false);
            topProgressSurface = new TopProgressSurface(context);
            topProgress.addView(topProgressSurface, frame(match(), match(), 0, 0));

            topCharacter = new ImageView(context);
            topCharacter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            topProgress.addView(topCharacter);
            addView(topProgress);

            accelerate = new AccelerateSurface(context);
            addView(accelerate);

            fallbackHolder = new FrameLayout(context);
            // Starts GONE, and nothing in the shown code makes it visible, so fallback children
            // added later stay hidden.
            fallbackHolder.setVisibility(GONE);
            addView(fallbackHolder, frame(match(), match(), 0, 0));

            // Every visual part starts GONE until the first render picks what the variant needs.
            capsule.setVisibility(GONE);
            topProgress.setVisibility(GONE);
            accelerate.setVisibility(GONE);
        }

        @Override
        public void setExitGuardClickAction(Runnable action) {
            this.clickAction = action;
        }

        /**
         * Null is ignored. A child that already has a parent is detached first, because a view can
         * belong to only one parent.
         */
        @Override
        public void addExitGuardFallbackChild(View child) {
            if (child == null) {
                return;
            }
            // Removing it from its old parent avoids the exception addView throws for a view that
            // already has one.
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            fallbackHolder.addView(child);
        }

        /**
         * Malformed JSON does not throw. It renders defaults instead: variant "A", not completed,
         * zero seconds, which shows the in-progress capsule labelled with 1 second.
         */
        @Override
        public void renderExitGuardPayload(String payloadJson) {
            try {
                render(Snapshot.from(new JSONObject(safe(payloadJson))));
            } catch (Throwable ignored) {
                // Parsing an empty JSONObject gives the same values as a null payload in
                // Snapshot.from.
                render(Snapshot.from(new JSONObject()));
            }
        }

        /**
         * Shows the part that matches the variant, then lets each sub-renderer update its own
         * part, each returning early when the variant is not its own. Sizes fall back to display
         * metrics before the first layout pass.
         */
        public void render(Snapshot snapshot) {
            // Before layout, getWidth() is 0, so positions are computed against the whole display.
            // A later render after layout uses the real size.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
            // Capsule variants and top-bar variants never overlap, so at most one of them is
            // visible.
            boolean capsuleVisible = "A".equalsIgnoreCase(snapshot.variant) || "B".equalsIgnoreCase(snapshot.variant);
            boolean topProgressVisible = "TOP_PROGRESS".equalsIgnoreCase(snapshot.variant)
                    || "TOP_PROGRESS_ACCELERATE".equalsIgnoreCase(snapshot.variant);
            capsule.setVisibility(capsuleVisible ? VISIBLE : GONE);
            topProgress.setVisibility(topProgressVisible ? VISIBLE : GONE);
            capsule.setClickable(capsuleVisible && snapshot.completed);
            capsule.setFocusable(capsuleVisible && snapshot.completed);
            topProgress.setClickable(topProgressVisible && snapshot.completed);
            topProgress.setFocusable(topProgressVisible && snapshot.completed);
            // The accelerate prompt needs the accelerate variant, an accelerate-visible flag and a
            // not-completed snapshot. Completing hides it right away.
            accelerate.setVisibility(topProgressVisible
                    && "TOP_PROGRESS_ACCELERATE".equalsIgnoreCase(snapshot.variant)
                    && snapshot.accelerateVisible
                    && !snapshot.completed ? VISIBLE : GONE);
            // All three are called on every render. Each one checks the variant itself, so the
            // order only decides which layout parameters are set first.
            renderCapsule(snapshot, width, height);
            renderTopProgress(snapshot, width, height);
            renderAccelerate(snapshot, width, height);
            // The interactive view stays null until completion, so touches pass through the
            // overlay while the countdown runs. After that the visible part is returned,
            // preferring the top bar.
            interactive = !snapshot.completed ? null : topProgressVisible ? topProgress : capsuleVisible ? capsule : null;
        }

        public View interactiveView() {
            return interactive;
        }

        /**
         * Cancels image loads and all animators and forgets the cached URLs, so a later render
         * reloads images and starts over from a still state.
         */
        public void clear() {
            MechanicalImageLoader.clear(capsuleCharacter);
            capsuleCharacter.setImageDrawable(null);
            MechanicalImageLoader.clear(topCharacter);
            topCharacter.setImageDrawable(null);
            // Clearing the caches matters: with the old URL still stored, the next render would
            // skip the load and leave the image empty.
            capsuleCharacterUrl = "";
            topCharacterUrl = "";
            cancelCapsuleAnimations();
            cancelTopAnimations();
            interactive = null;
        }

        /**
         * Cleanup runs when the overlay leaves the window, so running animators do not keep
         * updating views that are no longer shown.
         */
        @Override
        public void onDetachedFromWindow() {
            clear();
            super.onDetachedFromWindow();
        }

        /**
         * Sizes and places the capsule, starts the completion morph on the first completed frame,
         * and keeps the character image, mascot and label in step. Returns at once for non-capsule
         * variants.
         */
        private void renderCapsule(Snapshot snapshot, int width, int height) {
            if (!"A".equalsIgnoreCase(snapshot.variant) && !"B".equalsIgnoreCase(snapshot.variant)) {
                return;
            }
            boolean orb = "B".equalsIgnoreCase(snapshot.variant);
            // In dp: the bar variant "A" is 93x30 while counting, the orb variant "B" is 30x30,
            // and both become 108x32 when completed.
            int targetW = dp(snapshot.completed ? 108 : orb ? 30 : 93);
            int targetH = dp(snapshot.completed ? 32 : 30);
            // On the right side, the capsule touches the right edge; the counting orb stays 10dp
            // away from it. For example, at 3 px per dp on a 1080px wide screen, variant A sits at
            // x = 1080 - 279 = 801.
            int expandedX = snapshot.floatingAtLeft ? 0 : width - targetW - (!snapshot.completed && orb ? dp(10) : 0);
            int targetX = Math.max(0, snapshot.floatingAtLeft ? !snapshot.completed && orb ? dp(10) : 0 : expandedX);
            // The top is the status-bar inset plus a percent of the height. For example, 10% of
            // 2000px plus an 80px inset gives y = 280.
            int targetY = Math.max(0, safeTop(activity()) + Math.round(height * snapshot.floatingTopMarginPercent / 100f));
            // Must be read before capsuleCompleted is overwritten on the next lines; it is true
            // for exactly one render per completion.
            boolean completionStarted = snapshot.completed && !capsuleCompleted;
            capsuleFloatingAtLeft = snapshot.floatingAtLeft;
            capsuleCompleted = snapshot.completed;
            capsuleSurface.render(snapshot);
            capsuleGlowSurface.render(snapshot);
            // While counting, animations are cancelled and the frame snaps to its target. On the
            // first completed frame the morph starts. On later completed frames the frame is
            // reapplied only when no morph is running, so renders do not fight the animation.
            if (!snapshot.completed) {
                cancelCapsuleAnimations();
                applyCapsuleFrame(targetW, targetH, targetX, targetY);
                capsuleText.setAlpha(1f);
            } else if (completionStarted) {
                startCapsuleCompletion(snapshot, orb, targetW, targetH, targetX, targetY);
            } else if (capsuleLayoutAnimator == null) {
                applyCapsuleFrame(targetW, targetH, targetX, targetY);
                capsuleText.setAlpha(1f);
            }

            boolean hasCharacter = !TextUtils.isEmpty(snapshot.characterUrl);
            if (hasCharacter) {
                // A new URL starts a 20dp load; the same URL is left alone. An empty URL clears
                // the loaded image, and the vector mascot shows instead.
                if (!snapshot.characterUrl.equals(capsuleCharacterUrl)) {
                    capsuleCharacterUrl = snapshot.characterUrl;
                    MechanicalImageLoader.load(
                            capsuleCharacter,
                            snapshot.characterUrl,
                            MechanicalImageLoader.Options.builder().targetSize(dp(20), dp(20)).build()
                    );
                }
            } else if (!TextUtils.isEmpty(capsuleCharacterUrl)) {
                MechanicalImageLoader.clear(capsuleCharacter);
                capsuleCharacterUrl = "";
            }
            capsuleCharacter.setVisibility(hasCharacter ? VISIBLE : GONE);
            capsuleDefaultMascot.setVisibility(hasCharacter ? GONE : VISIBLE);
            // The countdown never shows 0: with 0 seconds left but not yet completed, it reads 1.
            capsuleText.setText(snapshot.completed ? "退出并领奖" : Math.max(1, snapshot.remainingSeconds) + " 秒后领奖");
            capsuleText.setTextSize(snapshot.completed ? 12f : 10f);
            // Uses the size currently in the layout params, which may be mid-animation, so content
            // placement follows the morph and does not jump to the target size.
            layoutCapsuleContent(snapshot, orb, currentWidth(capsule, targetW), currentHeight(capsule, targetH));
        }

        /**
         * Places a full-width touch frame at the top or bottom margin, drives the completion
         * morph, and moves the optional character along the track. Returns early for capsule
         * variants.
         */
        private void renderTopProgress(Snapshot snapshot, int width, int height) {
            if (!"TOP_PROGRESS".equalsIgnoreCase(snapshot.variant)
                    && !"TOP_PROGRESS_ACCELERATE".equalsIgnoreCase(snapshot.variant)) {
                return;
            }
            // The margin is a percent of the height. For example, 5% of 2000px gives 100px.
            int margin = Math.round(height * snapshot.progressMarginPercent / 100f);
            int touchHeight = dp(TOP_PROGRESS_TOUCH_HEIGHT_DP);
            int contentHeight = dp(TOP_PROGRESS_COMPLETED_HEIGHT_DP);
            // At the bottom, the frame top works out to height - margin - 24dp, so the 24dp drawn
            // bar ends exactly at the margin and the remaining 24dp of touch area hangs below it.
            // At the top, the frame starts just under the status bar plus the margin.
            int y = snapshot.progressAtBottom
                    ? height - margin - touchHeight + (touchHeight - contentHeight)
                    : safeTop(activity()) + margin;
            setFrame(topProgress, width, touchHeight, 0, Math.max(0, y));
            // Horizontal pivot in the middle. The vertical pivot is at the top edge when the bar
            // is at the top, and at the drawn bar's bottom when the bar is at the bottom, so the
            // pop grows away from the screen edge.
            topProgress.setPivotX(width / 2f);
            // contentHeight is used as the bottom pivot because at the bottom the visible bar
            // fills the frame's first 24dp.
            topProgress.setPivotY(snapshot.progressAtBottom ? contentHeight : 0f);
            topProgressSurface.render(snapshot);
            // Same edge detection as for the capsule: only the first completed render starts the
            // morph and pop.
            boolean completionStarted = snapshot.completed && !topCompleted;
            topCompleted = snapshot.completed;
            if (!snapshot.completed) {
                cancelTopAnimations();
                topProgressSurface.setCompletionFraction(0f);
            } else if (completionStarted) {
                startTopCompletion();
            } else if (topMorphAnimator == null) {
                topProgressSurface.setCompletionFraction(1f);
            }
            // The character only rides the track while counting; it is hidden and its image
            // cleared once completed.
            boolean showCharacter = !snapshot.completed && !TextUtils.isEmpty(snapshot.characterUrl);
            topCharacter.setVisibility(showCharacter ? VISIBLE : GONE);
            if (showCharacter) {
                // Follows the fill edge: 10dp plus progress times (width - 34dp). For example, at
                // 3 px per dp on a 1080px frame at progress 0.5, left = 30 + 489 = 519px.
                int left = dp(10) + Math.round(Math.max(0, width - dp(34)) * snapshot.progress);
                setFrame(topCharacter, dp(14), dp(14), left, dp(5));
                if (!snapshot.characterUrl.equals(topCharacterUrl)) {
                    topCharacterUrl = snapshot.characterUrl;
                    MechanicalImageLoader.load(
                            topCharacter,
                            snapshot.characterUrl,
                            MechanicalImageLoader.Options.builder().targetSize(dp(14), dp(14)).build()
                    );
                }
            } else if (!TextUtils.isEmpty(topCharacterUrl)) {
                MechanicalImageLoader.clear(topCharacter);
                topCharacterUrl = "";
            }
        }

        /**
         * Places the 20dp icon at the end away from the screen edge and the label across the rest
         * of the capsule. The orb hides its label while counting.
         */
        private void layoutCapsuleContent(Snapshot snapshot, boolean orb, int width, int height) {
            // When attached to the left, the icon sits 25dp in from the right end; otherwise it
            // sits 5dp from the left end. The max keeps it from going negative when the width is
            // under 25dp.
            int iconLeft = snapshot.floatingAtLeft ? Math.max(0, width - dp(25)) : dp(5);
            int iconTop = dp(snapshot.completed ? 6 : 5);
            setFrame(capsuleDefaultMascot, dp(20), dp(20), iconLeft, iconTop);
            setFrame(capsuleCharacter, dp(20), dp(20), iconLeft, iconTop);
            // Variant A always shows its label. Variant B shows it only once completed, which is
            // when the orb grows into a bar.
            capsuleText.setVisibility(snapshot.completed || !orb ? VISIBLE : GONE);
            // The label is always width - 40dp wide. It starts 10dp in when attached to the left
            // and 30dp in otherwise, so it stays clear of the icon. For example, a completed 108dp
            // capsule on the right gets a 68dp label starting at 30dp.
            int textLeft = dp(snapshot.floatingAtLeft ? 10 : 30);
            setFrame(capsuleText, Math.max(0, width - dp(40)), height, textLeft, 0);
        }

        /**
         * Sets the capsule frame and resizes the glow surface to match. This is called on every
         * morph frame so the glow follows the size.
         */
        private void applyCapsuleFrame(int width, int height, int x, int y) {
            setFrame(capsule, width, height, x, y);
            // The 32dp overflow must match the inset CapsuleGlowSurface uses when drawing;
            // otherwise the glow path would not line up with the capsule.
            int overflow = dp(32f);
            setFrame(capsuleGlowSurface, width + (overflow * 2), height + (overflow * 2), -overflow, -overflow);
            // The horizontal pivot sits on the screen edge, so scale animations grow the capsule
            // away from the edge it touches.
            capsule.setPivotX(capsuleFloatingAtLeft ? 0f : width);
            capsule.setPivotY(height / 2f);
        }

        /**
         * Runs a 220 ms size and position morph from the current frame to the completed frame
         * together with the 560 ms pop. The orb's label fades in while the orb widens.
         */
        private void startCapsuleCompletion(
                Snapshot completionSnapshot,
                boolean fromOrb,
                int targetW,
                int targetH,
                int targetX,
                int targetY
        ) {
            // Stops any running pulse or earlier morph first, so only one set of completion
            // animators is ever active.
            cancelCapsuleAnimations();
            // The start values come from the current layout params. When there are none, the
            // counting size for the variant is assumed and the position starts at the target.
            FrameLayout.LayoutParams currentParams = capsule.getLayoutParams() instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) capsule.getLayoutParams()
                    : null;
            // Only the width is checked to decide whether position data can be trusted, so startX
            // and startY follow the same test.
            int startW = currentParams == null || currentParams.width <= 0 ? dp(fromOrb ? 30 : 93) : currentParams.width;
            int startH = currentParams == null || currentParams.height <= 0 ? dp(30) : currentParams.height;
            int startX = currentParams == null || currentParams.width <= 0 ? targetX : currentParams.leftMargin;
            int startY = currentParams == null || currentParams.width <= 0 ? targetY : currentParams.topMargin;
            // The orb starts with its label fully transparent because the label only becomes
            // visible now; bar variant A keeps it opaque.
            capsuleText.setAlpha(fromOrb ? 0f : 1f);
            capsuleLayoutAnimator = ValueAnimator.ofFloat(0f, 1f);
            // The animator runs linearly and each frame applies CAPSULE_LAYOUT_EASE itself, so the
            // same eased value drives size, position and label fade.
            capsuleLayoutAnimator.setDuration(220L);
            capsuleLayoutAnimator.setInterpolator(new LinearInterpolator());
            // Each frame interpolates the frame and re-lays out the content for the interpolated
            // size. The label alpha follows the eased value only for the orb.
            capsuleLayoutAnimator.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                float eased = CAPSULE_LAYOUT_EASE.getInterpolation(value);
                int width = lerpInt(startW, targetW, eased);
                int height = lerpInt(startH, targetH, eased);
                applyCapsuleFrame(width, height, lerpInt(startX, targetX, eased), lerpInt(startY, targetY, eased));
                layoutCapsuleContent(completionSnapshot, fromOrb, width, height);
                if (fromOrb) {
                    capsuleText.setAlpha(STANDARD_EASE.getInterpolation(eased));
                }
            });
            capsuleLayoutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Guards against an older animator ending after it was replaced. cancel() also
                    // removes this listener, so it does not run for cancelled animators.
                    if (capsuleLayoutAnimator != animation) {
                        return;
                    }
                    capsuleLayoutAnimator = null;
                    applyCapsuleFrame(targetW, targetH, targetX, targetY);
                    layoutCapsuleContent(completionSnapshot, fromOrb, targetW, targetH);
                    capsuleText.setAlpha(1f);
                }
            });
            capsuleLayoutAnimator.start();
            // The pop starts at the same moment as the morph. Its end listener starts the pulse
            // only if the capsule is still completed.
            startCapsulePop();
        }

        /**
         * Scales the capsule up to 1.075 and back to 1 over 560 ms while the glow ramps through
         * its pop curve. On the final frame it hands over to the pulse.
         */
        private void startCapsulePop() {
            capsulePopAnimator = ValueAnimator.ofFloat(0f, 1f);
            capsulePopAnimator.setDuration(560L);
            capsulePopAnimator.setInterpolator(new LinearInterpolator());
            capsulePopAnimator.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                // For example, at value 0.45 the scale is exactly 1.075; at value 1 it is back to
                // 1.
                float scale = capsulePopScale(value, 1.075f);
                setCapsuleScale(scale, scale);
                capsuleGlowSurface.setPopFraction(value);
            });
            capsulePopAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (capsulePopAnimator != animation) {
                        return;
                    }
                    capsulePopAnimator = null;
                    setCapsuleScale(1f, 1f);
                    capsuleGlowSurface.setPopFraction(1f);
                    // A render that switched back to counting would already have cancelled and
                    // cleared this animator. The check stops the pulse from starting in any other
                    // not-completed case.
                    if (capsuleCompleted) {
                        startCapsulePulse();
                    }
                }
            });
            capsulePopAnimator.start();
        }

        /**
         * Breathes forever, once every 3.2 s, between scale 1 and 1.02, and drives the glow's
         * pulse mode. A second start is ignored while one is running.
         */
        private void startCapsulePulse() {
            // Prevents stacked infinite animators. Only cancelCapsuleAnimations clears this field.
            if (capsulePulseAnimator != null) {
                return;
            }
            capsulePulseAnimator = ValueAnimator.ofFloat(0f, 1f);
            capsulePulseAnimator.setDuration(3200L);
            // It repeats without end, so it stops only through cancel, on a counting render, on
            // clear or on detach from the window.
            capsulePulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            capsulePulseAnimator.setInterpolator(new LinearInterpolator());
            capsulePulseAnimator.addUpdateListener(animation -> {
                float raw = (Float) animation.getAnimatedValue();
                // Turns the 0..1 cycle into a triangle wave: at raw 0.25 the phase is 0.25, which
                // becomes 0.5 after dividing by 0.5; at raw 0.75 it is 0.25 again. The scale
                // therefore rises and falls once per cycle.
                float phase = raw <= 0.5f ? raw : 1f - raw;
                float eased = CAPSULE_PULSE_EASE.getInterpolation(clamp(phase / 0.5f));
                float scale = lerp(1f, 1.02f, eased);
                setCapsuleScale(scale, scale);
                capsuleGlowSurface.setPulseFraction(eased);
            });
            capsulePulseAnimator.start();
        }

        /**
         * Starts two animators together: a 360 ms completion fraction for the surface's shape
         * morph and a 420 ms squash-and-stretch on the whole bar.
         */
        private void startTopCompletion() {
            cancelTopAnimations();
            topProgressSurface.setCompletionFraction(0f);
            // The 360 ms duration equals TopProgressSurface.TRANSITION_MS, which that class uses
            // to time its faster sub-transitions.
            topMorphAnimator = ValueAnimator.ofFloat(0f, 1f);
            topMorphAnimator.setDuration(360L);
            topMorphAnimator.setInterpolator(new LinearInterpolator());
            topMorphAnimator.addUpdateListener(animation -> topProgressSurface.setCompletionFraction((Float) animation.getAnimatedValue()));
            topMorphAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (topMorphAnimator != animation) {
                        return;
                    }
                    topMorphAnimator = null;
                    topProgressSurface.setCompletionFraction(1f);
                }
            });
            topMorphAnimator.start();

            // The horizontal scale goes 0.985, then 1.012, then 1. The vertical scale goes 0.94,
            // then 1.08, then 1, about the pivot set in renderTopProgress.
            topPopAnimator = ValueAnimator.ofFloat(0f, 1f);
            topPopAnimator.setDuration(420L);
            topPopAnimator.setInterpolator(new LinearInterpolator());
            topPopAnimator.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                topProgress.setScaleX(topPopScale(value, 0.985f, 1.012f));
                topProgress.setScaleY(topPopScale(value, 0.94f, 1.08f));
            });
            topPopAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (topPopAnimator != animation) {
                        return;
                    }
                    topPopAnimator = null;
                    topProgress.setScaleX(1f);
                    topProgress.setScaleY(1f);
                }
            });
            topPopAnimator.start();
        }

        /**
         * Two stages split at 45% of the time: it eases from 1 up to the peak, then back down to
         * 1, each stage mapped to its own 0..1 span.
         */
        private float capsulePopScale(float value, float peak) {
            if (value <= 0.45f) {
                return lerp(1f, peak, CAPSULE_POP_EASE.getInterpolation(clamp(value / 0.45f)));
            }
            return lerp(peak, 1f, CAPSULE_POP_EASE.getInterpolation(clamp((value - 0.45f) / 0.55f)));
        }

        /**
         * Two stages split at 58%: from the minimum up to the peak, then from the peak to 1. The
         * 0.42000002 divisor is 1 - 0.58 as computed in float.
         */
        private float topPopScale(float value, float min, float peak) {
            if (value <= 0.58f) {
                return lerp(min, peak, CAPSULE_LAYOUT_EASE.getInterpolation(clamp(value / 0.58f)));
            }
            // For example, at value 0.79 the local fraction is 0.5, so the scale eases halfway
            // between the peak and 1.
            return lerp(peak, 1f, CAPSULE_LAYOUT_EASE.getInterpolation(clamp((value - 0.58f) / 0.42000002f)));
        }

        /**
         * The pivot is recomputed on every call because the capsule size may be changing under the
         * layout morph at the same moment.
         */
        private void setCapsuleScale(float scaleX, float scaleY) {
            int width = currentWidth(capsule, capsule.getWidth());
            int height = currentHeight(capsule, capsule.getHeight());
            capsule.setPivotX(capsuleFloatingAtLeft ? 0f : width);
            capsule.setPivotY(height / 2f);
            capsule.setScaleX(scaleX);
            capsule.setScaleY(scaleY);
        }

        /**
         * Cancels all three capsule animators and resets scale and glow. Counting renders, a new
         * completion and clear all rely on this.
         */
        private void cancelCapsuleAnimations() {
            capsuleLayoutAnimator = cancel(capsuleLayoutAnimator);
            capsulePopAnimator = cancel(capsulePopAnimator);
            capsulePulseAnimator = cancel(capsulePulseAnimator);
            capsule.setScaleX(1f);
            capsule.setScaleY(1f);
            capsuleGlowSurface.resetMotion();
        }

        /**
         * Cancels both top-bar animators and resets the scale; the surface's completion fraction
         * is set separately by the caller.
         */
        private void cancelTopAnimations() {
            topMorphAnimator = cancel(topMorphAnimator);
            topPopAnimator = cancel(topPopAnimator);
            topProgress.setScaleX(1f);
            topProgress.setScaleY(1f);
        }

        /**
         * Returns null so callers can clear the field in the same statement.
         */
        private ValueAnimator cancel(ValueAnimator animator) {
            if (animator == null) {
                return null;
            }
            // Listeners are removed before cancel() because cancel delivers onAnimationEnd, which
            // would otherwise snap frames or start the pulse.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            return null;
        }

        /**
         * Builds FrameLayout params with only left and top margins; children are placed by
         * margins, not gravity.
         */
        private static FrameLayout.LayoutParams frame(int width, int height, int leftMargin, int topMargin) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            return params;
        }

        /**
         * Reuses existing FrameLayout params, or creates new ones when the view has none or has
         * another type.
         */
        private static void setFrame(View view, int width, int height, int leftMargin, int topMargin) {
            FrameLayout.LayoutParams params = view.getLayoutParams() instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) view.getLayoutParams()
                    : new FrameLayout.LayoutParams(width, height);
            // When nothing changed it returns without calling setLayoutParams, which would
            // otherwise request a new layout on every render and animation frame.
            if (
                    params.width == width
                            && params.height == height
                            && params.leftMargin == leftMargin
                            && params.topMargin == topMargin
            ) {
                return;
            }
            params.width = width;
            params.height = height;
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            view.setLayoutParams(params);
        }

        /**
         * MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the given size; a
         * negative fallback becomes 0.
         */
        private static int currentWidth(View view, int fallback) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            return params != null && params.width > 0 ? params.width : Math.max(0, fallback);
        }

        private static int currentHeight(View view, int fallback) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            return params != null && params.height > 0 ? params.height : Math.max(0, fallback);
        }

        /**
         * Shorthand for MATCH_PARENT in the frame(...) calls.
         */
        private static int match() {
            return LayoutParams.MATCH_PARENT;
        }

        /**
         * Centred, white, single-line text without extra font padding, so it centres vertically in
         * a fixed-height frame.
         */
        private static TextView label(Context context, float size) {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setTextSize(size);
            text.setSingleLine(true);
            text.setIncludeFontPadding(false);
            return text;
        }

        /**
         * Converts dp to whole pixels. All capsule and top-bar geometry goes through it.
         */
        private int dp(float value) {
            return AdapterViewSupport.dpToPx(getContext(), value);
        }

        /**
         * The view is built with the host Activity as its context in attachIfPossible. With any
         * other context this returns null, and safeTop then gives 0.
         */
        private Activity activity() {
            return getContext() instanceof Activity ? (Activity) getContext() : null;
        }

        /**
         * No-op when no action is set, for example when built with the one-argument constructor.
         */
        private void dispatchClick() {
            if (clickAction != null) {
                clickAction.run();
            }
        }

        /**
         * The accelerate surface covers the whole guard view because it works out its own position
         * in design units inside onDraw.
         */
        private void renderAccelerate(Snapshot snapshot, int width, int height) {
            if (!"TOP_PROGRESS_ACCELERATE".equalsIgnoreCase(snapshot.variant)) {
                return;
            }
            // Uses the same width and height as render, so before layout it is sized to the
            // display.
            setFrame(accelerate, width, height, 0, 0);
            accelerate.render(snapshot);
        }

        /**
         * 顶部进度条：轨道、进度填充以及完成态的文案与关闭图标。
         */
        public static final class TopProgressSurface extends View {
            /**
             * Same length as the morph animator. propertyFraction uses it to speed up the
             * sub-transitions that should finish earlier.
             */
            private static final long TRANSITION_MS = 360L;

            private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF wrapper = new RectF();
            private final RectF progressBounds = new RectF();
            /**
             * The curve overshoots past 1, but lerp clamps its fraction, so the wrapper stops at
             * the full-bar size without bouncing beyond it.
             */
            private final PathInterpolator completedEasing = new PathInterpolator(0.2f, 1.35f, 0.34f, 1f);
            private final PathInterpolator standardEasing = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);

            /**
             * Clamped copy of the snapshot progress, used for the fill width while counting.
             */
            private float progress;
            /**
             * Set by the morph animator from 0 to 1. It has an effect only while completed is
             * true.
             */
            private float completionFraction;
            private boolean completed;
            private int trackColor;
            private int progressColor;
            private int completedTrackColor;
            private int completedColor;

            public TopProgressSurface(Context context) {
                super(context);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(dp(10f));
                textPaint.setSubpixelText(true);
                closePaint.setColor(Color.WHITE);
                closePaint.setStyle(Paint.Style.STROKE);
                closePaint.setStrokeCap(Paint.Cap.ROUND);
                closePaint.setStrokeWidth(dp(1.5f));
            }

            /**
             * Copies the state and colours and asks for a redraw. The completion fraction is left
             * to the animator and to ExitGuardView.
             */
            public void render(Snapshot snapshot) {
                completed = snapshot.completed;
                progress = RewardCapsuleHost.clamp(snapshot.progress);
                trackColor = snapshot.topTrackColor;
                progressColor = snapshot.topProgressColor;
                completedTrackColor = snapshot.topCompletedTrackColor;
                completedColor = snapshot.topCompletedColor;
                invalidate();
            }

            /**
             * Clamped so frames slightly outside 0..1 still draw a valid shape.
             */
            public void setCompletionFraction(float value) {
                completionFraction = RewardCapsuleHost.clamp(value);
                invalidate();
            }

            /**
             * Draws a rounded track and a thin fill. While completing, it grows both into a
             * full-width 24dp bar with a label and a close mark.
             */
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (getWidth() <= 0) {
                    return;
                }
                // A non-completed bar always draws with motion 0, whatever fraction the animator
                // last set.
                float motion = completed ? completionFraction : 0f;
                float morphMotion = completedEasing.getInterpolation(motion);
                // Track colour and fill geometry finish at half the morph (180 of 360 ms), and the
                // fill width at a third (120 ms). For example, motion 0.25 gives a track fraction
                // of 0.5 before easing.
                float trackMorph = standardEasing.getInterpolation(propertyFraction(motion, 180));
                float textMorph = standardEasing.getInterpolation(propertyFraction(motion, 180));
                // The fill width is not eased; it grows linearly over the first third of the
                // morph.
                float progressMorph = propertyFraction(motion, 120);

                float inset = dp(8f);
                float top = dp(8f);
                float completedRight = Math.max(getWidth() - dp(8f), inset);
                float completedBottom = top + dp(7f);
                // The track goes from an 8dp-inset, 7dp-tall rounded strip starting 8dp down to a
                // rectangle of the full view width and 24dp high at the top.
                wrapper.set(
                        lerp(inset, 0f, morphMotion),
                        lerp(top, 0f, morphMotion),
                        lerp(completedRight, getWidth(), morphMotion),
                        lerp(completedBottom, dp(TOP_PROGRESS_COMPLETED_HEIGHT_DP), morphMotion)
                );
                float wrapperRadius = lerp(dp(3.5f), 0f, morphMotion);
                trackPaint.setStyle(Paint.Style.FILL);
                trackPaint.setColor(blendColor(trackColor, completedTrackColor, trackMorph));
                canvas.drawRoundRect(wrapper, wrapperRadius, wrapperRadius, trackPaint);

                // The fill spans progress times (width - 20dp), starting 10dp in. For example, at
                // 3 px per dp, 1080px wide and progress 0.5, it is 489px.
                float fillWidth = Math.max(0f, getWidth() - dp(20f)) * progress;
                float startX = lerp(dp(10f), 0f, textMorph);
                float startY = lerp(dp(10f), 0f, textMorph);
                // The fill grows to the full view width, while its left edge moves to 0 and its
                // height grows to 24dp, so at the end it covers the whole completed track.
                float endWidth = lerp(fillWidth, getWidth(), progressMorph);
                float endHeight = lerp(dp(3f), dp(TOP_PROGRESS_COMPLETED_HEIGHT_DP), textMorph);
                progressBounds.set(startX, startY, endWidth + startX, startY + endHeight);
                progressPaint.setStyle(Paint.Style.FILL);
                // The colour switches to the completed colour at once instead of blending, so the
                // fill changes colour on the first completed frame.
                progressPaint.setColor(completed ? completedColor : progressColor);
                float progressRadius = lerp(dp(1.5f), 0f, textMorph);
                canvas.drawRoundRect(progressBounds, progressRadius, progressRadius, progressPaint);

                // The label and close mark are clipped to the growing track, so they appear as it
                // expands.
                if (completed) {
                    int restore = canvas.save();
                    canvas.clipRect(wrapper);
                    drawCompletedContent(canvas);
                    canvas.restoreToCount(restore);
                }
            }

            /**
             * Centres the label on the 24dp bar using the font metrics and draws a 14dp X, 8dp
             * from the right edge.
             */
            private void drawCompletedContent(Canvas canvas) {
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                float center = dp(TOP_PROGRESS_COMPLETED_HEIGHT_DP) / 2f;
                // Subtracting the average of ascent and descent puts the text's visual middle on
                // the bar's centre line.
                float baseline = center - (metrics.ascent + metrics.descent) / 2f;
                canvas.drawText(
                        "领取奖励并关闭",
                        getWidth() / 2f,
                        baseline,
                        textPaint
                );
                // The X is two 1.5dp round-capped strokes drawn 3dp inside a 14dp box that starts
                // 5dp from the top.
                float iconSize = dp(14f);
                float left = getWidth() - dp(8f) - iconSize;
                float top = dp(5f);
                float inset = dp(3f);
                canvas.drawLine(left + inset, top + inset, left + iconSize - inset, top + iconSize - inset, closePaint);
                canvas.drawLine(left + iconSize - inset, top + inset, left + inset, top + iconSize - inset, closePaint);
            }

            /**
             * Converts the overall morph fraction into progress for a shorter sub-transition. For
             * example, with 120 ms, a fraction of 1/3 already gives 1, and everything after that
             * stays clamped at 1.
             */
            private float propertyFraction(float fraction, long durationMs) {
                return RewardCapsuleHost.clamp(fraction * TRANSITION_MS / durationMs);
            }

            private float dp(float value) {
                return AdapterViewSupport.dpToPx(getContext(), value);
            }
        }

        /**
         * 进行中的胶囊/圆环进度与完成态胶囊的绘制。
         */
        public static final class CapsuleSurface extends View {
            private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint ringTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint ringProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path shapePath = new Path();
            private final Path clipPath = new Path();
            private final Path borderPath = new Path();
            private final RectF bounds = new RectF();
            private final RectF innerBounds = new RectF();
            private final RectF ringBounds = new RectF();
            private boolean completed;
            private boolean orb;
            private boolean floatingAtLeft;
            private float progress;
            private int backgroundColor;
            private int progressColor;
            private int completedColor;
            private int ringTrackColor;
            private int borderColor;

            public CapsuleSurface(Context context) {
                super(context);
                // Paints into a software layer. The ring and the attached-pill paths below are
                // drawn through it.
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                ringTrackPaint.setStyle(Paint.Style.STROKE);
                ringProgressPaint.setStyle(Paint.Style.STROKE);
                ringProgressPaint.setStrokeCap(Paint.Cap.ROUND);
            }

            /**
             * Copies the state and colours and asks for a redraw. Frame size and animation are
             * handled by ExitGuardView.
             */
            public void render(Snapshot snapshot) {
                completed = snapshot.completed;
                orb = "B".equalsIgnoreCase(snapshot.variant);
                floatingAtLeft = snapshot.floatingAtLeft;
                progress = RewardCapsuleHost.clamp(snapshot.progress);
                backgroundColor = snapshot.capsuleBackgroundColor;
                progressColor = snapshot.capsuleProgressColor;
                completedColor = snapshot.capsuleCompletedColor;
                ringTrackColor = snapshot.capsuleRingTrackColor;
                borderColor = snapshot.capsuleBorderColor;
                invalidate();
            }

            /**
             * Draws one of three looks: a ring for the counting orb, an inset pill with a fill
             * growing from the screen edge for counting bar variant A, or a solid completed pill.
             * The non-orb looks get the attached border.
             */
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (getWidth() <= 0 || getHeight() <= 0) {
                    return;
                }
                // The counting orb draws only its ring, with no border or background pill.
                if (orb && !completed) {
                    drawOrb(canvas);
                    return;
                }
                // The completed pill fills the whole view in the completed colour and has no
                // progress fill.
                bounds.set(0f, 0f, getWidth(), getHeight());
                float border = dp(2f);
                // The border below is drawn in both states; when completed it sits over the edges
                // of the completed fill.
                if (completed) {
                    innerBounds.set(bounds);
                    trackPaint.setColor(completedColor);
                } else {
                    // The counting pill is inset by the 2dp border on every side except the one
                    // touching the screen edge.
                    innerBounds.set(
                            floatingAtLeft ? bounds.left : bounds.left + border,
                            bounds.top + border,
                            floatingAtLeft ? bounds.right - border : bounds.right,
                            bounds.bottom - border
                    );
                    trackPaint.setColor(backgroundColor);
                }
                trackPaint.setStyle(Paint.Style.FILL);
                buildAttachedPath(shapePath, innerBounds);
                canvas.drawPath(shapePath, trackPaint);
                // The fill is clipped to the pill shape so its square ends follow the rounded
                // corners.
                if (!completed && progress > 0f) {
                    buildAttachedPath(clipPath, innerBounds);
                    int restore = canvas.save();
                    canvas.clipPath(clipPath);
                    progressPaint.setColor(progressColor);
                    progressPaint.setStyle(Paint.Style.FILL);
                    float fillWidth = innerBounds.width() * progress;
                    // The fill starts at the attached edge: from the left when attached to the
                    // left, from the right otherwise. For example, progress 0.25 covers the
                    // quarter next to the screen edge.
                    float fillLeft = floatingAtLeft ? innerBounds.left : innerBounds.right - fillWidth;
                    float fillRight = floatingAtLeft ? innerBounds.left + fillWidth : innerBounds.right;
                    canvas.drawRect(fillLeft, innerBounds.top, fillRight, innerBounds.bottom, progressPaint);
                    canvas.restoreToCount(restore);
                }
                // Drawn last so the border sits above the fill.
                drawAttachedBorder(canvas, border);
            }

            /**
             * Draws a full track circle, then a progress arc starting at 12 o'clock and running
             * clockwise. For example, progress 0.25 sweeps 90 degrees.
             */
            private void drawOrb(Canvas canvas) {
                float stroke = dp(2.4f);
                // The inset is half the stroke plus 2dp, so the 2.4dp stroke stays inside the
                // view.
                float inset = stroke / 2f + dp(2f);
                ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
                ringTrackPaint.setColor(ringTrackColor);
                ringTrackPaint.setStrokeWidth(stroke);
                ringProgressPaint.setColor(progressColor);
                ringProgressPaint.setStrokeWidth(stroke);
                // Drawn as an arc of 360 degrees, not as a circle, so the track and the progress
                // arc use the same bounds.
                canvas.drawArc(ringBounds, -90f, 360f, false, ringTrackPaint);
                if (progress > 0f) {
                    canvas.drawArc(ringBounds, -90f, progress * 360f, false, ringProgressPaint);
                }
            }

            /**
             * Draws the border as the outer pill minus an inner pill using the even-odd rule. Only
             * the ring between them is filled.
             */
            private void drawAttachedBorder(Canvas canvas, float border) {
                borderPath.reset();
                // Even-odd filling leaves the overlap of the two shapes empty, so only the band
                // between them is painted.
                borderPath.setFillType(Path.FillType.EVEN_ODD);
                appendAttachedPath(borderPath, bounds);
                RectF inner;
                if (floatingAtLeft) {
                    // The inner shape reaches 4dp past the attached edge. That removes the border
                    // on the screen-edge side and leaves a 2dp band on the other three sides.
                    inner = new RectF(bounds.left - dp(4f), bounds.top + border, bounds.right - border, bounds.bottom - border);
                } else {
                    inner = new RectF(bounds.left + border, bounds.top + border, bounds.right + dp(4f), bounds.bottom - border);
                }
                appendAttachedPath(borderPath, inner);
                borderPaint.setColor(borderColor);
                borderPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(borderPath, borderPaint);
            }

            private void buildAttachedPath(Path path, RectF rect) {
                path.reset();
                appendAttachedPath(path, rect);
            }

            /**
             * Same corner pattern as the outer helper buildAttachedPath, but it appends instead of
             * resetting, so two shapes can share one path.
             */
            private void appendAttachedPath(Path path, RectF rect) {
                float radius = Math.max(0f, rect.height() / 2f);
                float[] radii = floatingAtLeft
                        ? new float[]{0f, 0f, radius, radius, radius, radius, 0f, 0f}
                        : new float[]{radius, radius, 0f, 0f, 0f, 0f, radius, radius};
                path.addRoundRect(rect, radii, Path.Direction.CW);
            }

            private float dp(float value) {
                return AdapterViewSupport.dpToPx(getContext(), value);
            }
        }

        /**
         * 完成态胶囊的外发光：按贴边形状用 BlurMaskFilter 叠加两层，并随弹入与呼吸动画变化。
         */
        public static final class CapsuleGlowSurface extends View {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            private final RectF rect = new RectF();
            private boolean completed;
            private boolean orb;
            private boolean floatingAtLeft;
            private int glowColor;
            /**
             * 0 means still, 1 means the pop curve and 2 means the pulse curve. It decides how
             * onDraw reads motionFraction.
             */
            private int motionMode;
            private float motionFraction;

            public CapsuleGlowSurface(Context context) {
                super(context);
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }

            /**
             * Copies the colours and layout and stays GONE unless completed. Motion is reset when
             * counting or on the first completed render, but kept during later completed renders,
             * so the pop and pulse carry on.
             */
            public void render(Snapshot snapshot) {
                boolean wasCompleted = completed;
                completed = snapshot.completed;
                orb = "B".equalsIgnoreCase(snapshot.variant);
                floatingAtLeft = snapshot.floatingAtLeft;
                glowColor = snapshot.capsuleGlowColor;
                // wasCompleted is read before completed is overwritten, which is how the first
                // completed render is recognised.
                if (!completed || !wasCompleted) {
                    resetMotion();
                }
                // Hiding it while counting means neither of the glow layers is drawn before
                // completion.
                setVisibility(completed ? VISIBLE : GONE);
                invalidate();
            }

            /**
             * Puts the glow into pop mode; ExitGuardView sends 1 when the pop ends and then
             * switches to pulse.
             */
            public void setPopFraction(float value) {
                motionMode = 1;
                motionFraction = RewardCapsuleHost.clamp(value);
                invalidate();
            }

            public void setPulseFraction(float value) {
                motionMode = 2;
                motionFraction = RewardCapsuleHost.clamp(value);
                invalidate();
            }

            public void resetMotion() {
                motionMode = 0;
                motionFraction = 0f;
                invalidate();
            }

            /**
             * Outlines the capsule shape with two blurred OUTER layers, a wide faint one and then
             * a tighter, stronger one. Alpha and blur radius follow the current motion mode.
             */
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // A fully transparent glow colour, which is the default when none is supplied,
                // skips drawing altogether.
                if (!completed || Color.alpha(glowColor) == 0 || getWidth() <= 0) {
                    return;
                }
                // The 32dp inset matches the overflow applyCapsuleFrame adds, so the path lands
                // exactly on the capsule.
                float border = dp(32f);
                rect.set(border, border, getWidth() - border, getHeight() - border);
                RewardCapsuleHost.buildAttachedPath(path, rect, floatingAtLeft);
                float innerAlpha = 0.62f;
                float innerBlur = 12f;
                float outerAlpha = 0.26f;
                float outerBlur = 24f;
                // In pop mode the inner layer climbs from 0.52 to 0.82 alpha and from 8 to 20dp
                // blur by 45%, then settles to 0.62 and 12dp. The outer layer stays at 0.26 and
                // 24dp.
                if (motionMode == 1) {
                    if (motionFraction <= 0.45f) {
                        float value = capsuleSegment(motionFraction / 0.45f);
                        innerAlpha = lerp(0.52f, 0.82f, value);
                        innerBlur = lerp(8f, 20f, value);
                    } else {
                        float value = capsuleSegment((motionFraction - 0.45f) / 0.55f);
                        innerAlpha = lerp(0.82f, 0.62f, value);
                        innerBlur = lerp(20f, 12f, value);
                    }
                } else if (motionMode == 2) {
                    innerAlpha = lerp(0.56f, 0.74f, motionFraction);
                    innerBlur = lerp(10f, 16f, motionFraction);
                    outerAlpha = lerp(0.22f, 0.34f, motionFraction);
                    outerBlur = lerp(20f, 28f, motionFraction);
                }
                // The outer layer is drawn first so the stronger inner layer lies on top of it.
                drawBlur(canvas, outerAlpha, outerBlur);
                drawBlur(canvas, innerAlpha, innerBlur);
                // The mask filter is cleared so a later use of the shared paint does not keep the
                // last blur.
                paint.setMaskFilter(null);
            }

            /**
             * Fills the shape with the glow colour scaled by the given alpha, using a blur radius
             * converted from dp. OUTER blur keeps only the halo outside the shape.
             */
            private void drawBlur(Canvas canvas, float alpha, float blurDp) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withAlpha(glowColor, alpha));
                // A new BlurMaskFilter is made for each layer on each draw because the radius
                // changes with motion.
                paint.setMaskFilter(new BlurMaskFilter(dp(blurDp), BlurMaskFilter.Blur.OUTER));
                canvas.drawPath(path, paint);
            }

            /**
             * Uses the same curve values as CAPSULE_POP_EASE, so the glow peaks in step with the
             * capsule's scale pop.
             */
            private float capsuleSegment(float value) {
                return new PathInterpolator(0.18f, 0.9f, 0.28f, 1f).getInterpolation(clamp(value));
            }

            private float dp(float value) {
                return AdapterViewSupport.dpToPx(getContext(), value);
            }
        }

        /**
         * 默认吉祥物头像，在 20x20 的设计坐标中绘制并缩放到视图大小。
         */
        public static final class DefaultMascotView extends View {
            /**
             * Fill colours for the inner oval and the two lower ovals of the mascot drawing.
             */
            private static final int INNER_COLOR = Color.rgb(0x59, 0x66, 0x7C);
            private static final int CHEEK_COLOR = Color.rgb(0xF8, 0xD2, 0x72);

            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();

            public DefaultMascotView(Context context) {
                super(context);
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }

            /**
             * Scales a fixed 20x20 drawing to the view, using separate X and Y factors, so a view
             * that is not square stretches it.
             */
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (getWidth() <= 0 || getHeight() <= 0) {
                    return;
                }
                // For a 20dp view both factors equal the density, for example 3 at 3 px per dp.
                float scale = getWidth() / 20f;
                float verticalScale = getHeight() / 20f;
                int restore = canvas.save();
                canvas.scale(scale, verticalScale);

                paint.setStyle(Paint.Style.FILL);
                // Background disc with a near-white diagonal gradient. The shader is cleared right
                // after so the later solid fills do not use it.
                paint.setShader(new LinearGradient(
                        3.5f,
                        1.5f,
                        16f,
                        18.5f,
                        Color.WHITE,
                        Color.rgb(0xF3, 0xF3, 0xF3),
                        Shader.TileMode.CLAMP
                ));
                rect.set(0f, 0f, 20f, 20f);
                canvas.drawOval(rect, paint);

                paint.setShader(null);
                paint.setColor(INNER_COLOR);
                rect.set(2f, 2f, 17f, 17f);
                canvas.drawOval(rect, paint);

                paint.setColor(Color.WHITE);
                rect.set(5f, 6f, 8f, 10f);
                canvas.drawRoundRect(rect, 1.5f, 1.5f, paint);
                rect.set(11f, 6f, 14f, 10f);
                canvas.drawRoundRect(rect, 1.5f, 1.5f, paint);

                paint.setColor(CHEEK_COLOR);
                rect.set(2f, 12f, 6f, 16f);
                canvas.drawOval(rect, paint);
                rect.set(13f, 12f, 17f, 16f);
                canvas.drawOval(rect, paint);

                canvas.restoreToCount(restore);
            }
        }

        /**
         * Draws the accelerate prompt on a 375x812 design grid, swapped in landscape, scaled
         * uniformly to fit. In the DROPPING phase a small orb falls in on keyframes; otherwise a
         * pill grows from a dot into a badge and text, timed from sinceTriggerMs. With system
         * animations off, every phase jumps to its end state.
         */
        public static final class AccelerateSurface extends View {
            private static final float DESIGN_WIDTH = 375f;
            private static final float DESIGN_HEIGHT = 812f;
            private static final float TOP = 100f;
            private static final float HEIGHT = 30f;
            private static final float ORB_SIZE = 20f;
            private static final float ORB_CENTER_X = 19f;
            private static final float ORB_CENTER_Y = 15f;
            private static final float MORPHED_ORB_SIZE = 28f;
            /**
             * Keyframe times shared by the four value tables below; each table has exactly one
             * value per time.
             */
            private static final float[] DROP_FRACTIONS = new float[]{0f, 0.48f, 0.62f, 0.74f, 0.84f, 0.92f, 1f};
            /**
             * Vertical offset in design units: the orb starts 82 units above its rest spot, passes
             * it by 6, then settles with smaller and smaller bounces to 0.
             */
            private static final float[] DROP_TRANSLATIONS = new float[]{-82f, 6f, -4f, 2.4f, -1.2f, 0.5f, 0f};
            private static final float[] DROP_SCALES = new float[]{0.7f, 1.05f, 0.982f, 1.022f, 0.992f, 1.006f, 1f};
            private static final float[] DOT_SCALES = new float[]{0.9f, 1.05f, 0.982f, 1.022f, 0.992f, 1.006f, 1f};
            private static final float[] DROP_ALPHAS = new float[]{0f, 1f, 1f, 1f, 1f, 1f, 1f};
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();
            private final Path iconPathOne = createIconPathOne();
            private final Path iconPathTwo = createIconPathTwo();
            private final PathInterpolator dropEasing = new PathInterpolator(0.16f, 1f, 0.3f, 1f);
            private final PathInterpolator expansionEasing = new PathInterpolator(0.18f, 0.9f, 0.24f, 1f);
            private final PathInterpolator standardEasing = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);
            /**
             * Latest snapshot. Nothing is drawn until one arrives.
             */
            private Snapshot snapshot;

            public AccelerateSurface(Context context) {
                super(context);
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                setClickable(false);
                setFocusable(false);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setSubpixelText(true);
            }

            /**
             * Only stores the snapshot and asks for a redraw. All positions are worked out in
             * onDraw from the snapshot and the view size.
             */
            public void render(Snapshot snapshot) {
                this.snapshot = snapshot;
                invalidate();
            }

            /**
             * Nothing is drawn while the prompt is hidden, after completion, or before the view
             * has a size.
             */
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (
                        snapshot == null
                                || !snapshot.accelerateVisible
                                || snapshot.completed
                                || getWidth() <= 0
                                || getHeight() <= 0
                ) {
                    return;
                }

                // A landscape view swaps the design width and height before the scale factor is
                // chosen.
                boolean landscape = getWidth() > getHeight();
                float designWidth = landscape ? DESIGN_HEIGHT : DESIGN_WIDTH;
                float designHeight = landscape ? DESIGN_WIDTH : DESIGN_HEIGHT;
                // Uses the smaller of the two ratios so the design fits. For example, 1080x2340
                // gives min(2.88, 2.88...) = 2.88.
                float designScale = Math.min(getWidth() / designWidth, getHeight() / designHeight);
                if (designScale <= 0f) {
                    return;
                }
                // Centres the 375-unit design width horizontally. In the example above the offset
                // is (1080 - 1080) / 2 = 0.
                float left = (getWidth() - DESIGN_WIDTH * designScale) * 0.5f;
                // When animations are off, expansion jumps to fully open once it has started at
                // all, and the ready form depends only on the ready flag.
                boolean animated = areMotionAnimationsEnabled();
                float expansion = animated
                        ? snapshot.expansionProgress
                        : snapshot.expansionProgress > 0f ? 1f : 0f;
                float ready = animated
                        ? snapshot.readyTransitionProgress
                        : snapshot.accelerateReady ? 1f : 0f;
                float expansionMotion = expansionEasing.getInterpolation(clamp(expansion));
                float readyMotion = expansionEasing.getInterpolation(clamp(ready));
                // The pill goes from a 38-unit dot at x = 168 to a 145-unit pill at x = 120 as it
                // expands, then settles at 135 units from x = 130 once ready.
                float capsuleLeft = lerp(168f, 120f, expansionMotion);
                float capsuleWidth = lerp(38f, 145f, expansionMotion);
                float currentLeft = lerp(capsuleLeft, 130f, readyMotion);
                float currentWidth = lerp(capsuleWidth, 135f, readyMotion);
                // Here the margin percent gives pixels without a status-bar inset. The pill sits
                // 100 design units in from the chosen edge plus that margin, and at the bottom the
                // layout is mirrored.
                float safeTop = getHeight() * snapshot.progressMarginPercent / 100f;
                float anchorTop = snapshot.progressAtBottom
                        ? getHeight() - safeTop - TOP * designScale - HEIGHT * designScale
                        : TOP * designScale + safeTop;
                // The drop keyframes are used only with animations on. With animations off, the
                // DROPPING phase still draws the orb, but at rest and fully opaque.
                boolean dropping = "DROPPING".equalsIgnoreCase(snapshot.acceleratePhase) && animated;
                float translation = dropping ? dropKeyframeValue(snapshot.dropProgress, DROP_TRANSLATIONS) : 0f;
                // At the bottom the offset is flipped, so the orb comes in from below.
                if (snapshot.progressAtBottom) {
                    translation = -translation;
                }
                float scale = dropping ? dropKeyframeValue(snapshot.dropProgress, DROP_SCALES) : 1f;
                float dotScale = dropping ? dropKeyframeValue(snapshot.dropProgress, DOT_SCALES) : 1f;
                float alpha = dropping ? dropKeyframeValue(snapshot.dropProgress, DROP_ALPHAS) : 1f;
                // The orb is placed relative to the pill's vertical centre, so the drop scale
                // grows and shrinks it about that line while the translation adds the fall.
                if ("DROPPING".equalsIgnoreCase(snapshot.acceleratePhase)) {
                    float centerY = anchorTop + HEIGHT * designScale * 0.5f;
                    // Combines the drop scale, the design scale and the dot squash. For example,
                    // scale 1.05 at design scale 2.88 gives an orb about 60px wide.
                    float orbScale = scale * designScale * dotScale;
                    drawOrb(
                            canvas,
                            left + (currentLeft + ORB_CENTER_X * scale) * designScale,
                            translation * designScale + ((anchorTop + ORB_CENTER_Y * designScale - centerY) * scale + centerY),
                            ORB_SIZE * orbScale,
                            ORB_SIZE * orbScale,
                            10f * orbScale,
                            alpha
                    );
                    return;
                }
                // Outside the DROPPING phase the pill is drawn at its interpolated left edge and
                // width, converted to pixels.
                drawCapsule(canvas, left + currentLeft * designScale, anchorTop, currentWidth * designScale, designScale, animated);
            }

            /**
             * Draws the glow, the filled pill, a border 2 units wide drawn 1 unit outside the
             * pill, the dot fading as it morphs, the badge and, once expanding or ready, the text.
             */
            private void drawCapsule(Canvas canvas, float left, float top, float width, float scale, boolean animated) {
                float height = HEIGHT * scale;
                float radius = 15f * scale;
                drawGlow(canvas, left, top, width, height, radius, scale);
                rect.set(left, top, left + width, top + height);
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(snapshot.accelerateBackgroundColor);
                paint.setAlpha(255);
                canvas.drawRoundRect(rect, radius, radius, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * scale);
                paint.setColor(snapshot.accelerateBorderColor);
                // The border rectangle is grown by one design unit on each side so the 2-unit
                // stroke centres on the pill's outer edge.
                rect.set(left - scale, top - scale, left + width + scale, top + height + scale);
                canvas.drawRoundRect(rect, radius + scale, radius + scale, paint);

                // The later entrances are timed from 820 ms after the trigger. For example,
                // sinceTriggerMs 880 gives 60 ms: the dot is halfway through its 120 ms fade and
                // the badge has not started (it starts at 80 ms).
                long elapsed = Math.max(snapshot.sinceTriggerMs - 820L, 0L);
                // The dot widens from 20 to 28 units as morphProgress rises; with animations off
                // it is drawn at full morph but already faded out.
                float morph = animated ? dropEasing.getInterpolation(snapshot.morphProgress) : 1f;
                float dotFadeOut = animated ? standardEasing.getInterpolation(timedFraction(elapsed, 0L, 120L)) : 1f;
                if (dotFadeOut < 1f) {
                    drawOrb(
                            canvas,
                            left + ORB_CENTER_X * scale,
                            top + 15f * scale,
                            lerp(ORB_SIZE, MORPHED_ORB_SIZE, morph) * scale,
                            ORB_SIZE * scale,
                            10f * scale,
                            1f - dotFadeOut
                    );
                }

                // The badge fades in from 80 to 200 ms and grows from 0.92 to 1 over 70 to 250 ms.
                // With animations off it is fully shown.
                float badgeOpacity = animated ? standardEasing.getInterpolation(timedFraction(elapsed, 80L, 120L)) : 1f;
                float badgeScale = lerp(0.92f, 1f, animated ? dropEasing.getInterpolation(timedFraction(elapsed, 70L, 180L)) : 1f);
                drawBadge(canvas, left + 4f * scale, top + 5f * scale, scale, badgeScale, badgeOpacity);
                // The text is only drawn once expansion has started or the prompt is ready, so it
                // never shows beside a bare dot.
                if (snapshot.expansionProgress > 0f || snapshot.accelerateReady) {
                    drawText(canvas, left, top, scale, animated);
                }
            }

            /**
             * Finds the keyframe stretch that holds the clamped value, eases the position within
             * that stretch, and interpolates the matching values. For example, 0.55 lies in
             * 0.48–0.62 at local 0.5, so translation goes from 6 toward -4.
             */
            private float dropKeyframeValue(float value, float[] values) {
                float clamped = clamp(value);
                for (int index = 1; index < DROP_FRACTIONS.length; index++) {
                    if (clamped <= DROP_FRACTIONS[index]) {
                        float start = DROP_FRACTIONS[index - 1];
                        float end = DROP_FRACTIONS[index];
                        // A stretch of zero length yields its end value and never divides by zero.
                        float local = end > start ? (clamped - start) / (end - start) : 1f;
                        return lerp(values[index - 1], values[index], dropEasing.getInterpolation(clamp(local)));
                    }
                }
                // Only reachable if the value lies past the last time. Clamping keeps it at 1 or
                // below, so in practice the last stretch returns first.
                return values[values.length - 1];
            }

            /**
             * Reports whether system animator scaling allows motion. When it does not, the drawing
             * jumps to end states.
             */
            private boolean areMotionAnimationsEnabled() {
                // API 26 and later ask ValueAnimator directly. Earlier versions read the global
                // animator duration scale, where 0 means disabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return ValueAnimator.areAnimatorsEnabled();
                }
                // If the setting cannot be read, animations are assumed to be on.
                try {
                    return Settings.Global.getFloat(
                            getContext().getContentResolver(),
                            Settings.Global.ANIMATOR_DURATION_SCALE,
                            1f
                    ) > 0f;
                } catch (Throwable ignored) {
                    return true;
                }
            }

            /**
             * Draws two rounded rectangles around the pill, 7 and 3.5 design units out, at 34% and
             * 52% of the glow colour's alpha. The default transparent glow skips this.
             */
            private void drawGlow(Canvas canvas, float left, float top, float width, float height, float radius, float scale) {
                int glow = snapshot.accelerateGlowColor;
                int alpha = Color.alpha(glow);
                if (alpha <= 0) {
                    return;
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
                // The wider, fainter ring is drawn first so the tighter ring lies over it.
                for (int index = 2; index >= 1; index--) {
                    float expansion = index == 2 ? 7f * scale : 3.5f * scale;
                    rect.set(left - expansion, top - expansion, left + width + expansion, top + height + expansion);
                    paint.setColor(snapshot.accelerateGlowColor);
                    paint.setAlpha(Math.round(alpha * (index == 2 ? 0.34f : 0.52f)));
                    canvas.drawRoundRect(rect, radius + expansion, radius + expansion, paint);
                }
                paint.setAlpha(255);
            }

            /**
             * Fills a rounded rectangle with the orb colour, then lays a radial highlight offset
             * toward the upper left over it, both at the given alpha.
             */
            private void drawOrb(
                    Canvas canvas,
                    float centerX,
                    float centerY,
                    float width,
                    float height,
                    float radius,
                    float alpha
            ) {
                float clampedAlpha = clamp(alpha);
                float left = centerX - width * 0.5f;
                float top = centerY - height * 0.5f;
                rect.set(left, top, left + width, top + height);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
                paint.setColor(snapshot.accelerateOrbAccentColor);
                paint.setAlpha(Math.round(clampedAlpha * 255f));
                canvas.drawRoundRect(rect, radius, radius, paint);

                // RadialGradient rejects a radius of zero or less, so 0.1 is the floor when the
                // orb shrinks toward nothing.
                float radialRadius = Math.max(Math.min(width, height) * 0.65f, 0.1f);
                // The highlight is solid up to 18% of the radius, fades by 42%, and is transparent
                // after that, centred at 34% across and 28% down.
                paint.setShader(new RadialGradient(
                        left + width * 0.34f,
                        top + height * 0.28f,
                        radialRadius,
                        new int[]{
                                snapshot.accelerateHighlightColor,
                                snapshot.accelerateHighlightColor,
                                withAlpha(snapshot.accelerateHighlightColor, 0f),
                                withAlpha(snapshot.accelerateHighlightColor, 0f)
                        },
                        new float[]{0f, 0.18f, 0.42f, 1f},
                        Shader.TileMode.CLAMP
                ));
                paint.setAlpha(Math.round(clampedAlpha * 255f));
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setShader(null);
                paint.setAlpha(255);
            }

            /**
             * Draws a 30x20-unit pill in the badge colour with the two glyph paths on it, all
             * scaled by animatedScale about the pill's centre.
             */
            private void drawBadge(
                    Canvas canvas,
                    float left,
                    float top,
                    float scale,
                    float animatedScale,
                    float opacity
            ) {
                int restore = canvas.save();
                // The scale pivot is at the badge centre, 15 and 10 units in, so the 0.92-to-1
                // entrance grows it in place.
                canvas.scale(
                        animatedScale,
                        animatedScale,
                        left + 15f * scale,
                        top + 10f * scale
                );
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
                paint.setColor(snapshot.accelerateBadgeAccentColor);
                paint.setAlpha(Math.round(clamp(opacity) * 255f));
                rect.set(left, top, left + 30f * scale, top + 20f * scale);
                canvas.drawRoundRect(rect, 10f * scale, 10f * scale, paint);
                paint.setColor(snapshot.accelerateGlyphColor);

                // The glyph paths are stored in badge units, so a translate to the badge corner
                // plus a design-scale factor places them on the badge.
                int iconRestore = canvas.save();
                canvas.translate(left, top);
                canvas.scale(scale, scale);
                canvas.drawPath(iconPathOne, paint);
                canvas.drawPath(iconPathTwo, paint);
                canvas.restoreToCount(iconRestore);
                paint.setAlpha(255);
                canvas.restoreToCount(restore);
            }

            /**
             * Draws the accelerate text 37 units from the pill's left edge, vertically centred on
             * the 30-unit pill. It slides 3 units in and fades in, timed from 1200 ms after the
             * trigger.
             */
            private void drawText(
                    Canvas canvas,
                    float left,
                    float top,
                    float scale,
                    boolean animated
            ) {
                // For example, sinceTriggerMs 1400 gives 200 ms: opacity is at (200-120)/140,
                // about 0.57, before easing, and the slide at (200-100)/180, about 0.56, before
                // easing.
                long elapsed = Math.max(snapshot.sinceTriggerMs - 1_200L, 0L);
                float opacity = animated ? standardEasing.getInterpolation(timedFraction(elapsed, 120L, 140L)) : 1f;
                float translate = animated ? standardEasing.getInterpolation(timedFraction(elapsed, 100L, 180L)) : 1f;
                textPaint.setTextSize(10f * scale);
                textPaint.setColor(snapshot.accelerateTextColor);
                textPaint.setAlpha(Math.round(opacity * 255f));
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                // The band starts 8 units down and is 14 units tall, so its centre is 15 units
                // down, the pill's middle.
                float center = top + 8f * scale + 14f * scale * 0.5f;
                float baseline = center - (metrics.ascent + metrics.descent) * 0.5f;
                // The left edge moves from 34 to 37 design units as the slide completes.
                float textLeft = left + (lerp(-3f, 0f, translate) + 37f) * scale;
                canvas.drawText(snapshot.accelerateText, textLeft, baseline, textPaint);
                textPaint.setAlpha(255);
            }

            /**
             * Gives the fraction from 0 to 1 of a window starting at startMs and lasting
             * durationMs. A zero or negative duration counts as already done. For example, elapsed
             * 150 with start 80 and duration 120 gives about 0.58.
             */
            private static float timedFraction(long elapsedMs, long startMs, long durationMs) {
                if (durationMs <= 0L) {
                    return 1f;
                }
                return clamp((elapsedMs - startMs) / (float) durationMs);
            }

            /**
             * Fixed glyph outline in the badge's 30x20 unit space, made of closed sub-paths, drawn
             * with the glyph colour.
             */
            private static Path createIconPathOne() {
                Path path = new Path();
                path.moveTo(9.95698f, 14.9096f);
                path.lineTo(9.95698f, 5.74059f);
                path.lineTo(14.1817f, 5.74059f);
                path.lineTo(14.1817f, 14.9096f);
                path.lineTo(9.95698f, 14.9096f);
                path.close();
                path.moveTo(3.84046f, 15.281f);
                path.cubicTo(4.94306f, 13.2034f, 5.1984f, 11.3929f, 5.1984f, 9.26891f);
                path.lineTo(5.1984f, 8.00382f);
                path.lineTo(4.23507f, 8.00382f);
                path.lineTo(4.23507f, 6.495f);
                path.lineTo(5.1984f, 6.495f);
                path.lineTo(5.1984f, 4.71924f);
                path.lineTo(6.70722f, 4.71924f);
                path.lineTo(6.70722f, 6.495f);
                path.lineTo(9.15615f, 6.495f);
                path.lineTo(9.15615f, 15.281f);
                path.lineTo(6.73043f, 15.281f);
                path.lineTo(6.73043f, 13.8302f);
                path.lineTo(7.70536f, 13.8302f);
                path.lineTo(7.70536f, 8.00382f);
                path.lineTo(6.63758f, 8.00382f);
                path.lineTo(6.63758f, 9.26891f);
                path.cubicTo(6.63758f, 11.3813f, 6.34742f, 13.2963f, 5.48855f, 15.281f);
                path.lineTo(3.84046f, 15.281f);
                path.close();
                path.moveTo(11.3846f, 13.424f);
                path.lineTo(12.7541f, 13.424f);
                path.lineTo(12.7541f, 7.2262f);
                path.lineTo(11.3846f, 7.2262f);
                path.lineTo(11.3846f, 13.424f);
                path.close();
                return path;
            }

            /**
             * Second fixed glyph outline in the same badge units, to the right of the first, drawn
             * right after it with the same paint.
             */
            private static Path createIconPathTwo() {
                Path path = new Path();
                path.moveTo(20.3794f, 13.7141f);
                path.lineTo(26.0665f, 13.7141f);
                path.lineTo(26.0665f, 15.1649f);
                path.lineTo(20.3794f, 15.1649f);
                path.cubicTo(18.9286f, 15.1649f, 18.035f, 15.0024f, 17.2573f, 14.5962f);
                path.cubicTo(17.1993f, 14.8167f, 17.1297f, 15.0488f, 17.06f, 15.281f);
                path.lineTo(15.4468f, 15.281f);
                path.cubicTo(16.2128f, 13.215f, 16.5029f, 11.6134f, 16.5842f, 9.65192f);
                path.lineTo(15.2727f, 9.65192f);
                path.lineTo(15.2727f, 8.1431f);
                path.lineTo(18.0814f, 8.1431f);
                path.cubicTo(18.0814f, 10.0581f, 17.9653f, 11.5437f, 17.6287f, 13.1454f);
                path.cubicTo(18.3367f, 13.5516f, 19.1492f, 13.7141f, 20.3794f, 13.7141f);
                path.close();
                path.moveTo(15.7485f, 4.8353f);
                path.lineTo(17.3154f, 4.8353f);
                path.lineTo(18.1162f, 7.35387f);
                path.lineTo(16.5494f, 7.35387f);
                path.lineTo(15.7485f, 4.8353f);
                path.close();
                path.moveTo(18.3135f, 13.1802f);
                path.cubicTo(18.7778f, 12.3678f, 19.0447f, 11.5437f, 19.126f, 10.6849f);
                path.lineTo(20.5303f, 10.6849f);
                path.cubicTo(20.4375f, 11.6366f, 20.2169f, 12.4606f, 19.8688f, 13.1802f);
                path.lineTo(18.3135f, 13.1802f);
                path.close();
                path.moveTo(18.5108f, 6.52982f);
                path.lineTo(18.5108f, 5.18349f);
                path.lineTo(21.4936f, 5.18349f);
                path.lineTo(21.4936f, 4.71924f);
                path.lineTo(22.9792f, 4.71924f);
                path.lineTo(22.9792f, 5.18349f);
                path.lineTo(25.846f, 5.18349f);
                path.lineTo(25.846f, 6.52982f);
                path.lineTo(22.9792f, 6.52982f);
                path.lineTo(22.9792f, 7.15656f);
                path.lineTo(25.6139f, 7.15656f);
                path.lineTo(25.6139f, 10.4179f);
                path.lineTo(22.956f, 10.4179f);
                path.lineTo(22.956f, 13.2615f);
                path.lineTo(21.5169f, 13.2615f);
                path.lineTo(21.5169f, 10.4179f);
                path.lineTo(18.859f, 10.4179f);
                path.lineTo(18.859f, 7.15656f);
                path.lineTo(21.4936f, 7.15656f);
                path.lineTo(21.4936f, 6.52982f);
                path.lineTo(18.5108f, 6.52982f);
                path.close();
                path.moveTo(20.275f, 9.18766f);
                path.lineTo(21.5169f, 9.18766f);
                path.lineTo(21.5169f, 8.38683f);
                path.lineTo(20.275f, 8.38683f);
                path.lineTo(20.275f, 9.18766f);
                path.close();
                path.moveTo(22.956f, 9.18766f);
                path.lineTo(24.1979f, 9.18766f);
                path.lineTo(24.1979f, 8.38683f);
                path.lineTo(22.956f, 8.38683f);
                path.lineTo(22.956f, 9.18766f);
                path.close();
                path.moveTo(23.9426f, 10.6849f);
                path.lineTo(25.3469f, 10.6849f);
                path.cubicTo(25.4282f, 11.5437f, 25.6951f, 12.3678f, 26.1594f, 13.1802f);
                path.lineTo(24.6041f, 13.1802f);
                path.cubicTo(24.2559f, 12.4606f, 24.0354f, 11.6366f, 23.9426f, 10.6849f);
                path.close();
                return path;
            }
        }
    }
}
