/*
 * Banner candidate that returns the adapter's banner view and passes show, click and close events
 * first to the base candidate, then to the app's listener. Atomic flags let show and close through
 * at most once each, while clicks pass on every call.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterBannerSession;

import java.util.concurrent.atomic.AtomicBoolean;

/** The banner candidate: hands out the provider's banner view; show and close reach the listener once. */
final class MediationBannerSession extends AdapterAdCandidate<AdapterBannerSession> {
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    private final AtomicBoolean didNotifyClose = new AtomicBoolean(false);
    private volatile DirichletBannerAd.BannerInteractionListener interactionListener;

    MediationBannerSession(AdapterBannerSession session) {
        super(session);
    }

    View getBannerView() {
        View view = getSession().getView();
        // Each call to getBannerView reports the view to both effects hooks, so repeated calls
        // report it again.
        effects().codebitGetView(this, view);
        effects().spaceGetView(this, view);
        return view;
    }

    void setBannerInteractionListener(DirichletBannerAd.BannerInteractionListener listener) {
        interactionListener = listener;
    }

    @Override
    public void onShow(View view) {
        // compareAndSet lets only the first show through, even when the provider reports it twice
        // or from two threads; later calls skip the base class as well.
        if (didNotifyShow.compareAndSet(false, true)) {
            super.onShow(view);
            // The volatile field is read once, so a listener cleared after the null check cannot
            // be dispatched as null.
            DirichletBannerAd.BannerInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(listener::onAdShow);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletBannerAd.BannerInteractionListener listener = interactionListener;
        if (listener != null) {
            dispatchCallback(listener::onAdClick);
        }
    }

    @Override
    public void onClose() {
        if (didNotifyClose.compareAndSet(false, true)) {
            super.onClose();
            DirichletBannerAd.BannerInteractionListener listener = interactionListener;
            if (listener != null) {
                dispatchCallback(listener::onAdClose);
            }
        }
    }
}
