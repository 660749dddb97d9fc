package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.Collections;
import java.util.Map;

/** Loads an own-network banner through the holder's TapAdNative; its view presents when attached. */
public final class TapTapADNBannerLoader implements AdapterBannerLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> callback) {
        AdRequest adRequest = TapTapADNManagerHolder.adRequest(request, callback);
        if (adRequest == null) {
            return;
        }
        TapTapADNManagerHolder.tapAdNative(context).loadBannerAd(adRequest, new TapAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(TapBannerAd ad) {
                callback.onSuccess(Collections.singletonList(new Session(ad)));
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    private static final class Session implements AdapterBannerSession {
        private final TapBannerAd ad;

        Session(TapBannerAd ad) {
            this.ad = ad;
        }

        @Override
        public View getView() {
            return ad.getBannerView();
        }

        @Override
        public boolean show(Activity activity, int position, int offset) {
            ad.show(activity, position, offset);
            return true;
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
            ad.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
                @Override
                public void onAdShow() {
                    sink.onShow(ad.getBannerView());
                }

                @Override
                public void onAdValidShow() {
                }

                @Override
                public void onAdClick() {
                    sink.onClick(ad.getBannerView());
                }

                @Override
                public void onAdClose() {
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
    }
}
