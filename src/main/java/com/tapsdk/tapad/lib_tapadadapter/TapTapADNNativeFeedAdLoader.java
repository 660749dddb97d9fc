package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Loads own-network native feed items through the holder's TapAdNative, one session per item. */
public final class TapTapADNNativeFeedAdLoader implements AdapterNativeFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        AdRequest adRequest = TapTapADNManagerHolder.adRequest(request, callback);
        if (adRequest == null) {
            return;
        }
        TapTapADNManagerHolder.tapAdNative(context).loadFeedAd(adRequest, new TapAdNative.FeedAdListener() {
            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                for (TapFeedAd ad : ads) {
                    sessions.add(new Session(ad));
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    private static final class Session implements AdapterNativeFeedSession {
        private final TapFeedAd ad;
        private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

        Session(TapFeedAd ad) {
            this.ad = ad;
        }

        @Override
        public String getTitle() {
            return ad.getTitle();
        }

        @Override
        public String getDescription() {
            return ad.getDescription();
        }

        @Override
        public String getIconUrl() {
            return ad.getIconUrl();
        }

        @Override
        public float getScore() {
            return ad.getScore();
        }

        @Override
        public String getApkSize() {
            return ad.getApkSize();
        }

        @Override
        public long getApkSizeBytes() {
            return ad.getApkSizeBytes();
        }

        @Override
        public AdapterAppComplianceInfo getComplianceInfo() {
            ComplianceInfo info = ad.getComplianceInfo();
            return info == null ? AdapterAppComplianceInfo.EMPTY : new AdapterAppComplianceInfo(info.getAppName(),
                    info.getAppVersion(), info.getDeveloperName(), info.getPrivacyUrl(), info.getFunctionDescUrl(),
                    info.getPermissionUrl(), info.getAdLogIconUrl());
        }

        @Override
        public List<AdapterNativeImage> getImages() {
            List<AdapterNativeImage> images = new ArrayList<>();
            for (ImageInfo image : ad.getImageInfoList()) {
                images.add(new AdapterNativeImage(image.imageUrl, image.width, image.height));
            }
            return images;
        }

        @Override
        public int getImageMode() {
            return ad.getImageMode();
        }

        @Override
        public int getInteractionType() {
            return ad.getInteractionType();
        }

        @Override
        public View getMediaView() {
            return ad.getAdView();
        }

        @Override
        public void bind(Activity activity, AdapterNativeFeedBinding binding) {
            ad.registerViewForInteraction(activity, binding.getContainer(), binding.getClickViews(),
                    binding.getCreativeViews(), null, null, null, new TapFeedAd.AdInteractionListener() {
                        @Override
                        public void onDistinctAdShow(TapFeedAd feedAd) {
                        }

                        @Override
                        public void onAdShow(TapFeedAd feedAd) {
                            eventSink.onShow(binding.getContainer());
                        }

                        @Override
                        public void onAdValidView(TapFeedAd feedAd) {
                        }

                        @Override
                        public void onAdClicked(View view, TapFeedAd feedAd) {
                            eventSink.onClick(view);
                        }

                        @Override
                        public void onAdCreativeClick(View view, TapFeedAd feedAd) {
                            eventSink.onCreativeClick(view);
                        }

                        @Override
                        public void onDownloadWindowConfirm(TapFeedAd feedAd) {
                            eventSink.onDownloadWindowConfirm();
                        }
                    });
        }

        @Override
        public void cancelDownload() {
            ad.cancelDownload();
        }

        @Override
        public void confirmDownload() {
            ad.confirmDownload();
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
            this.eventSink = eventSink != null ? eventSink : AdapterAdEventSink.NONE;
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
