/*
 * Wraps one adapter reward session for mediated rewarded video. Provider events such as show,
 * click, reward, close and destroy are turned into small JSON facts and resolved through a
 * RewardHost by the runtime core. The core answers with named commands, which this class applies:
 * listener callbacks, delayed timeout facts, exit-guard disposal or session teardown. The
 * constructor picks one of two presentation modes. In provider-hosted mode the adapter shows
 * itself behind an exit guard. In core-hosted mode a ProviderRewardPresenter drives the inner
 * NativeCoreSession, which binds the adapter's native views. Show and close work is moved onto the
 * main thread through the host.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type argument makes getSession() return the same AdapterRewardSession the constructor
 * inspects for its presentation capability.
 */
final class MediationRewardSession extends AdapterAdCandidate<AdapterRewardSession> implements ProviderExitGuardPresenter.OrderedHostEvents {
    /**
     * Delay passed to scheduleIoniaWindowEnd after a hosted provider close, so the window stays
     * open half a second past the close itself.
     */
    private static final long IONIA_PROVIDER_CLOSE_GRACE_MS = 500L;
    /**
     * Exactly one of hostedSession and nativeSession is non-null, as enforced by the constructor.
     * A non-null hostedSession means the adapter presents its own fullscreen surface.
     */
    private final AdapterHostedRewardSession hostedSession;
    private final AdapterNativeRewardSession nativeSession;
    /**
     * Receives adapter events in core-hosted mode and relays them to the sink the presenter binds.
     * In hosted mode it is never installed as the adapter's sink.
     */
    private final NativeCoreSession coreSession = new NativeCoreSession();
    private final RewardHost rewardHost;
    /**
     * Set only by a core-hosted show, and nulled before disposal in onBeforeSessionDestroy.
     */
    private ProviderRewardPresenter providerPresenter;
    private DirichletRewardVideoAd.RewardAdInteractionListener interactionListener;
    /**
     * Prepared only for hosted shows. Click, show and close paths read it through a local copy,
     * and disposeExitGuard clears it.
     */
    private ProviderExitGuardPresenter exitGuardPresenter;

    public MediationRewardSession(AdapterRewardSession session) {
        // The default host runs work on the main looper and resolves facts through
        // MediationRuntimeCoreBridge.
        this(session, new AndroidRewardHost());
    }

    public MediationRewardSession(AdapterRewardSession session, RewardHost rewardHost) {
        super(session);
        this.rewardHost = rewardHost;
        // Classification is by instanceof alone. A session implementing both interfaces, or
        // neither, is rejected by the check below.
        hostedSession = session instanceof AdapterHostedRewardSession
                ? (AdapterHostedRewardSession) session : null;
        nativeSession = session instanceof AdapterNativeRewardSession
                ? (AdapterNativeRewardSession) session : null;
        if ((hostedSession == null) == (nativeSession == null)) {
            throw new IllegalArgumentException("Reward session must expose exactly one presentation capability");
        }
        // Core-hosted sessions report through coreSession so events pass the presenter's relay.
        // Hosted sessions report straight to this object.
        getSession().setEventSink(nativeSession != null ? coreSession : this);
    }

    public void setRewardAdInteractionListener(DirichletRewardVideoAd.RewardAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        // Callers may be on any thread; the admission check and all presentation happen on the
        // main thread.
        rewardHost.runOnMain(() -> showOnMain(activity));
    }

    @Override
    public boolean usesProviderFullscreenSurface() {
        return hostedSession != null;
    }

    @Override
    public void onClose() {
        // Close may arrive off the main thread. The handler then branches on the presentation
        // mode.
        rewardHost.runOnMain(this::onProviderCloseOnMain);
    }

    @Override
    public void onSessionDestroyRequested() {
        // A destroy request is not acted on here. It becomes a "destroy" fact, and the core's
        // reply command decides whether and when to tear down.
        resolveCallback(callbackFact("destroy"));
    }

    @Override
    public void onBeforeSessionDestroy() {
        // The relay is cut first so no further provider events reach the presenter while the guard
        // and presenter are being disposed.
        coreSession.clearProviderEventSink();
        disposeExitGuard();
        ProviderRewardPresenter presenter = providerPresenter;
        // The field is cleared before dispose so any call made during disposal sees no presenter.
        providerPresenter = null;
        if (presenter != null) {
            presenter.dispose();
        }
    }

