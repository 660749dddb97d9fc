/*
 * Constructing the candidate makes it the session's event sink at once, so provider events can
 * arrive before bind supplies the ids, network and splash options. Scheduler settlements store
 * prices in DirichletAd, then become win or loss facts naming the counterparty network. For
 * providers that show their own fullscreen screen, onShow opens an Ionia window and hooks the
 * activity's touches; teardown or a scheduled end unhooks it. Teardown is split across two atomic
 * flags so a subclass can defer the real teardown after destroy() is called.
 */
package com.tapsdk.tapad.group.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A DirichletAd around one adapter session. It is the session's event sink: every provider event
 * becomes a candidate fact through MediationCandidateEffects, and subclasses add the listener
 * callbacks. destroy() asks for teardown (onSessionDestroyRequested); finishSessionDestroy tears
 * down once, on the main thread.
 */
abstract class AdapterAdCandidate<S extends AdapterAdSession> extends DirichletAd implements AdapterAdEventSink {
    /**
     * Main-looper handler shared by all candidates; it carries off-main callbacks, teardown and
     * the delayed Ionia window end.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final S session;
    private final MediationCandidateEffects effects = new MediationCandidateEffects();
    /**
     * Only the first destroy() call reaches onSessionDestroyRequested, even while that teardown is
     * still pending.
     */
    private final AtomicBoolean destroyRequested = new AtomicBoolean(false);
    /**
     * Guards the real teardown; once true, isValid returns false and bind refuses.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Turns true only inside the main-thread teardown, just before session.destroy(), so it can
     * lag behind isCandidateDestroyed.
     */
    private volatile boolean providerSessionReleased;
    private volatile boolean bound;
    /**
     * Stays AD_UNKOWN until a successful bind; getDirichletExtraInfo reads its name either way.
     */
    private volatile AdNetworkType networkType = AdNetworkType.AD_UNKOWN;
    private volatile boolean doubleWindow;
    private volatile int nativeSplashClosePosition;
    private volatile Object outerAd;
    /**
     * Created by the first beginIoniaWindow and kept after it ends, so a later begin opens no
     * second window; accessed under this object's lock.
     */
    private IoniaAdWindowTracker ioniaWindow;

    AdapterAdCandidate(S session) {
        this.session = session;
        // The sink is set before bind runs, so events can reach effects while the track and
        // request ids are still empty strings.
        session.setEventSink(this);
    }

    final S getSession() {
        return session;
    }

    final MediationCandidateEffects effects() {
        return effects;
    }

    /** Binds the load's facts once; false for a second bind or an empty track id. */
    final synchronized boolean bind(String requestId, AdNetworkType networkType, boolean doubleWindow,
                                    int nativeSplashClosePosition, String trackId) {
        // Also refused for a null track id or once teardown has started; a refusal leaves every
        // field unchanged.
        if (bound || trackId == null || trackId.isEmpty() || isCandidateDestroyed()) {
            return false;
        }
        bound = true;
        bindIds(requestId, trackId);
        // Null network is stored as AD_UNKOWN so getDirichletExtraInfo can always call getName.
        this.networkType = networkType == null ? AdNetworkType.AD_UNKOWN : networkType;
        this.doubleWindow = doubleWindow;
        this.nativeSplashClosePosition = nativeSplashClosePosition;
        return true;
    }

    final Object getOuterAd() {
        return outerAd;
    }

    final void setOuterAd(Object outerAd) {
        this.outerAd = outerAd;
    }

    final String getAdnTrackId() {
        return getTrackId();
    }

    final AdNetworkType androidNetworkType() {
        return networkType;
    }

    final boolean doubleWindow() {
        return doubleWindow;
    }

    final int nativeSplashClosePosition() {
        return nativeSplashClosePosition;
    }

    /** Runs a listener callback on the main thread. */
    final void dispatchCallback(Runnable callback) {
        runOnMain(callback);
    }

