/*
 * Wraps an own-network splash as a hosted splash session. load passes the common part of the
 * splash request, the splash load method and the Session constructor to the shared loader. The
 * session reports the ad's expiry in milliseconds and routes its events through the ad's splash
 * listener. It shows the ad inside the container the host provides.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

/** Loads an own-network splash through the holder's TapAdNative and wraps it as a hosted splash. */
public final class TapTapADNSplashAdLoader implements AdapterSplashLoader {
    @Override
    public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        TapTapADNLoadListener.load(context, request.getCommon(), callback, Session::new, TapAdNative::loadSplashAd);
    }

    private static final class Session extends TapTapADNSession implements AdapterHostedSplashSession {
        private final TapSplashAd ad;

        Session(TapSplashAd ad) {
            super(ad::isValid, ad::getPrice, ad::getMediaExtraInfo, ad::sendWinNotification,
                    ad::sendLossNotification, ad::dispose);
            this.ad = ad;
        }

        /**
         * For example, an expiry of 1,700,000,000 becomes 1,700,000,000,000; an expiry of 0 stays
         * 0.
         */
        @Override
        public long getExpirationTimestamp() {
            // The own ad's expiry is in epoch seconds.
            return ad.getExpirationTimestamp() * 1000L;
        }

        @Override
        public void setEventSink(AdapterAdEventSink eventSink) {
            // Events come from the ad's splash listener, not the base eventSink field. A skip is
            // reported as a close, and with no view to report, shows and clicks carry null.
            ad.setSplashInteractionListener(new TapTapADNEvents(eventSink, () -> null));
        }

        @Override
        public void show(ViewGroup container) {
            // The own ad draws into the given container; a failure to show arrives later through
            // onAdError as a render failure.
            ad.show(container);
        }
    }
}