    @Override
    public void dispatchDestroyOnMain(Runnable destroy) {
        rewardHost.runOnMain(destroy);
    }

    @Override
    public void onPresentationStarted(Activity activity) {
        effects().codebitShow(this, activity);
    }

    @Override
    public void onExitGuardClosed() {
        resolveCallback(callbackFact("exit_guard_closed"));
    }

    @Override
    public void onShow(View adView) {
        if (hostedSession != null) {
            // In hosted mode the Ionia window opens as soon as the provider reports a show,
            // whatever the core later replies.
            beginIoniaWindow();
        }
        // The superclass show handling, the exit-guard notice and onAdShow run only if the core
        // answers with onAdShow and the candidate is still alive.
        resolveSimpleCallback("show", "onAdShow", () -> {
            MediationRewardSession.super.onShow(adView);
            onOriginalProviderShown();
            DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
            if (listener != null) {
                deliverBusinessCallback(listener::onAdShow);
            }
        });
    }

    @Override
    public void onClick(View clickView) {
        ProviderExitGuardPresenter guard = exitGuardPresenter;
        // The guard learns of the click immediately, independent of the core's decision.
        if (guard != null) {
            guard.onProviderClicked();
        }
        // The core's reply picks one action. recordIoniaClickMarker only marks a declared click;
        // onAdClick runs the superclass click handling and the listener. Any other reply is
        // ignored.
        rewardHost.resolve(callbackFact("click"), command -> {
            if (isCandidateDestroyed()) {
                return;
            }
            if (isCommand(command, "recordIoniaClickMarker")) {
                markIoniaDeclaredClick(1);
                return;
            }
            if (isCommand(command, "onAdClick")) {
                MediationRewardSession.super.onClick(clickView);
                DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
                if (listener != null) {
                    deliverBusinessCallback(listener::onAdClick);
                }
            }
        });
    }

    @Override
    public void onCreativeClick(View view) {
        // Creative clicks take exactly the same path as ordinary clicks.
        onClick(view);
    }

    @Override
    public void onRewardVerify(boolean rewardVerified, int amount, String rewardName,
                               int errorCode, String errorMessage) {
        // The shorter overload supplies an empty source name and no completion callback.
        onRewardVerified(rewardVerified, amount, rewardName, errorCode, errorMessage, "");
    }

    @Override
    public void onRewardVerified(boolean rewardVerified, int amount, String rewardName,
                                 int errorCode, String errorMessage,
                                 String sourceName) {
        onRewardVerified(rewardVerified, amount, rewardName, errorCode,
                errorMessage, sourceName, null);
    }

    @Override
    public void onRewardVerified(boolean rewardVerified, int amount, String rewardName,
                                 int errorCode, String errorMessage,
                                 String sourceName, Runnable whenResolved) {
        // whenResolved runs once the core's reply has been applied or has failed. If building the
        // fact throws, it still runs on the main thread, so a caller waiting on it is not left
        // hanging.
        try {
            resolveCallback(callbackFact("reward")
                            .put("success", rewardVerified)
                            .put("amount", amount)
                            .put("name", safe(rewardName))
                            .put("code", errorCode)
                            .put("message", safe(errorMessage))
                            .put("reward_source", safe(sourceName)),
                    whenResolved);
        } catch (Throwable ignored) {
            if (whenResolved != null) {
                rewardHost.runOnMain(whenResolved);
            }
        }
    }

