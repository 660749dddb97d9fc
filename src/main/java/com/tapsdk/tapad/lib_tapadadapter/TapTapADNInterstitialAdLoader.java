/*
 * Wraps an own-network interstitial as a hosted interstitial session. load passes only the common
 * part of the interstitial request, with the interstitial load method and the Session constructor,
 * to the shared loader. The base class covers price, validity, bidding and disposal, while showing
 * and events go through the own ad itself.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;

/** Loads an own-network interstitial through the holder's TapAdNative; the own ad shows its own screen. */
public final class TapTapADNInterstitialAdLoader implements AdapterInterstitialLoader {
    @Override
    public void load(Context context, AdapterInterstitialLoadRequest request,
                     AdapterLoadCallback<AdapterInterstitialSession> callback) {
        TapTapADNLoadListener.load(context, request.getCommon(), callback, Session::new, TapAdNative::loadInterstitialAd);
    }

    private static final class Session extends TapTapADNSession implements AdapterHostedInterstitialSession {
        private final TapInterstitialAd ad;

        Session(TapInterstitialAd ad) {
            super(ad::isValid, ad::getPrice, ad::getMediaExtraInfo, ad::sendWinNotification,
                    ad::sendLossNotification, ad::dispose);
            this.ad = ad;
        }

        @Override
        public void setEventSink(AdapterAdEventSink eventSink) {
            // Events come from the ad's interaction listener rather than the base eventSink field.
            // With no view to report, shows, clicks and render failures all carry a null view.
            ad.setInteractionListener(new TapTapADNEvents(eventSink, () -> null));
        }

        @Override
        public void show(Activity activity) {
            // The own ad presents its own screen from the given Activity; nothing is returned to
            // report a failure here.
            ad.show(activity);
        }
    }
}
