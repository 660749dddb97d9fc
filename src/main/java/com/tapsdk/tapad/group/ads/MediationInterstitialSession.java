/*
 * Wraps an adapter interstitial session so mediation can show it by one of two routes. On the
 * hosted route the adapter draws its own fullscreen surface. On the native route a provider
 * presenter builds the screen and calls back into the inner NativeCoreSession to create the root,
 * bind views and fetch normalized creative data. show first asks the fullscreen admission bridge
 * for permission, then reports the show effect and picks the route. Teardown disposes the
 * presenter and clears the relay's provider event sink.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialSession;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mediation candidate for interstitial ads that also receives presenter host events such as
 * onPresentationStarted.
 */
final class MediationInterstitialSession
        extends AdapterAdCandidate<AdapterInterstitialSession>
        implements ProviderInterstitialSession.HostEvents {
    private final AdapterHostedInterstitialSession hostedSession;
    private final AdapterNativeInterstitialSession nativeSession;
    private final NativeCoreSession coreSession = new NativeCoreSession();
    /**
     * Each flag is flipped once with compareAndSet, so repeated or concurrent onShow, onClick or
     * onClose calls reach super and the listener only the first time per instance.
     */
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    private final AtomicBoolean didNotifyClick = new AtomicBoolean(false);
    private final AtomicBoolean didNotifyClose = new AtomicBoolean(false);
    private DirichletInterstitialAd.InterstitialAdInteractionListener interactionListener;

    /**
     * Set only on the native route by show and taken back in onBeforeSessionDestroy; it stays null
     * on the hosted route.
     */
    private ProviderInterstitialPresenter providerPresenter;

    public MediationInterstitialSession(AdapterInterstitialSession session) {
        super(session);
        hostedSession = session instanceof AdapterHostedInterstitialSession
                ? (AdapterHostedInterstitialSession) session
                : null;
        nativeSession = session instanceof AdapterNativeInterstitialSession
                ? (AdapterNativeInterstitialSession) session
                : null;
        // Rejects sessions that implement both interfaces or neither: both null and both non-null
        // make the two sides equal, so exactly one route survives.
        if ((hostedSession == null) == (nativeSession == null)) {
            throw new IllegalArgumentException(
                    "Interstitial session must expose exactly one presentation capability"
            );
        }
        // Only the native route sends adapter events to coreSession, which relays them to whatever
        // provider sink bindInterstitial binds later; the hosted route leaves the sink untouched
        // here.
        if (nativeSession != null) {
            session.setEventSink(coreSession);
        }
    }

    public void setInteractionListener(
            final DirichletInterstitialAd.InterstitialAdInteractionListener listener
    ) {
        interactionListener = listener;
    }

    public void show(final Activity activity) {
        // When admission is refused the method returns before any show effect is reported.
        if (!MediationShowAdmissionBridge.claimFullscreen(
                this,
                2,
                activity,
                isValid()
        )) {
            return;
        }
        effects().spaceShow(this, activity);
        // On the native route codebitShow is not reported here but later, when the presenter calls
        // onPresentationStarted; the hosted route reports it right before hostedSession.show.
        if (nativeSession != null) {
            providerPresenter = ProviderInterstitialPresenter.show(
                    activity,
                    coreSession,
                    this
            );
            return;
        }
        if (hostedSession != null) {
            effects().codebitShow(this, activity);
            hostedSession.show(activity);
            return;
        }
        onRenderFailure(null, -1, "Interstitial session has no presentation capability");
    }

    @Override
    public void onPresentationStarted(final Activity activity) {
        effects().codebitShow(this, activity);
    }

    /**
     * True exactly on the hosted route, telling the presenter side that the adapter owns the
     * fullscreen surface.
     */
    @Override
    public boolean usesProviderFullscreenSurface() {
        return hostedSession != null;
    }

    /**
     * Guards the NativeCoreSession callbacks, which only make sense on the native route; on the
     * hosted route they throw IllegalStateException.
     */
    private AdapterNativeInterstitialSession requireNativeSession() {
        if (nativeSession == null) {
            throw new IllegalStateException("Interstitial session is not Core-hosted");
        }
        return nativeSession;
    }

    private static String safe(final String value) {
        return value == null ? "" : value;
    }

    /**
     * Takes the first non-empty id in this order: a String "track_id" extra, getTrackId,
     * getRequestId, then a fallback from the identity hash. Non-String extras and nulls count as
     * empty; a hash of 0x1a2b3c gives "interstitial-1a2b3c".
     */
    private String resolveCreativeId() {
        final Object extra = getDirichletExtraInfo().get("track_id");
        String creativeId = extra instanceof String ? (String) extra : "";
        if (creativeId.isEmpty()) {
            creativeId = safe(getTrackId());
        }
        if (creativeId.isEmpty()) {
            creativeId = safe(getRequestId());
        }
        if (creativeId.isEmpty()) {
            creativeId = "interstitial-" + Integer.toHexString(System.identityHashCode(this));
        }
        return creativeId;
    }

    @Override
    public void onShow(final View ownerView) {
        if (didNotifyShow.compareAndSet(false, true)) {
            super.onShow(ownerView);
            // The field is read once into a local, so the dispatched lambda uses the listener set
            // when the event arrived.
            final DirichletInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(() -> listener.onAdShow());
            }
        }
    }

    @Override
    public void onClick(final View ownerView) {
        if (didNotifyClick.compareAndSet(false, true)) {
            super.onClick(ownerView);
            final DirichletInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(() -> listener.onAdClick());
            }
        }
    }

    @Override
    public void onClose() {
        if (didNotifyClose.compareAndSet(false, true)) {
            super.onClose();
            final DirichletInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(() -> listener.onAdClose());
            }
        }
    }

    @Override
    public void onBeforeSessionDestroy() {
        // The reference is taken and cleared before dispose, so a second call finds null and does
        // not dispose again.
        final ProviderInterstitialPresenter presenter = providerPresenter;
        providerPresenter = null;
        if (presenter != null) {
            presenter.dispose();
        }
        coreSession.clearProviderEventSink();
    }

    /**
     * Serves as both the adapter's event sink and the presenter's session. It relays adapter
     * events to the provider sink bound in bindInterstitial and forwards rendering calls to the
     * native adapter session. Its constructor is private, so instances come only from the outer
     * class, which creates one per session.
     */
    public final class NativeCoreSession
            extends NativeProviderEventRelay
            implements ProviderInterstitialSession {
        /**
         * The binding handed to the adapter. Each bindInterstitial replaces it, and
         * releaseInterstitialProvider releases it.
         */
        private AdapterNativeFullscreenBinding surfaceBinding;

        private NativeCoreSession() {
        }

        @Override
        public FrameLayout createInterstitialRoot(final Activity activity) {
            return requireNativeSession().createActivityRoot(activity);
        }

        @Override
        public void bindInterstitial(
                final Activity activity,
                final FrameLayout rootContainer,
                final ViewGroup dynamicNeutralMediaRoot,
                final ProviderInteractionViews interactionViews,
                final ProviderAttributionSlots providerAttributionSlots,
                final ProviderEventSink providerEventSink
        ) {
            // The sink is bound before the adapter bind below, and a binding from an earlier call
            // is released so only one stays live.
            bindProviderEventSink(providerEventSink);
            if (surfaceBinding != null) {
                surfaceBinding.release();
            }
            ProviderInteractionViews views = interactionViews;
            // A null views object becomes an all-null ProviderInteractionViews so the getters
            // below can be called.
            if (views == null) {
                views = new ProviderInteractionViews(null, null, null);
            }
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    rootContainer,
                    dynamicNeutralMediaRoot,
                    views.getClickViews(),
                    views.getCreativeViews(),
                    views.getDirectDownloadViews(),
                    providerAttributionSlots
            );
            requireNativeSession().bind(activity, surfaceBinding);
        }

        /**
         * This overload takes only click views and builds the binding without creative or
         * direct-download lists.
         */
        @Override
        public void bindInterstitial(
                final Activity activity,
                final FrameLayout rootContainer,
                final ViewGroup dynamicNeutralMediaRoot,
                final List<View> clickViews,
                final ProviderAttributionSlots providerAttributionSlots,
                final ProviderEventSink providerEventSink
        ) {
            bindProviderEventSink(providerEventSink);
            if (surfaceBinding != null) {
                surfaceBinding.release();
            }
            surfaceBinding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(
                    rootContainer,
                    dynamicNeutralMediaRoot,
                    clickViews,
                    providerAttributionSlots
            );
            requireNativeSession().bind(activity, surfaceBinding);
        }

        @Override
        public boolean updateInterstitialCreativeViews(final List<View> creativeViews) {
            return requireNativeSession().updateFullscreenCreativeViews(creativeViews);
        }

        @Override
        public boolean updateInterstitialInteractionViews(
                final List<View> clickViews,
                final List<View> creativeViews,
                final List<View> directDownloadViews
        ) {
            return requireNativeSession().updateFullscreenInteractionViews(
                    clickViews,
                    creativeViews,
                    directDownloadViews
            );
        }

        @Override
        public ProviderInterstitialSession.LoadFacts interstitialLoadFacts() {
            return new ProviderInterstitialSession.LoadFacts(getRequestId(), getTrackId());
        }

        @Override
        public byte[] normalizedInterstitialCreative() {
            // Normalizes the native session's creative under the "interstitial" kind, using the id
            // chosen by resolveCreativeId.
            return MediationRuntimeCoreBridge.normalizeProviderCreative(
                    "interstitial",
                    resolveCreativeId(),
                    requireNativeSession(),
                    0L
            );
        }

        @Override
        public void releaseInterstitialProvider() {
            // The binding is nulled after release so a later bind or release does not release it
            // twice. The adapter's event sink is unhooked before the session is destroyed.
            clearProviderEventSink();
            if (surfaceBinding != null) {
                surfaceBinding.release();
                surfaceBinding = null;
            }
            // On the hosted route nativeSession is null, so nothing is destroyed here.
            final AdapterAdSession session = nativeSession;
            if (session != null) {
                session.setEventSink(null);
                session.destroy();
            }
        }
    }
}
