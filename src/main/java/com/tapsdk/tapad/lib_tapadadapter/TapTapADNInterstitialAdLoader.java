package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;

import java.util.Collections;
import java.util.Map;

/** Loads an own-network interstitial through the holder's TapAdNative; the own ad shows its own screen. */
public final class TapTapADNInterstitialAdLoader implements AdapterInterstitialLoader {
    @Override
    public void load(Context context, AdapterInterstitialLoadRequest request,
                     AdapterLoadCallback<AdapterInterstitialSession> callback) {
        AdRequest adRequest = TapTapADNManagerHolder.adRequest(request.getCommon(), callback);
        if (adRequest == null) {
            return;
        }
        TapTapADNManagerHolder.tapAdNative(context).loadInterstitialAd(adRequest, new TapAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(TapInterstitialAd ad) {
                callback.onSuccess(Collections.singletonList(new Session(ad)));
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    private static final class Session implements AdapterHostedInterstitialSession {
        private final TapInterstitialAd ad;

        Session(TapInterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public boolean isValid() {
            return ad.isValid();
        }

        @Override
        public long getPrice() {
            return ad.getPrice();
        }

        @Override
        public Map<String, Object> getMetadata() {
            return AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
        }

        @Override
        public void setEventSink(AdapterAdEventSink eventSink) {
            AdapterAdEventSink sink = eventSink != null ? eventSink : AdapterAdEventSink.NONE;
            ad.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
                @Override
                public void onAdShow() {
                    sink.onShow(null);
                }

                @Override
                public void onAdValidShow() {
                }

                @Override
                public void onAdClick() {
                    sink.onClick(null);
                }

                @Override
                public void onAdClose() {
                    sink.onClose();
                }

                @Override
                public void onAdError() {
                    sink.onRenderFailure(null, -1, "own interstitial failed to show");
                }
            });
        }

        @Override
        public void sendLoss(long winPrice, String lossReason, String winBidder) {
            ad.sendLossNotification(TapTapADNManagerHolder.bidding("price", winPrice, "reason", lossReason, "bidder", winBidder));
        }

        @Override
        public void sendWin(long price, long secondPrice, String bidder) {
            ad.sendWinNotification(TapTapADNManagerHolder.bidding("price", price, "second_price", secondPrice, "bidder", bidder));
        }

        @Override
        public void destroy() {
            ad.dispose();
        }

        @Override
        public void show(Activity activity) {
            ad.show(activity);
        }
    }
}
