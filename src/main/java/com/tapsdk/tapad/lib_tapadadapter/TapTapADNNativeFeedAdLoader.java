/*
 * Wraps each own-network native feed item as a mediation native feed session. The session exposes
 * the item's title, description, icon, images, score, app size and compliance info, so the app can
 * draw its own layout. load passes the feed load method and the Session constructor to the shared
 * loader. Each session sets download and video listeners when it is built and registers an
 * interaction listener when bound. All three read the base class's eventSink field at the moment
 * an event fires.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.TapFeedAd;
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

/**
 * Loads own-network native feed items through the holder's TapAdNative, one session per item; an
 * item's download states and video events reach the app's listeners through the event sink.
 */
public final class TapTapADNNativeFeedAdLoader implements AdapterNativeFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        TapTapADNLoadListener.load(context, request, callback, Session::new, TapAdNative::loadFeedAd);
    }

    private static final class Session extends TapTapADNSession implements AdapterNativeFeedSession {
        private final TapFeedAd ad;

        Session(TapFeedAd ad) {
            super(ad::isValid, ad::getPrice, ad::getMediaExtraInfo, ad::sendWinNotification,
                    ad::sendLossNotification, ad::dispose);
            this.ad = ad;
            // Both listeners are inner classes, so they reach this session's ad and eventSink; any
            // event fired before setEventSink goes to the NONE sink.
            ad.setDownloadListener(new Downloads());
            ad.setVideoAdListener(new Videos());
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
            // A missing compliance info gives the shared EMPTY value rather than null; otherwise
            // its seven fields are copied across in the adapter's order.
            return info == null ? AdapterAppComplianceInfo.EMPTY : new AdapterAppComplianceInfo(info.getAppName(),
                    info.getAppVersion(), info.getDeveloperName(), info.getPrivacyUrl(), info.getFunctionDescUrl(),
                    info.getPermissionUrl(), info.getAdLogIconUrl());
        }

        @Override
        public List<AdapterNativeImage> getImages() {
            List<AdapterNativeImage> images = new ArrayList<>();
            // Makes one AdapterNativeImage per ImageInfo, in the ad's order, with its URL, width
            // and height; an empty list gives an empty result.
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
            // The own ad's flag is the binding's double-window flag negated; for example,
            // isDoubleWindow() true passes false.
            ad.setIsSelfDoubleWindow(!binding.isDoubleWindow());
            // Registers the container, click views and creative views with the own ad, with null
            // in the three optional slots. The listener forwards shows, clicks, creative clicks
            // and download confirmations to the sink.
            ad.registerViewForInteraction(activity, binding.getContainer(), binding.getClickViews(),
                    binding.getCreativeViews(), null, null, null, new TapFeedAd.AdInteractionListener() {
                        // Only onAdShow counts as a show; the distinct-show and valid-view
                        // callbacks are not forwarded.
                        @Override
                        public void onDistinctAdShow(TapFeedAd feedAd) {
                        }

                        @Override
                        public void onAdShow(TapFeedAd feedAd) {
                            // The show is reported against the bound container, not a view taken
                            // from the own ad.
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

        /** The own ad's download states, handed on to the event sink as a provider's download events. */
        private final class Downloads implements TapAppDownloadListener {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadStart() {
                // The own listener gives no size data, so each download event reports the ad's apk
                // size in bytes as the total, with empty strings for the two text fields.
                eventSink.onDownloadStart(ad.getApkSizeBytes(), "", "");
            }

            @Override
            public void onUpdateDownloadProgress(int progress) {
                // Only a progress figure arrives, and it is sent beside a fixed 100; for example,
                // progress 40 becomes (apkBytes, 100, 40, "", "").
                eventSink.onDownloadProgress(ad.getApkSizeBytes(), 100, progress, "", "");
            }

            @Override
            public void onDownloadPause() {
                // A pause carries no progress from the own ad, so both counters are sent as 0.
                eventSink.onDownloadPause(ad.getApkSizeBytes(), 0, 0, "", "");
            }

            @Override
            public void onDownloadComplete() {
                // Completion reports the apk size twice, since the own ad gives no byte counts of
                // its own.
                eventSink.onDownloadComplete(ad.getApkSizeBytes(), ad.getApkSizeBytes(), "", "");
            }

            @Override
            public void onInstalled() {
                eventSink.onInstalled(ad.getApkSizeBytes(), "", "");
            }

            @Override
            public void onDownloadError() {
                // The own error has no code or message, so a fixed -1 and a generic text are sent
                // with zeroed counters.
                eventSink.onDownloadFailure(ad.getApkSizeBytes(), 0, 0, "", "", -1, "download failed");
            }
        }

        /** The own ad's video events, handed on to the event sink as a provider's video events. */
        private final class Videos implements TapFeedAd.VideoAdListener {
            @Override
            public void onVideoStart(TapFeedAd feedAd) {
                eventSink.onVideoStart();
            }

            @Override
            public void onVideoPrepared(TapFeedAd feedAd) {
                eventSink.onVideoPrepared();
            }

            @Override
            public void onVideoPause(TapFeedAd feedAd) {
                eventSink.onVideoPause();
            }

            @Override
            public void onVideoError(TapFeedAd feedAd, int code, String message) {
                eventSink.onVideoFailure(code, message);
            }

            /**
             * Volume changes have no matching sink event and are dropped.
             */
            @Override
            public void onVideoVolumeOpen(TapFeedAd feedAd) {
            }

            @Override
            public void onVideoVolumeClose(TapFeedAd feedAd) {
            }
        }

        /**
         * Passes the app's answer in the download confirmation back to the own ad, either
         * cancelling or confirming.
         */
        @Override
        public void cancelDownload() {
            ad.cancelDownload();
        }

        @Override
        public void confirmDownload() {
            ad.confirmDownload();
        }
    }
}
