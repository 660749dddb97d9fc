/*
 * Public handle over a MediationExpressFeedSession: each method, both render overloads and destroy
 * included, forwards to the session, and only this package constructs one. onRenderFail passes a
 * DirichletExpressFeedAd along with the error code and message.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.ads.feed.FeedOption;

import java.util.Map;

/** A loaded express feed ad; render hands the rendered view to the listener. */
public final class DirichletExpressFeedAd {
    private final MediationExpressFeedSession ad;

    DirichletExpressFeedAd(MediationExpressFeedSession ad) {
        this.ad = ad;
    }

    public void setExpressRenderListener(ExpressRenderListener listener) {
        ad.setExpressRenderListener(listener);
    }

    public void render(FeedOption option) {
        ad.render(option);
    }

    /**
     * Same as render(option), but the activity is handed to the session too.
     */
    public void render(Activity activity, FeedOption option) {
        ad.render(activity, option);
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void destroy() {
        ad.destroy();
    }

    public interface ExpressRenderListener {
        void onRenderSuccess(View view);

        void onRenderFail(View view, DirichletExpressFeedAd ad, int code, String message);

        void onAdShow(View view);

        void onAdClicked(View view);

        void onAdClosed(View view);
    }
}
