/*
 * Adapts a native ad session into a splash presentation. innerShow hands the container, a
 * NativeCoreSession relay and this object to ProviderSplashPresenter. The presenter then calls
 * back through the relay to create the root, bind views, run motion actions and release the
 * provider, and through the HostEvents methods here for bound, shown, clicked, skipped and
 * time-over events. Those callbacks record timing state (render start, countdown end on the uptime
 * clock, show start) and report candidate facts before forwarding to the MediationSplashSession
 * base. Telemetry helpers read that same state, and onBeforeSessionDestroy detaches the relay and
 * disposes the presenter at most once, guarded by an atomic flag.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.a_2;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderMotionAction;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class MediationNativeSplashSession extends MediationSplashSession implements ProviderSplashSession.HostEvents {
    private static final String RAW_NATIVE_SPLASH = "__d_native_splash";
    private static final String RAW_VIEW_TAG = "__d_splash_view_tag";
    private static final String RAW_VIEW_ORIENTATION = "__d_splash_view_orientation";
    private static final String RAW_CLOSE_POSITION = "__d_splash_close_position";
    private static final String RAW_COUNTDOWN_MS = "__d_splash_countdown_ms";
    private static final String RAW_REMAINING_MS = "__d_splash_remaining_ms";
    private static final String RAW_RENDER_DURATION_MS = "__d_splash_render_duration_ms";
    private static final String RAW_VIEW_DURATION_MS = "__d_splash_view_duration_ms";
    private static final String RAW_CORE_TRIGGER = "__d_splash_core_trigger";
    /**
     * bindSplash moves the provider media view into the creative slot only when the native session
     * reports this image mode.
     */
    private static final int IMAGE_MODE_VIDEO = 2;
    /**
     * getAdLogoLayoutParams treats any close position other than these first two values the same
     * as bottom-right.
     */
    private static final int CLOSE_TOP_RIGHT = 1;
    private static final int CLOSE_BOTTOM_LEFT = 2;
    private static final int CLOSE_BOTTOM_RIGHT = 3;

    private final AdapterNativeSplashSession nativeSession;
    /**
     * Set once by onBeforeSessionDestroy. While it is true, canRelayProviderEvent refuses
     * relaying, so provider events arriving during or after teardown are dropped.
     */
    private final AtomicBoolean baseDestroyed = new AtomicBoolean(false);
    private final NativeCoreSession coreSession = new NativeCoreSession();

    private volatile ProviderSplashPresenter presenter;
    private AdapterNativeSplashBinding nativeSplashBinding;
    private volatile Activity activity;
    private volatile View latestCreativeView;
    /**
     * Written by performSplashMotionAction and consumed by the next click dispatch, which resets
     * it to 0.
     */
    private volatile int pendingClickTrigger;
    /**
     * Bottom-right until innerShow overwrites it with the native session's close position.
     */
    private int presentationClosePosition = CLOSE_BOTTOM_RIGHT;
    private long presentationCountdownMillis;
    /**
     * Kept on the uptime clock rather than wall time, so changing the device clock does not change
     * the remaining countdown.
     */
    private long countdownEndUptimeMillis;
    private long renderStartMillis;
    private long renderDurationMillis;
    private long showStartMillis;

    public MediationNativeSplashSession(AdapterNativeSplashSession session) {
        super(session);
        this.nativeSession = session;
        // The relay is wired as event sink at construction, so provider events can flow before
        // show. releaseSplashProvider sets the sink back to null.
        nativeSession.setEventSink(coreSession);
    }

    @Override
    public final void innerShow(ViewGroup adContainer) {
        // Start mark for the render duration, which is computed later in onSplashBound or
        // dispatchSplashRenderFailed.
        renderStartMillis = System.currentTimeMillis();
        // Captured before the presenter starts, so later binding (logo placement) and telemetry
        // all see the same close position.
        presentationClosePosition = nativeSplashClosePosition();
        Map<String, Object> facts = nativeSplashEventFacts(adContainer);
        // Adds the container's laid-out and measured sizes under keys prefixed "container".
        // Nothing is added when adContainer is null.
        putViewMeasurements(facts, "container", adContainer);
        effects().reportCandidateFact(36, facts);
        // The relay serves as the ProviderSplashSession and this object as the host events. The
        // fallback image is the first non-empty image URL, or "" when there is none.
        presenter = ProviderSplashPresenter.show(
                adContainer,
                coreSession,
                this,
                buildSplashLoadFacts(),
                splashFallbackImageUrl()
        );
    }

    @Override
    public void onPresentationStarted(Activity activity) {
        effects().codebitShow(this, activity);
    }

    private FrameLayout createSplashRoot(Context context) {
        return new DirichletAdNativeContainer(context);
    }

    @Override
    public void onSplashBound(View creativeView, long countdownMillis) {
        // Negative countdowns clamp to 0. For example, a countdown of 5000 at uptime 100000 sets
        // the end to 105000, so getLeftMillisForTracking at uptime 102000 reports 3000.
        presentationCountdownMillis = Math.max(0, countdownMillis);
        renderDurationMillis = Math.max(0, System.currentTimeMillis() - renderStartMillis);
        countdownEndUptimeMillis = SystemClock.uptimeMillis() + presentationCountdownMillis;
        // Two separate fact maps are built: the first is reported unchanged, the second also
        // carries the clamped countdown.
        effects().reportCandidateFact(38, nativeSplashEventFacts(null));
        Map<String, Object> facts = nativeSplashEventFacts(null);
        facts.put(RAW_COUNTDOWN_MS, presentationCountdownMillis);
        effects().reportCandidateFact(35, facts);
        // Reports a size of 0 by 0 when the creative view is null. Otherwise the int view size is
        // widened to float.
        super.onRenderSuccess(
                creativeView,
                creativeView == null ? 0f : creativeView.getWidth(),
                creativeView == null ? 0f : creativeView.getHeight()
        );
    }

    @Override
    public void onRenderFailure(View view, int errorCode, String errorMessage) {
        dispatchSplashRenderFailed(errorCode, errorMessage, view);
    }

    @Override
    public void onShow(View view) {
        dispatchSplashShown(view);
    }

    @Override
    public void onClick(View view) {
        dispatchSplashClicked(view);
    }

    @Override
    public void onSplashTimeOver() {
        effects().reportCandidateFact(34, nativeSplashEventFacts(null));
        super.onTimeOver();
    }

    @Override
    public void onSplashSkipped() {
        effects().reportCandidateFact(37, nativeSplashEventFacts(null));
        super.onSkip();
    }

    @Override
    public void onBeforeSessionDestroy() {
        // Only the first caller gets past this check. Flipping the flag first also stops
        // canRelayProviderEvent from relaying anything during the rest of teardown.
        if (!baseDestroyed.compareAndSet(false, true)) {
            return;
        }
        coreSession.clearProviderEventSink();
        latestCreativeView = null;
        activity = null;
        // The volatile field is cleared before dispose, so other threads reading it see null
        // rather than a presenter being torn down.
        ProviderSplashPresenter drivingPresenter = presenter;
        presenter = null;
        if (drivingPresenter != null) {
            drivingPresenter.dispose();
        }
    }

    /**
     * Relay handed to the presenter and the native session. Its private constructor means only the
     * outer session creates it, and its methods delegate into the outer instance.
     */
    public final class NativeCoreSession extends NativeProviderEventRelay implements ProviderSplashSession {
        private NativeCoreSession() {
        }

        @Override
        public boolean canRelayProviderEvent() {
            return !baseDestroyed.get();
        }

        @Override
        public FrameLayout createSplashRoot(Context context) {
            return MediationNativeSplashSession.this.createSplashRoot(context);
        }

        @Override
        public void bindSplash(
                Activity activity,
                FrameLayout root,
                View defaultCreativeView,
                ProviderInteractionViews interactionViews,
                ProviderAttributionSlots attributionSlots,
                ProviderEventSink eventSink
        ) {
            // The event sink is bound before the outer bind, so events raised while the native
            // session binds can reach it.
            bindProviderEventSink(eventSink);
            MediationNativeSplashSession.this.bindSplash(activity, root, defaultCreativeView, interactionViews, attributionSlots);
        }

        @Override
        public void bindSplash(
                Activity activity,
                FrameLayout root,
                View defaultCreativeView,
                List<View> fallbackInteractionViews,
                ProviderAttributionSlots attributionSlots,
                ProviderEventSink eventSink
        ) {
            bindProviderEventSink(eventSink);
            // The list overload has no separate roles, so the outer bind uses the same list as
            // both click views and creative views, with no direct-download views.
            MediationNativeSplashSession.this.bindSplash(activity, root, defaultCreativeView, fallbackInteractionViews, attributionSlots);
        }

        @Override
        public boolean updateSplashInteractionViews(
                List<View> clickViews,
                List<View> creativeViews,
                List<View> directDownloadViews
        ) {
            // Refreshes the views straight on the native session without rebuilding the binding.
            // The boolean reports whether the native session accepted them.
            return nativeSession.updateSplashInteractionViews(clickViews, creativeViews, directDownloadViews);
        }

        @Override
        public void performSplashMotionAction(View triggerView, int triggerKind) {
            MediationNativeSplashSession.this.performSplashMotionAction(triggerView, triggerKind);
        }

        @Override
        public void onProviderShown(View view) {
            // Remembering the last shown or clicked view gives clicks with a null view, and motion
            // actions with a null trigger, a view to fall back to.
            MediationNativeSplashSession.this.latestCreativeView = view;
        }

        @Override
        public void onProviderClicked(View view) {
            MediationNativeSplashSession.this.latestCreativeView = view;
        }

        @Override
        public void onProviderViewAcquired(View view) {
            MediationNativeSplashSession.this.notifyNativeSplashGetView(view);
        }

        @Override
        public byte[] normalizedSplashCreative() {
            return MediationNativeSplashSession.this.normalizedSplashCreative();
        }

        @Override
        public void releaseSplashProvider() {
            // Order: stop relaying, detach from the native session, then release the binding and
            // destroy the native session.
            clearProviderEventSink();
            nativeSession.setEventSink(null);
            MediationNativeSplashSession.this.releaseSplashProvider();
        }
    }

    /**
     * Fills a telemetry map and ignores a null map. A non-String view tag becomes "". Image mode
     * and interaction type become -1 if their getters throw. Size keys prefixed
     * "native_splash_view" are added only when measuredView is non-null.
     */
    public void addTelemetryFacts(Map<String, Object> facts, View measuredView) {
        if (facts == null) {
            return;
        }
        facts.put(RAW_NATIVE_SPLASH, true);
        Object viewTag = measuredView == null ? null : measuredView.getTag();
        facts.put(RAW_VIEW_TAG, viewTag instanceof String ? viewTag : "");
        facts.put(RAW_VIEW_ORIENTATION, viewOrientation(measuredView));
        facts.put(RAW_CLOSE_POSITION, presentationClosePosition);
        facts.put(RAW_REMAINING_MS, getLeftMillisForTracking());
        facts.put(RAW_RENDER_DURATION_MS, getRenderDurationForTracking());
        facts.put(RAW_VIEW_DURATION_MS, getViewDurationForTracking());
        facts.put("interaction_type", safeInteractionType());
        facts.put("image_mode", safeImageMode());
        putViewMeasurements(facts, "native_splash_view", measuredView);
    }

    public void addCoreTriggerFact(Map<String, Object> facts, int trigger) {
        // A trigger of 0 or below means no trigger and is left out of the map.
        if (facts != null && trigger > 0) {
            facts.put(RAW_CORE_TRIGGER, trigger);
        }
    }

    public long getViewDurationForTracking() {
        // Returns 0 until dispatchSplashShown stamps the show time, and clamps to 0 if the wall
        // clock moved backwards.
        if (showStartMillis <= 0) {
            return 0;
        }
        return Math.max(0, System.currentTimeMillis() - showStartMillis);
    }

    public long getRenderDurationForTracking() {
        return Math.max(0, renderDurationMillis);
    }

    public View latestCreativeView() {
        return latestCreativeView;
    }

    private void bindSplash(
            Activity activity,
            FrameLayout root,
            View defaultCreativeView,
            ProviderInteractionViews interactionViews,
            ProviderAttributionSlots attributionSlots
    ) {
        // The root must be the container made by createSplashRoot, because the binding below casts
        // it to DirichletAdNativeContainer.
        if (!(root instanceof DirichletAdNativeContainer)) {
            throw new IllegalArgumentException("Splash provider root type mismatch");
        }
        this.activity = activity;
        latestCreativeView = defaultCreativeView;
        // In video mode, the provider media view replaces the contents of the default creative
        // view, which therefore has to be a ViewGroup.
        if (getImageMode() == IMAGE_MODE_VIDEO) {
            if (!(defaultCreativeView instanceof ViewGroup)) {
                throw new IllegalStateException("Splash provider media slot is unavailable");
            }
            View mediaView = getInternalAdView(activity);
            // Notified before the null check. notifyNativeSplashGetView itself skips null views.
            notifyNativeSplashGetView(mediaView);
            if (mediaView == null) {
                throw new IllegalStateException("Splash provider media view is unavailable");
            }
            // A View can have only one parent, so it is detached from any earlier parent first;
            // otherwise addView would throw IllegalStateException.
            ViewParent parent = mediaView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mediaView);
            }
            ((ViewGroup) defaultCreativeView).removeAllViews();
            ((ViewGroup) defaultCreativeView).addView(mediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // A null holder becomes one with null click, creative and direct-download lists.
        ProviderInteractionViews safeInteractionViews = interactionViews == null
                ? new ProviderInteractionViews(null, null, null)
                : interactionViews;
        // The first bind creates the binding from click views, creative views, logo layout params
        // and attribution slots, then binds the native session. Later binds only refresh
        // interaction views and throw if the native session refuses them.
        if (nativeSplashBinding == null) {
            nativeSplashBinding = AdapterNativeSplashBinding.withDynamicAttributionSlots(
                    (DirichletAdNativeContainer) root,
                    safeInteractionViews.getClickViews(),
                    safeInteractionViews.getCreativeViews(),
                    getAdLogoLayoutParams(activity),
                    attributionSlots
            );
            nativeSession.bind(activity, nativeSplashBinding);
            return;
        }
        if (!nativeSession.updateSplashInteractionViews(
                safeInteractionViews.getClickViews(),
                safeInteractionViews.getCreativeViews(),
                safeInteractionViews.getDirectDownloadViews()
        )) {
            throw new IllegalStateException("Splash provider cannot refresh interaction Views");
        }
    }

    private void bindSplash(
            Activity activity,
            FrameLayout root,
            View defaultCreativeView,
            List<View> fallbackInteractionViews,
            ProviderAttributionSlots attributionSlots
    ) {
        bindSplash(
                activity,
                root,
                defaultCreativeView,
                new ProviderInteractionViews(fallbackInteractionViews, fallbackInteractionViews, null),
                attributionSlots
        );
    }

    private void performSplashMotionAction(View triggerView, int triggerKind) {
        // Stored before the shake runs, so a click dispatched during or after it carries this
        // trigger kind. It is reset to 0 when performShake reports that nothing was performed.
        pendingClickTrigger = triggerKind;
        // A null trigger view falls back to latestCreativeView, which may itself still be null.
        View safeTriggerView = triggerView == null ? latestCreativeView : triggerView;
        boolean performed = ProviderMotionAction.performShake(
                triggerKind,
                safeTriggerView,
                Collections.singletonList(safeTriggerView)
        );
        if (!performed) {
            pendingClickTrigger = 0;
        }
    }

    private void dispatchSplashShown(View view) {
        // Start mark for getViewDurationForTracking.
        showStartMillis = System.currentTimeMillis();
        super.onShow(view);
    }

    private void dispatchSplashClicked(View view) {
        // A null view falls back to the last shown or clicked creative view.
        View clickFactView = resolveClickTrackingView(view);
        // The trigger is read and cleared together, so one motion action tags exactly one click.
        // Later ordinary clicks report 0.
        int triggerKind = pendingClickTrigger;
        pendingClickTrigger = 0;
        effects().selfNativeClick(this, activity, clickFactView, triggerKind);
        super.onClick(clickFactView);
    }

    private void dispatchSplashRenderFailed(int code, String message, View view) {
        // A failure also records the elapsed render time, so telemetry reports time-to-failure
        // rather than 0.
        renderDurationMillis = Math.max(0, System.currentTimeMillis() - renderStartMillis);
        super.onRenderFailure(view, code, message);
    }

    private ProviderSplashSession.LoadFacts buildSplashLoadFacts() {
        return new ProviderSplashSession.LoadFacts(getRequestId(), getTrackId(), getDecisionTags());
    }

    private View resolveClickTrackingView(View currentView) {
        return currentView != null ? currentView : latestCreativeView;
    }

    private String splashFallbackImageUrl() {
        // Scans in order for the first image whose URL is non-null and non-empty. A null list, or
        // no such image, yields "".
        List<AdapterNativeImage> images = nativeSession.getImages();
        if (images != null) {
            for (AdapterNativeImage image : images) {
                if (image != null && image.getUrl() != null && !image.getUrl().isEmpty()) {
                    return image.getUrl();
                }
            }
        }
        return "";
    }

    private void releaseSplashProvider() {
        // The binding is released at most once, but nativeSession.destroy runs on every call.
        if (nativeSplashBinding != null) {
            nativeSplashBinding.release();
            nativeSplashBinding = null;
        }
        nativeSession.destroy();
    }

    private void notifyNativeSplashGetView(View view) {
        // Null views are never reported.
        if (view != null) {
            effects().codebitGetView(this, view);
        }
    }

    private Map<String, Object> nativeSplashEventFacts(View view) {
        // Builds the base fact map from this session and the given view. Only innerShow passes a
        // view (the container); every other caller here passes null.
        return MediationCandidateEffects.statusFacts(this, 0, "", null, view);
    }

    private byte[] normalizedSplashCreative() {
        // The identifier is trackId unless it is null or empty, in which case requestId is used.
        // For example, trackId "" and requestId "r1" give "r1"; both null give "".
        return MediationRuntimeCoreBridge.normalizeProviderCreative(
                "splash",
                firstNonEmpty(getTrackId(), getRequestId()),
                nativeSession,
                getExpirationTimestamp()
        );
    }

    public long getLeftMillisForTracking() {
        // Returns 0 before onSplashBound has set an end, and clamps to 0 once the countdown has
        // passed.
        if (countdownEndUptimeMillis <= 0) {
            return 0;
        }
        return Math.max(0, countdownEndUptimeMillis - SystemClock.uptimeMillis());
    }

    private int getNativeSplashClosePosition() {
        return presentationClosePosition;
    }

    private static void putViewMeasurements(
            Map<String, Object> facts,
            String prefix,
            View view
    ) {
        if (facts == null || view == null) {
            return;
        }
        // Records four sizes per view under the given prefix: laid-out width and height, then
        // measured width and height.
        facts.put(a_2.a(prefix, "_width"), view.getWidth());
        facts.put(prefix + "_height", view.getHeight());
        facts.put(prefix + "_measured_width", view.getMeasuredWidth());
        facts.put(prefix + "_measured_height", view.getMeasuredHeight());
    }

    private static int viewOrientation(View view) {
        // Reports ORIENTATION_UNDEFINED when the view or its resources are missing.
        return view == null || view.getResources() == null
                ? Configuration.ORIENTATION_UNDEFINED
                : view.getResources().getConfiguration().orientation;
    }

    // The ad logo sits on the side opposite the close button.
    private FrameLayout.LayoutParams getAdLogoLayoutParams(Context context) {
        // The logo is 34 by 16 dp. Close at top-right gives gravity RIGHT|TOP with 52 dp top and
        // 87 dp right margins. Close at bottom-left gives LEFT|BOTTOM with 87 dp left and 27 dp
        // bottom margins. Any other value gives RIGHT|BOTTOM with 87 dp right and 27 dp bottom
        // margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                AdapterViewSupport.dpToPx(context, 34),
                AdapterViewSupport.dpToPx(context, 16)
        );
        int closePosition = getNativeSplashClosePosition();
        layoutParams.gravity = closePosition == CLOSE_TOP_RIGHT
                ? Gravity.RIGHT | Gravity.TOP
                : closePosition == CLOSE_BOTTOM_LEFT
                ? Gravity.LEFT | Gravity.BOTTOM
                : Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.setMargins(
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_BOTTOM_LEFT ? 87 : 0),
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_TOP_RIGHT ? 52 : 0),
                AdapterViewSupport.dpToPx(
                        context,
                        closePosition == CLOSE_TOP_RIGHT || closePosition == CLOSE_BOTTOM_RIGHT ? 87 : 0),
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_TOP_RIGHT ? 0 : 27)
        );
        return layoutParams;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private int safeImageMode() {
        // Any Throwable from the native session maps to -1, so building telemetry cannot fail on
        // this getter.
        try {
            return getImageMode();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int safeInteractionType() {
        // Same -1 fallback as safeImageMode, so interaction type can be reported even when the
        // native session throws.
        try {
            return getInteractionType();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private List<String> getDecisionTags() {
        List<String> tags = nativeSession.getDecisionTags();
        // A null tag list becomes an empty list, so LoadFacts always receives a list.
        return tags == null ? Collections.<String>emptyList() : tags;
    }

    private static String firstNonEmpty(String first, String second) {
        // Returns first when it is non-null and non-empty; otherwise second, with null turned into
        // "".
        if (first != null && !first.isEmpty()) {
            return first;
        }
        return second == null ? "" : second;
    }

    private View getInternalAdView(Context context) {
        // Asks the native session for a media view tied to the given context. bindSplash uses it
        // only in video mode.
        return nativeSession.getMediaView(context);
    }

    public int getImageMode() {
        return nativeSession.getImageMode();
    }

    public int getInteractionType() {
        return nativeSession.getInteractionType();
    }
}
