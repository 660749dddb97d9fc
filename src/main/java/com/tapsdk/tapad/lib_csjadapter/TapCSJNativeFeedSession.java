/*
 * Adapts one CSJ feed ad to the host's native feed session. Getters translate the ad's content,
 * images, compliance data and price into host types, and bind attaches the ad to the host's views.
 * bind registers click, creative-click and show callbacks, the download listener and video
 * callbacks, and each forwards to the current event sink, so setEventSink may be called before or
 * after bind. A destroyed flag lets destroy release the SDK ad once; afterward price is 0,
 * validity is false, and win and loss do nothing, while the content getters still read the ad.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import csjsdk.AppComplianceInfo;
import csjsdk.AppDownloadListener;
import csjsdk.NativeFeedAd;
import csjsdk.NativeFeedImage;
import csjsdk.NativeFeedInteraction;

/**
 * 穿山甲信息流广告会话
 */
public final class TapCSJNativeFeedSession implements AdapterNativeFeedSession {

    private final NativeFeedAd feedAd;
    /**
     * Never null, because setEventSink substitutes NONE, so the listeners call it without checks.
     */
    private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    /**
     * Set once by destroy, and checked by getPrice, isValid, sendWin and sendLoss.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    public TapCSJNativeFeedSession(NativeFeedAd feedAd) {
        this.feedAd = feedAd;
    }

    @Override
    public int getImageMode() {
        final int mode = feedAd.getImageMode();
        // SDK image modes 5 and 15 map to host mode 2. Every other mode, including unknown ones,
        // maps to 1.
        if (mode == 5 || mode == 15) {
            return 2;
        }
        return 1;
    }

    /**
     * 绑定容器、角标、点击视图，并注册交互、下载与视频监听
     *
     * @param activity 宿主 Activity
     * @param binding  信息流绑定信息
     */
    @Override
    public void bind(Activity activity, AdapterNativeFeedBinding binding) {
        final FrameLayout container = binding.getContainer();
        List<View> clickViews = binding.getClickViews();
        List<View> creaViews = binding.getCreativeViews();
        // The binding receives a new, empty provider container, while the ad itself is registered
        // on the host container below.
        binding.installProviderContainer(new FrameLayout(activity));
        feedAd.setActivityForDownloadApp(activity);
        // 广告角标
        FrameLayout logoContainer = new FrameLayout(activity);
        ImageView logoImageView = new ImageView(activity);
        logoImageView.setImageBitmap(feedAd.getAdLogo());
        logoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The SDK's logo bitmap fills a new overlay frame (FIT_XY, match parent), so its final
        // size depends on how the binding lays out overlays.
        logoContainer.addView(logoImageView, layoutParams);
        binding.addOverlay(logoContainer);
        // Besides the host container and click views, the creative views take one of two slots
        // depending on isDoubleWindow, and the other slot gets an empty list.
        feedAd.registerViewForInteraction(container, null, clickViews,
            // 双窗口时创意视图放在第四个参数，否则放在第五个参数
            binding.isDoubleWindow() ? creaViews : Collections.<View>emptyList(),
            binding.isDoubleWindow() ? Collections.<View>emptyList() : creaViews,
            null,
            new NativeFeedInteraction.NativeFeedInteractionListener() {
                @Override
                public void onAdClicked(View view, NativeFeedInteraction nativeAd) {
                    eventSink.onClick(view);
                }

                @Override
                public void onAdCreativeClick(View view, NativeFeedInteraction nativeAd) {
                    eventSink.onCreativeClick(view);
                }

                @Override
                public void onAdShow(NativeFeedInteraction nativeAd) {
                    // Show reports the host container as the shown view.
                    eventSink.onShow(container);
                }
            });
        // App Listener
        feedAd.setDownloadListener(downloadListener);
        feedAd.setVideoAdListener(new NativeFeedAd.NativeFeedVideoListener() {
            // The last duration seen in a progress update. It stays 0 if the video completes
            // before any progress update arrives.
            long duration;

            @Override
            public void onProgressUpdate(long current, long duration) {
                // 记录视频时长，播放完成时上报
                this.duration = duration;
            }

            @Override
            public void onVideoAdComplete(NativeFeedAd nativeFeedAd) {
                eventSink.onVideoComplete(duration);
            }

            @Override
            public void onVideoAdContinuePlay(NativeFeedAd nativeFeedAd) {
            }

            @Override
            public void onVideoAdPaused(NativeFeedAd nativeFeedAd) {
                eventSink.onVideoPause();
            }

            @Override
            public void onVideoAdStartPlay(NativeFeedAd nativeFeedAd) {
                eventSink.onVideoStart();
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                // The extra code becomes the failure message string, so extraCode 3 is sent as
                // "3".
                eventSink.onVideoFailure(errorCode, String.valueOf(extraCode));
            }

            @Override
            public void onVideoLoad(NativeFeedAd nativeFeedAd) {
                eventSink.onVideoPrepared();
            }
        });
    }

    @Override
    public String getApkSize() {
        // The same byte count as getApkSizeBytes, without unit formatting; for example, 1048576
        // becomes "1048576".
        return String.valueOf(feedAd.getAppSize());
    }

