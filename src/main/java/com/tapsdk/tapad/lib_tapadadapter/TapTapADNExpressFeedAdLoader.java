/*
 * Wraps each own-network express feed item as a mediation express feed session. load passes the
 * feed load method and the Session constructor to the shared loader, which makes one session per
 * item in the returned list. Each session registers a render listener on its ad when it is built.
 * render then sizes a FeedOption from the options, renders the ad, and reports success or failure
 * depending on whether the ad now has a view.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

/** Loads own-network express feed items through the holder's TapAdNative, one session per item. */
public final class TapTapADNExpressFeedAdLoader implements AdapterExpressFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback) {
        TapTapADNLoadListener.load(context, request, callback, Session::new, TapAdNative::loadExpressFeedAd);
    }

    /**
     * The own item's view draws once it is attached, so render hands the view on at once as
     * rendered; the own ad's later render success is not reported twice.
     */
    private static final class Session extends TapTapADNSession implements AdapterExpressFeedSession {
        private final TapFeedAd ad;

        Session(TapFeedAd ad) {
            super(ad::isValid, ad::getPrice, ad::getMediaExtraInfo, ad::sendWinNotification,
                    ad::sendLossNotification, ad::dispose);
            this.ad = ad;
            // The listener is set before any sink exists, but it reads the eventSink field on
            // every event, so it follows whatever sink setEventSink installs later; earlier events
            // go to the NONE sink.
            ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
                @Override
                public void onRenderSuccess(View view) {
                }

                @Override
                public void onRenderFail(View view, TapFeedAd feedAd, int code, String message) {
                    eventSink.onRenderFailure(view, code, message);
                }

                @Override
                public void onAdShow(View view) {
                    eventSink.onShow(view);
                }

                @Override
                public void onAdValidShow(View view) {
                }

                @Override
                public void onAdClicked(View view) {
                    eventSink.onClick(view);
                }

                @Override
                public void onAdClosed(View view) {
                    eventSink.onClose();
                }
            });
        }

        @Override
        public void render(AdapterExpressFeedRenderOptions options) {
            // Renders with no Activity; the null goes on to the own ad's render as it is.
            render(null, options);
        }

        @Override
        public void render(Activity activity, AdapterExpressFeedRenderOptions options) {
            // The builder's defaults are kept and only the express size is overwritten; for
            // example, options of 300 by 250 give a FeedOption of 300 by 250.
            FeedOption option = new FeedOption.Builder().build();
            option.expressWidth = options.width;
            option.expressHeight = options.height;
            ad.render(activity, option);
            // The view is read right after render returns. If there is none, a render failure with
            // code -1 is reported and no success follows.
            View view = ad.getAdView();
            if (view == null) {
                eventSink.onRenderFailure(null, -1, "own express feed item has no view");
                return;
            }
            // Success carries the requested width and height from the options, not a size measured
            // from the view.
            eventSink.onRenderSuccess(view, options.width, options.height);
        }
    }
}
