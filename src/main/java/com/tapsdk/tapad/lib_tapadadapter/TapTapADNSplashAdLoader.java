package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.Collections;
import java.util.Map;

/** Loads an own-network splash through the holder's TapAdNative and wraps it as a hosted splash. */
public final class TapTapADNSplashAdLoader implements AdapterSplashLoader {
    @Override
    public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        AdRequest adRequest = TapTapADNManagerHolder.adRequest(request.getCommon(), callback);
        if (adRequest == null) {
            return;
        }
        TapTapADNManagerHolder.tapAdNative(context).loadSplashAd(adRequest, new TapAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                callback.onSuccess(Collections.singletonList(new Session(ad)));
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    /** The own splash's skip closes it; its natural end is the time-over. */
    private static final class Session implements AdapterHostedSplashSession {
        private final TapSplashAd ad;

        Session(TapSplashAd ad) {
            this.ad = ad;
        }

        @Override
        public long getExpirationTimestamp() {
            // The own ad's expiry is in epoch seconds.
            return ad.getExpirationTimestamp() * 1000L;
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
            ad.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
                @Override
                public void onAdClick() {
                    sink.onClick(null);
                }

                @Override
                public void onAdShow() {
                    sink.onShow(null);
                }

                @Override
                public void onAdValidShow() {
                }

                @Override
                public void onAdTimeOver() {
                    sink.onTimeOver();
                }

                @Override
                public void onAdSkip() {
                    sink.onClose();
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
        public void show(ViewGroup container) {
            ad.show(container);
        }
    }
}