    @Override
    public long getApkSizeBytes() {
        return feedAd.getAppSize();
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        // A null compliance object maps to the shared EMPTY instance. Otherwise six fields are
        // copied, and the last argument is an empty string.
        AppComplianceInfo appComplianceInfo = feedAd.getComplianceInfo();
        if (appComplianceInfo == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        return new AdapterAppComplianceInfo(
            appComplianceInfo.getAppName(),
            appComplianceInfo.getAppVersion(),
            appComplianceInfo.getDeveloperName(),
            appComplianceInfo.getPrivacyUrl(),
            appComplianceInfo.getFunctionDescUrl(),
            appComplianceInfo.getPermissionUrl(),
            "");
    } // getComplianceInfo

    @Override
    public String getDescription() {
        return feedAd.getDescription();
    }

    @Override
    public String getIconUrl() {
        // The ad must carry an icon, because getImageUrl is called on getIcon() without a null
        // check.
        return feedAd.getIcon().getImageUrl();
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        List<AdapterNativeImage> images = new ArrayList<>();
        // The raw list is cast to NativeFeedImage. Each element becomes an AdapterNativeImage with
        // its URL, width and height, in list order.
        for (NativeFeedImage img : (List<NativeFeedImage>) feedAd.getImageList()) {
            images.add(new AdapterNativeImage(img.getImageUrl(), img.getWidth(), img.getHeight()));
        }
        return images;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getInteractionType() {
        // Only SDK interaction type 4 maps to host type 1; every other value maps to 0.
        if (feedAd.getInteractionType() == 4) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getMediaView() {
        return feedAd.getAdView();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(feedAd.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        // Returns 0 after destroy. Before that, the price comes from the same Utils conversion
        // that the interstitial session uses.
        return destroyed.get() ? 0 : Utils.getCSJPrice(feedAd);
    }
    @Override
    public float getScore() {
        return feedAd.getAppScore();
    }

    @Override
    public String getTitle() {
        return feedAd.getTitle();
    }

    @Override
    public boolean isValid() {
        // Validity tracks only destroy; unlike the interstitial session, no expiration time is
        // checked.
        return !destroyed.get();
    }

    @Override
    public void sendLoss(long winnerPrice, String lossReason, String lossWinningAdnId) {
        if (!destroyed.get()) {
            // Sends the same fixed reason code as the interstitial session; the lossReason
            // argument is not forwarded.
            feedAd.loss((double) winnerPrice, "102", lossWinningAdnId);
        }
    }

    @Override
    public void sendWin(long price, long otherwisePrice, String otherwiseAdnId) {
        if (!destroyed.get()) {
            feedAd.win((double) price);
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public void destroy() {
        // compareAndSet makes destroy idempotent: only the first call reaches feedAd.destroy().
        if (destroyed.compareAndSet(false, true)) {
            feedAd.destroy();
        }
    }

    /**
     * One instance per session is handed to the ad on every bind, so its once-only flags hold for
     * the whole session even if bind runs more than once. In every callback, the SDK's two strings
     * reach the sink in reverse order, second string first.
     */
    final AppDownloadListener downloadListener = new AppDownloadListener() {
        // 避免重复通知开始、完成、安装
        final AtomicBoolean isDownloading = new AtomicBoolean(false);
        final AtomicBoolean hasFinished = new AtomicBoolean(false);
        final AtomicBoolean hasInstalled = new AtomicBoolean(false);

        @Override
        public void onDownloadActive(long curSize, long total, String reserve, String reserve2) {
            // Progress is reported only once some bytes have arrived. On the first active callback
            // with bytes, progress is sent before start. Start is sent again after a pause or
            // failure clears isDownloading.
            if (curSize > 0) {
                eventSink.onDownloadProgress(feedAd.getAppSize(), curSize, total, reserve2, reserve);
            }
            if (isDownloading.compareAndSet(false, true)) {
                eventSink.onDownloadStart(feedAd.getAppSize(), reserve2, reserve);
            }
        }

        @Override
        public void onDownloadFailed(long total, long downloadLength, String reserve, String reserve2) {
            isDownloading.set(false);
            // The ad's app size comes first, then the SDK's total and downloaded length, with a
            // fixed code of -1 and an empty message.
            eventSink.onDownloadFailure(feedAd.getAppSize(), total, downloadLength, reserve2, reserve, -1, "");
        }

        @Override
        public void onDownloadFinished(long from, String reserve, String reserve2) {
            if (hasFinished.compareAndSet(false, true)) {
                eventSink.onDownloadComplete(feedAd.getAppSize(), from, reserve2, reserve);
            }
        }

        @Override
        public void onDownloadPaused(long total, long rx, String reserve, String reserve2) {
            isDownloading.set(false);
            eventSink.onDownloadPause(feedAd.getAppSize(), total, rx, reserve2, reserve);
        }

        @Override
        public void onIdle() { }

        @Override
        public void onInstalled(String reserve, String reserve2) {
            if (hasInstalled.compareAndSet(false, true)) {
                // Reports the ad's app size, whereas the interstitial session sends 0 for
                // installs.
                eventSink.onInstalled(feedAd.getAppSize(), reserve2, reserve);
            }
        }
    };
}