    /**
     * On the main thread the action runs inline before this returns; from any other thread it is
     * posted and runs later, in posting order.
     */
    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            MAIN.post(action);
        }
    }

    @Override
    public boolean isValid() {
        // Becomes false as soon as finishSessionDestroy starts, even if the provider session still
        // reports valid.
        return !isCandidateDestroyed() && session.isValid();
    }

    @Override
    public Map<String, Object> getDirichletExtraInfo() {
        // The metadata is copied, then the three keys overwrite same-named provider entries:
        // metadata {track_id: x} comes out with the candidate's own track id.
        Map<String, Object> info = new HashMap<>(session.getMetadata());
        info.put("track_id", getTrackId());
        info.put("request_id", getRequestId());
        info.put("network", networkType.getName());
        return info;
    }

    @Override
    public final void destroy() {
        // compareAndSet makes repeated or concurrent calls run the request hook only once.
        if (destroyRequested.compareAndSet(false, true)) {
            onSessionDestroyRequested();
        }
    }

    final boolean isCandidateDestroyed() {
        return destroyed.get();
    }

    final boolean isProviderSessionReleased() {
        return providerSessionReleased;
    }

    /** Tears the candidate down once: hooks, show lease, destroy fact, then the adapter session. */
    final void finishSessionDestroy() {
        // The flag flips on the calling thread, so the candidate reads as destroyed at once while
        // the steps below may still wait for the main thread.
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        dispatchDestroyOnMain(() -> {
            try {
                // The finally block runs the release steps even if a subclass hook throws; the
                // Ionia window closes and the show lease is released before the destroy fact, and
                // the sink is cleared before session.destroy().
                onBeforeSessionDestroy();
            } finally {
                endIoniaWindow();
                MediationShowAdmissionBridge.release(this);
                effects.onDestroy(this);
                providerSessionReleased = true;
                session.setEventSink(null);
                session.destroy();
            }
        });
    }

    /** By default a destroy request tears down at once. */
    void onSessionDestroyRequested() {
        // A subclass that overrides this to postpone teardown must call finishSessionDestroy
        // later, or the adapter session is never destroyed.
        finishSessionDestroy();
    }

    void onBeforeSessionDestroy() {
    }

    void dispatchDestroyOnMain(Runnable destroy) {
        runOnMain(destroy);
    }

    /** True when the provider shows its own fullscreen screen, which opens an Ionia window on show. */
    boolean usesProviderFullscreenSurface() {
        return false;
    }

    /** The close fact; it also destroys the candidate. */
    final void dispatchCloseEffects() {
        effects.onClose(this);
    }

    /**
     * Shares the lock with endIoniaWindow; only the first call creates the tracker, marks it shown
     * and hooks the current activity's touches.
     */
    final synchronized void beginIoniaWindow() {
        if (ioniaWindow == null) {
            ioniaWindow = IoniaAdWindowTracker.forFullscreen(getTrackId(), getRequestId());
            ioniaWindow.onShown();
            IoniaProviderTouchObserver.get().begin(this, ioniaWindow);
        }
    }

    final void scheduleIoniaWindowEnd(long delayMs) {
        // Negative delays become 0, so -50 posts for the next main-loop turn; the end runs even if
        // teardown already ran it, calling onHidden again.
        MAIN.postDelayed(this::endIoniaWindow, Math.max(0L, delayMs));
    }

    /**
     * Ignored until beginIoniaWindow has created a tracker.
     */
    final synchronized void markIoniaDeclaredClick(int clickMarker) {
        if (ioniaWindow != null) {
            ioniaWindow.onDeclaredClick(clickMarker);
        }
    }

    /**
     * With no earlier begin, the observer finds no hook and ioniaWindow is null, so nothing
     * happens.
     */
    private synchronized void endIoniaWindow() {
        IoniaProviderTouchObserver.get().end(this);
        if (ioniaWindow != null) {
            ioniaWindow.onHidden();
        }
    }

    @Override
    void innerWin(long price, long secondPrice, String bidder) {
        session.sendWin(price, secondPrice, bidder);
    }

    @Override
    void innerLoss(long winPrice, String reason, String winBidder) {
        session.sendLoss(winPrice, reason, winBidder);
    }

    @Override
    public void applySchedulerSettlement(boolean win, long adjustedPrice, long originalPrice, long clearingPrice,
                                         int counterpartyProvider) {
        // super stores the prices first; the counterparty int is mapped to a network, then a win
        // fact or a loss fact with reason scheduler_settlement follows.
        super.applySchedulerSettlement(win, adjustedPrice, originalPrice, clearingPrice, counterpartyProvider);
        AdNetworkType counterparty = AdNetworkType.getAdNetworkForValue(counterpartyProvider);
        if (win) {
            effects.innerWin(this, counterparty);
        } else {
            effects.innerLoss(this, "scheduler_settlement", counterparty);
        }
    }

    @Override
    public void onViewAcquired(View view) {
        effects.codebitGetView(this, view);
    }

    @Override
    public void onShow(View view) {
        // The show fact is recorded before the Ionia window opens.
        effects.onShow(this, view);
        if (usesProviderFullscreenSurface()) {
            beginIoniaWindow();
        }
    }

    @Override
    public void onClick(View view) {
        effects.onClick(this, view);
    }

    @Override
    public void onCreativeClick(View view) {
        effects.onCreativeClick(this, view);
    }

    @Override
    public void onClose() {
        dispatchCloseEffects();
    }

    @Override
    public void onSkip() {
        effects.onSkip(this);
    }

    @Override
    public void onTimeOver() {
        effects.onAdTimeOver(this);
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // Width and height are dropped; effects get only the view.
        effects.onRenderSuccess(this, view);
    }

    @Override
    public void onRenderFailure(View view, int code, String message) {
        effects.onRenderFail(this, view, code, message);
    }

    @Override
    public void onVideoPrepared() {
        effects.onVideoPrepared(this);
    }

    @Override
    public void onVideoStart() {
        effects.onVideoStart(this);
    }

    @Override
    public void onVideoPause() {
        effects.onVideoPause(this);
    }

    @Override
    public void onVideoResume() {
        effects.onVideoResume(this);
    }

    @Override
    public void onVideoComplete(long durationMs) {
        effects.onVideoComplete(this, durationMs);
    }

    @Override
    public void onVideoFailure(int code, String message) {
        effects.onVideoError(this, code, message);
    }

    @Override
    public void onDownloadWindowConfirm() {
        effects.onDownloadWindowConfirm(this);
    }

    @Override
    public void onDownloadStart(long apkSize, String appName, String fileName) {
        effects.onDownloadStart(this, apkSize, appName, fileName);
    }

    @Override
    public void onDownloadPause(long apkSize, long totalBytes, long currentBytes, String appName, String fileName) {
        effects.onDownloadPause(this, apkSize, totalBytes, currentBytes, appName, fileName);
    }

    @Override
    public void onDownloadFailure(long apkSize, long totalBytes, long currentBytes, String appName, String fileName,
                                  int code, String message) {
        effects.onDownloadError(this, apkSize, totalBytes, currentBytes, appName, fileName, code, message);
    }

    @Override
    public void onDownloadComplete(long apkSize, long totalBytes, String appName, String fileName) {
        effects.onDownloadComplete(this, apkSize, totalBytes, appName, fileName);
    }

    @Override
    public void onInstalled(long apkSize, String appName, String fileName) {
        effects.onInstalled(this, apkSize, appName, fileName);
    }
}
