/*
 * Wraps the own network's banner ad as a mediation banner session. load hands the shared loader
 * the banner load method and this Session constructor, so each loaded TapBannerAd becomes one
 * Session. The base class covers validity, price, bidding notices and disposal; this class adds
 * the view, showing and event routing.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

/** Loads an own-network banner through the holder's TapAdNative; its view presents when attached. */
public final class TapTapADNBannerLoader implements AdapterBannerLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> callback) {
        TapTapADNLoadListener.load(context, request, callback, Session::new, TapAdNative::loadBannerAd);
    }

    private static final class Session extends TapTapADNSession implements AdapterBannerSession {
        private final TapBannerAd ad;

        Session(TapBannerAd ad) {
            // Binds the base session's six operations straight to this ad's own methods.
            super(ad::isValid, ad::getPrice, ad::getMediaExtraInfo, ad::sendWinNotification,
                    ad::sendLossNotification, ad::dispose);
            this.ad = ad;
        }

        @Override
        public View getView() {
            return ad.getBannerView();
        }

        @Override
        public boolean show(Activity activity, int position, int offset) {
            ad.show(activity, position, offset);
            // The own ad's show returns nothing, so true is always reported; a show error arrives
            // later through onAdError as a render failure.
            return true;
        }

        @Override
        public void setEventSink(AdapterAdEventSink eventSink) {
            // Replaces the base setEventSink, so the eventSink field stays unused by banners; each
            // show, click or error reports the banner view read at the moment the event fires.
            ad.setBannerInteractionListener(new TapTapADNEvents(eventSink, ad::getBannerView));
        }
    }
}
