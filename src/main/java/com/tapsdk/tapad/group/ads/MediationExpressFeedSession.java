/*
 * Adapts an adapter express feed session: it converts FeedOption into adapter render options and
 * relays click, close, render and show callbacks to an optional ExpressRenderListener. Each
 * override runs the base class handling first, then dispatches to the listener through
 * dispatchCallback. On render success, a view with a context is detached from any parent and
 * wrapped in a DirichletAdView before the listener sees it.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.ads.feed.VideoOption;
import com.tapsdk.tapad.group.views.DirichletAdView;

final class MediationExpressFeedSession extends AdapterAdCandidate<AdapterExpressFeedSession> {

    private DirichletExpressFeedAd.ExpressRenderListener renderListener;

    public void render(Activity activity, FeedOption options) {
        getSession().render(activity, toAdapterOptions(options));
    }

    public void render(FeedOption options) {
        getSession().render(toAdapterOptions(options));
    }

    public MediationExpressFeedSession(AdapterExpressFeedSession session) {
        super(session);
    }

    /**
     * Null options give width -1 and height -2. Audio autoplay is true when there is no video
     * option or when its policy is ALWAYS, so any other policy turns it off.
     */
    private static AdapterExpressFeedRenderOptions toAdapterOptions(FeedOption options) {
        int width = options == null ? -1 : options.expressWidth;
        int height = options == null ? -2 : options.expressHeight;
        VideoOption videoOption = options == null ? null : options.videoOption;
        boolean autoPlayAudio = videoOption == null || videoOption.autoPlayPolicy == VideoOption.AutoPlayPolicy.ALWAYS;
        return new AdapterExpressFeedRenderOptions(width, height, autoPlayAudio);
    }

    @Override
    public void onClick(View view) {
        // Base handling runs first, and the listener is skipped when it is null.
        super.onClick(view);
        if (renderListener != null) {
            dispatchCallback(() -> renderListener.onAdClicked(view));
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        if (renderListener != null) {
            dispatchCallback(() -> renderListener.onAdClosed(null));
        }
    }

    @Override
    public void onRenderFailure(View view, int errCode, String errMsg) {
        super.onRenderFailure(view, errCode, errMsg);
        if (renderListener != null) {
            // Failures reach the listener as code 200010 with a comma-joined message; track "t1",
            // code 3 and message "x" give "t1,3,x".
            dispatchCallback(() -> renderListener.onRenderFail(
                    view,
                    (DirichletExpressFeedAd) getOuterAd(),
                    200010,
                    getAdnTrackId() + "," + errCode + "," + errMsg
            ));
        }
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        super.onRenderSuccess(view, width, height);
        if (renderListener != null) {
            dispatchCallback(() -> {
                if (view != null && view.getContext() != null) {
                    // The rendered view is removed from its current parent before it is handed to
                    // the new wrapper.
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    DirichletAdView adView = new DirichletAdView(view.getContext());
                    adView.setAdContent(view, "express_feed", androidNetworkType());
                    renderListener.onRenderSuccess(adView);
                } else {
                    // With no view or no context, the listener receives the raw view, which may be
                    // null.
                    renderListener.onRenderSuccess(view);
                }
            });
        }
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        if (renderListener != null) {
            dispatchCallback(() -> renderListener.onAdShow(view));
        }
    }

    /**
     * Passing null stops all relaying to a listener, while the base class reporting still runs.
     */
    public void setExpressRenderListener(DirichletExpressFeedAd.ExpressRenderListener listener) {
        this.renderListener = listener;
    }
}
