package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash candidate that forwards its lifecycle to the splash interaction listener. Show, click and
 * close each reach the listener at most once per session.
 */
class MediationSplashSession extends AdapterAdCandidate<AdapterSplashSession> {
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    private final AtomicBoolean didNotifyClick = new AtomicBoolean(false);
    private final AtomicBoolean didNotifyClose = new AtomicBoolean(false);
    private boolean hasShown;
    private boolean renderFailedBeforeShow;
    private DirichletSplashAd.AdInteractionListener interactionListener;

    public MediationSplashSession(AdapterSplashSession session) {
        super(session);
    }

    /**
     * Recover the activity backing a splash container by walking its
     * context wrapper chain.
     */
    public static Activity resolveActivity(View view) {
        if (view == null) {
            return null;
        }

        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }

        // Walks the ContextWrapper chain. The base == context check stops a wrapper that returns
        // itself from looping forever. Returns null when the chain holds no activity, for example
        // an application context.
        while (context instanceof ContextWrapper) {
            final Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            if (base instanceof Activity) {
                return (Activity) base;
            }
            context = base;
        }

        return null;
    }

    public final long getExpirationTimestamp() {
        return getSession().getExpirationTimestamp();
    }

    /**
     * Mounts the hosted splash view into the container, or reports a render
     * failure when the session cannot present itself.
     */
    public void innerShow(ViewGroup container) {
        // Only hosted sessions can mount a view. Any other session reports a render failure with
        // code -1.
        if (!(getSession() instanceof AdapterHostedSplashSession)) {
            onRenderFailure(null, -1, "Splash session has no presentation capability");
            return;
        }
        effects().codebitShow(this, resolveActivity(container));
        ((AdapterHostedSplashSession) getSession()).show(container);
    }

    @Override
    public void onClick(View container) {
        if (didNotifyClick.compareAndSet(false, true)) {
            super.onClick(container);
            final DirichletSplashAd.AdInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(listener::onAdClick);
            }
        }
    }

    /**
     * onClose and onTimeOver share didNotifyClose, so the listener hears onAdClose once, from
     * whichever comes first.
     */
    @Override
    public void onClose() {
        if (didNotifyClose.compareAndSet(false, true)) {
            super.onClose();
            final DirichletSplashAd.AdInteractionListener listener = interactionListener;
            // A SplashAutoAdListener that already received onError for a render failure before
            // show gets no onAdClose.
            if (listener != null
                    && !(renderFailedBeforeShow && listener instanceof DirichletAdNative.SplashAutoAdListener)) {
                dispatchCallback(listener::onAdClose);
            }
        }
    }

    @Override
    public void onRenderFailure(View container, int code, String message) {
        // Records whether this failure came before any onShow; onClose reads the flag later. It is
        // recomputed on each failure.
        renderFailedBeforeShow = !hasShown;
        super.onRenderFailure(container, code, message);
        if (renderFailedBeforeShow
                && interactionListener instanceof DirichletAdNative.SplashAutoAdListener) {
            dispatchCallback(() -> ((DirichletAdNative.SplashAutoAdListener) interactionListener).onError(code, message));
        }
    }

    @Override
    public void onShow(View container) {
        if (didNotifyShow.compareAndSet(false, true)) {
            // Set only on the first show, which is also the only one forwarded.
            hasShown = true;
            super.onShow(container);
            final DirichletSplashAd.AdInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(listener::onAdShow);
            }
        }
    }

    @Override
    public void onTimeOver() {
        if (didNotifyClose.compareAndSet(false, true)) {
            super.onTimeOver();
            final DirichletSplashAd.AdInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(listener::onAdClose);
            }
        }
    }

    public void setSplashInteractionListener(DirichletSplashAd.AdInteractionListener listener) {
        this.interactionListener = listener;
    }

    /**
     * Claims the inline show lease for the container before mounting the
     * splash view into it.
     */
    public void show(ViewGroup container) {
        // If the inline lease claim fails, nothing is mounted or reported. isValid() is passed as
        // callerBound.
        if (!MediationShowAdmissionBridge.claimInline(
                this,
                3,
                container,
                isValid()
        )) {
            return;
        }

        final Activity activity = resolveActivity(container);
        // The space-show effect fires here; innerShow then fires the codebit-show effect before
        // mounting.
        effects().spaceShow(this, activity);

        innerShow(container);
    }
}