    private void showOnMain(Activity activity) {
        // A show proceeds only for a live candidate that wins the host's fullscreen admission. A
        // refused claim returns silently without any fact.
        if (isCandidateDestroyed() || !rewardHost.claimShow(this, activity)) {
            return;
        }
        JSONObject startFact = callbackFact("start");
        try {
            // The start fact tells the core which callback contract applies and whether the
            // provider or the core hosts the presentation.
            startFact.put("callback_contract", "reward_settlement_v1")
                    .put("presentation", hostedSession != null
                            ? "provider_hosted" : "core_hosted");
        } catch (Exception ignored) {
            // If the start fact cannot be completed, the session is torn down without showing
            // anything.
            cleanupTerminalSession();
            return;
        }
        resolveCallback(startFact);
        ProviderRewardLoadFacts loadFacts = buildRewardLoadFacts();
        if (hostedSession != null) {
            // The guard is prepared before the provider shows, so it can observe the later show,
            // click and close events.
            exitGuardPresenter = rewardHost.prepareExitGuard(activity, loadFacts, this);
        }
        effects().spaceShow(this, activity);
        // Core-hosted mode hands coreSession to the presenter as the provider session. Hosted mode
        // reports codebitShow itself and then lets the adapter present.
        if (nativeSession != null) {
            providerPresenter = ProviderRewardPresenter.show(
                    activity, coreSession, this, loadFacts);
        } else {
            effects().codebitShow(this, activity);
            hostedSession.show(activity);
        }
    }

    private void onProviderCloseOnMain() {
        // A core-hosted close goes straight to the final "close" fact. A hosted close first ends
        // touch observation, schedules the window end after the grace delay, and reports
        // "provider_close", leaving the final close to later commands.
        if (hostedSession == null) {
            resolveFinalClose();
            return;
        }
        IoniaProviderTouchObserver.get().end(this);
        scheduleIoniaWindowEnd(IONIA_PROVIDER_CLOSE_GRACE_MS);
        resolveCallback(callbackFact("provider_close"));
    }

    private void resolveFinalClose() {
        resolveCallback(callbackFact("close"));
    }

    private void onOriginalProviderShown() {
        ProviderExitGuardPresenter guard = exitGuardPresenter;
        if (guard != null) {
            guard.onProviderShown();
        }
    }

    private void evaluateProviderClose() {
        // With a guard present, the guard receives the finalizer and decides when it runs. Without
        // one, the final close is resolved at once.
        Runnable finalizeClose = this::resolveFinalClose;
        ProviderExitGuardPresenter guard = exitGuardPresenter;
        if (guard != null) {
            guard.onProviderClosed(finalizeClose);
        } else {
            finalizeClose.run();
        }
    }

    private void disposeExitGuard() {
        ProviderExitGuardPresenter guard = exitGuardPresenter;
        // Clearing the field before dispose makes repeated calls harmless: later calls find null
        // and do nothing.
        exitGuardPresenter = null;
        if (guard != null) {
            guard.dispose();
        }
    }

    private void resolveSimpleCallback(String event, String command,
                                       Runnable execute) {
        // The execute step is skipped if the candidate was destroyed while the fact was resolving,
        // or if the reply names a different command.
        rewardHost.resolve(callbackFact(event), callback -> {
            if (!isCandidateDestroyed() && isCommand(callback, command)) {
                execute.run();
            }
        });
    }

    private void applyCallbackCommand(JSONObject command) {
        // A command without a payload object is ignored entirely, whatever its name. Unknown names
        // fall through to default and do nothing.
        if (command == null) {
            return;
        }
        JSONObject payload = command.optJSONObject("payload");
        if (payload == null) {
            return;
        }
        switch (command.optString("name", "")) {
            case "awaitRewardClose":
                // Schedules a close_timeout fact after payload delay_ms, carrying the payload
                // token.
                scheduleCoreFact(payload, "delay_ms", "close_timeout");
                break;
            case "awaitExitGuardClose":
                scheduleCoreFact(payload, "delay_ms", "exit_guard_timeout");
                break;
            case "evaluateProviderClose":
                evaluateProviderClose();
                break;
            case "disposeRewardExitGuard":
                disposeExitGuard();
                break;
            // Close side effects run before the listener. The exit guard is disposed unless the
            // payload sets preserve_exit_guard.
            case "onAdClose": {
                dispatchCloseEffects();
                DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
                if (listener != null) {
                    deliverBusinessCallback(listener::onAdClose);
                }
                if (!payload.optBoolean("preserve_exit_guard", false)) {
                    disposeExitGuard();
                }
                break;
            }
            case "onRewardVerify":
                applyRewardCommand(command);
                break;
            case "disposeRewardResources":
                // When either preserve flag is set, teardown is deferred. For example, payload
                // {"preserve_callbacks":true,"retention_ms":300,"token":4} posts a destroy_timeout
                // fact with token 4 after 300 ms instead of cleaning up now.
                if (!payload.optBoolean("preserve_exit_guard", false)) {
                    disposeExitGuard();
                }
                if (payload.optBoolean("preserve_callbacks", false)
                        || payload.optBoolean("preserve_exit_guard", false)) {
                    scheduleCoreFact(payload, "retention_ms", "destroy_timeout");
                } else {
                    cleanupTerminalSession();
                }
                break;
            case "disposeRewardSession":
                cleanupTerminalSession();
                break;
            case "rewardCallbackBatch": {
                // A batch applies its commands in order and recurses, so nested batches work too.
                // Non-object entries become null and are skipped by the null check at the top.
                JSONArray commands = payload.optJSONArray("commands");
                if (commands != null) {
                    for (int i = 0; i < commands.length(); i++) {
                        applyCallbackCommand(commands.optJSONObject(i));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void applyRewardCommand(JSONObject command) {
        // The submit_reward_verification flag is read from the command's top level, not from its
        // payload.
        if (!isCommand(command, "onRewardVerify")) {
            return;
        }
        JSONObject payload = command.optJSONObject("payload");
        Object success = payload == null ? null : payload.opt("success");
        Object amount = payload == null ? null : payload.opt("amount");
        Object name = payload == null ? null : payload.opt("name");
        Object code = payload == null ? null : payload.opt("code");
        Object message = payload == null ? null : payload.opt("message");
        Object source = payload == null ? null : payload.opt("reward_source");
        Object submitVerification = command.opt("submit_reward_verification");
        // Each field must have the exact JSON type. A missing or mistyped value drops the whole
        // reward silently, with no effects, verification or listener call.
        if (!(success instanceof Boolean) || !(amount instanceof Number)
                || !(name instanceof String) || !(code instanceof Number)
                || !(message instanceof String) || !(source instanceof String)
                || !(submitVerification instanceof Boolean)) {
            return;
        }
        long rawAmount = ((Number) amount).longValue();
        long rawCode = ((Number) code).longValue();
        // Values outside int range are rejected rather than wrapped. For example, an amount of
        // 3000000000 is dropped. Fractional numbers are truncated by longValue, so 2.9 becomes 2.
        if (rawAmount < Integer.MIN_VALUE || rawAmount > Integer.MAX_VALUE
                || rawCode < Integer.MIN_VALUE || rawCode > Integer.MAX_VALUE) {
            return;
        }
        boolean verified = (Boolean) success;
        int rewardAmount = (int) rawAmount;
        String rewardName = (String) name;
        int rewardCode = (int) rawCode;
        String rewardMessage = (String) message;
        // Order: reward effects are recorded first, then verification is submitted if requested,
        // and the listener comes last.
        effects().onRewardVerify(this, verified, rewardAmount, rewardName,
                rewardCode, rewardMessage, (String) source);
        if ((Boolean) submitVerification) {
            MediationControlBridge.submitRewardVerification(getTrackId());
        }
        DirichletRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
        if (listener != null) {
            deliverBusinessCallback(() -> listener.onRewardVerify(
                    verified, rewardAmount, rewardName, rewardCode, rewardMessage));
        }
    }

    private void resolveCallback(JSONObject callbackFact) {
        resolveCallback(callbackFact, null);
    }

    private void resolveCallback(JSONObject callbackFact, Runnable whenResolved) {
        // Both outcomes run whenResolved in a finally block, so it fires even if applying the
        // command or the cleanup throws. A core error tears the session down.
        rewardHost.resolve(callbackFact, new MediationRuntimeCoreBridge.RewardCallbackCommandReceiver() {
            @Override
            public void onCommand(JSONObject command) {
                try {
                    applyCallbackCommand(command);
                } finally {
                    if (whenResolved != null) {
                        whenResolved.run();
                    }
                }
            }

            @Override
            public void onError(int statusCode) {
                try {
                    cleanupTerminalSession();
                } finally {
                    if (whenResolved != null) {
                        whenResolved.run();
                    }
                }
            }
        });
    }

    private void cleanupTerminalSession() {
        // The listener is dropped before teardown so no business callback can fire during or after
        // destruction.
        interactionListener = null;
        finishSessionDestroy();
    }

    /**
     * Exceptions from app listeners are swallowed so they cannot interrupt command processing or
     * teardown.
     */
    private static void deliverBusinessCallback(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A command matches only when its name equals the expected one and its payload is a JSON
     * object.
     */
    private static boolean isCommand(JSONObject command, String expectedName) {
        return command != null && expectedName.equals(command.optString("name", ""))
                && command.optJSONObject("payload") != null;
    }

    private void scheduleCoreFact(JSONObject payload, String delayKey,
                                  String event) {
        Object delay = payload.opt(delayKey);
        Object token = payload.opt("token");
        // Both delay and token must be numbers, with delay at least 0 and token at least 1. For
        // example, delay_ms 1500 with token 7 resolves
        // {"track_id":…,"event":"close_timeout","token":7} after 1.5 s. A negative delay or a zero
        // token schedules nothing.
        if (!(delay instanceof Number) || !(token instanceof Number)) {
            return;
        }
        long delayMs = ((Number) delay).longValue();
        long tokenValue = ((Number) token).longValue();
        if (delayMs < 0L || tokenValue <= 0L) {
            return;
        }
        rewardHost.postDelayed(() -> {
            JSONObject fact = callbackFact(event);
            try {
                fact.put("token", tokenValue);
            } catch (Exception ignored) {
                return;
            }
            resolveCallback(fact);
        }, delayMs);
    }

    private JSONObject callbackFact(String event) {
        // Every fact carries track_id and event, and null values become empty strings. A failed
        // put still returns the partly built object.
        JSONObject fact = new JSONObject();
        try {
            fact.put("track_id", safe(getTrackId()));
            fact.put("event", safe(event));
        } catch (Throwable ignored) {
        }
        return fact;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private ProviderRewardLoadFacts buildRewardLoadFacts() {
        return new ProviderRewardLoadFacts(getRequestId(), getTrackId());
    }

    /**
     * Valid only in core-hosted mode, because requireNativeSession throws for hosted sessions.
     */
    private byte[] normalizedRewardCreative() {
        return MediationRuntimeCoreBridge.normalizeProviderCreative(
                "reward", resolveCreativeId(), requireNativeSession(), 0L);
    }

    private AdapterNativeRewardSession requireNativeSession() {
        AdapterNativeRewardSession session = nativeSession;
        if (session == null) {
            throw new IllegalStateException("Reward session is not Core-hosted");
        }
        return session;
    }

    private String resolveCreativeId() {
        // Creative id fallback order is a non-empty string track_id from the extra info, then
        // getTrackId, then getRequestId. If all are empty, "reward-" plus this object's identity
        // hash in hex is used.
        Object trackId = getDirichletExtraInfo().get("track_id");
        String value = trackId instanceof String ? (String) trackId : "";
        if (value.isEmpty()) {
            value = safe(getTrackId());
        }
        if (value.isEmpty()) {
            value = safe(getRequestId());
        }
        return value.isEmpty()
                ? "reward-" + Integer.toHexString(System.identityHashCode(this))
                : value;
    }

    /**
     * Adapter-facing side of core-hosted presentation. The presenter calls it to create the root,
     * bind views, adjust mute and interaction views, and finally release the provider.
     */
    public final class NativeCoreSession extends NativeProviderEventRelay
            implements ProviderRewardSession {
        /**
         * Holds the current view binding. Each rebind releases the previous one first, so only one
         * binding is live at a time.
         */
        private AdapterNativeFullscreenBinding surfaceBinding;

        private NativeCoreSession() {
        }

        @Override
        public FrameLayout createRewardRoot(Activity activity) {
            return requireNativeSession().createActivityRoot(activity);
        }

        @Override
        public void bindReward(Activity activity, FrameLayout root, ViewGroup interactionContainer,
                               List<View> creativeViews, ProviderAttributionSlots slots,
                               ProviderEventSink eventSink) {
            // The sink is bound before the adapter is bound, so events fired while binding are
            // relayed.
            bindProviderEventSink(eventSink);
            if (surfaceBinding != null) {
                surfaceBinding.release();
            }
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    root, interactionContainer, creativeViews, slots);
            requireNativeSession().bind(activity, surfaceBinding);
        }

        @Override
        public void bindReward(Activity activity, FrameLayout root, ViewGroup interactionContainer,
                               ProviderInteractionViews interaction,
                               ProviderAttributionSlots slots,
                               ProviderEventSink eventSink) {
            bindProviderEventSink(eventSink);
            if (surfaceBinding != null) {
                surfaceBinding.release();
            }
            // A null interaction is treated as having no click, creative or download views.
            if (interaction == null) {
                interaction = new ProviderInteractionViews(null, null, null);
            }
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    root, interactionContainer, interaction.getClickViews(),
                    interaction.getCreativeViews(), interaction.getDirectDownloadViews(), slots);
            requireNativeSession().bind(activity, surfaceBinding);
        }

        @Override
        public void setRewardVideoMuted(boolean muted) {
            AdapterNativeRewardSession session = requireNativeSession();
            // Mute requests are ignored when the adapter does not support mute control.
            if (session.supportsVideoMuteControl()) {
                session.setVideoMuted(muted);
            }
        }

        @Override
        public void onProviderViewAcquired(View view) {
            MediationRewardSession.this.onViewAcquired(view);
        }

        @Override
        public boolean canRelayProviderEvent() {
            // Relaying stops once the provider session has been released.
            return !isProviderSessionReleased();
        }

        @Override
        public boolean updateRewardInteractionViews(List<View> clickViews, List<View> creativeViews,
                                                    List<View> downloadViews) {
            return requireNativeSession().updateFullscreenInteractionViews(
                    clickViews, creativeViews, downloadViews);
        }

        @Override
        public boolean updateRewardCreativeViews(List<View> creativeViews) {
            return requireNativeSession().updateFullscreenCreativeViews(creativeViews);
        }

        @Override
        public void releaseRewardProvider() {
            // Teardown order: stop relaying, release the binding, detach the adapter's sink, then
            // destroy the adapter. Events raised during destroy therefore reach nothing.
            clearProviderEventSink();
            if (surfaceBinding != null) {
                surfaceBinding.release();
                surfaceBinding = null;
            }
            getSession().setEventSink(null);
            getSession().destroy();
        }

        @Override
        public byte[] normalizedRewardCreative() {
            return MediationRewardSession.this.normalizedRewardCreative();
        }
    }

    /**
     * Abstraction over threading, show admission, exit-guard setup, timers and core resolution.
     * The second constructor accepts any implementation in place of AndroidRewardHost.
     */
    public interface RewardHost {
        boolean claimShow(MediationRewardSession session,
                          Activity activity);

        void runOnMain(Runnable action);

        ProviderExitGuardPresenter prepareExitGuard(Activity activity,
                                                    ProviderRewardLoadFacts loadFacts,
                                                    ProviderExitGuardPresenter.OrderedHostEvents host);

        void postDelayed(Runnable action, long delayMs);

        void resolve(JSONObject fact,
                     MediationRuntimeCoreBridge.RewardCallbackCommandReceiver receiver);
    }

    public static final class AndroidRewardHost implements RewardHost {
        /**
         * A main-looper handler shared by delayed posts and off-thread runOnMain calls.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        private AndroidRewardHost() {
        }

        @Override
        public void postDelayed(Runnable action, long delayMs) {
            main.postDelayed(action, delayMs);
        }

        @Override
        public boolean claimShow(MediationRewardSession session,
                                 Activity activity) {
            // Admission also receives the session's current validity.
            return MediationShowAdmissionBridge.claimFullscreen(
                    session, 1,
                    activity, session.isValid());
        }

        @Override
        public void runOnMain(Runnable action) {
            // Runs inline when already on the main thread. Otherwise the action is queued on the
            // main looper and runs later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
                return;
            }
            main.post(action);
        }

        @Override
        public ProviderExitGuardPresenter prepareExitGuard(
                Activity activity,
                ProviderRewardLoadFacts loadFacts,
                ProviderExitGuardPresenter.OrderedHostEvents host) {
            return ProviderExitGuardPresenter.prepare(activity, loadFacts, host);
        }

        @Override
        public void resolve(JSONObject fact,
                            MediationRuntimeCoreBridge.RewardCallbackCommandReceiver receiver) {
            MediationRuntimeCoreBridge.resolveRewardCallback(fact, receiver);
        }
    }

}
