/*
 * Wraps one loaded native feed ad as a splash session that the host lays out and binds. bind
 * installs a fresh provider container, draws the provider's attribution bitmap unless the binding
 * takes it, registers the binding's views on the host container, and attaches the download and
 * video listeners. updateSplashInteractionViews can later re-register views, but only after bind
 * has stored the host container. Every ad callback is dropped once the released flag is set;
 * otherwise it goes to the current event sink, which is never null. destroy runs once, clearing
 * the ad so the ad-backed getters fall back to empty defaults and isValid turns false.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import n1.b0_2;
import n1.f0_2;
import n1.f_2;
import n1.i0_2;
import n1.k0_2;
import n1.z_2;

final class TapCSJNativeSplashSession implements AdapterNativeSplashSession {
    /**
     * Thirty minutes: 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long DEFAULT_EXPIRATION_MILLIS = 30 * 60 * 1000L;

    /**
     * Set once by destroy; it makes destroy one-shot and silences every listener callback
     * afterwards.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Fixed when the session is constructed, not when it is bound; a session created at time T
     * expires at T + 1,800,000 regardless of later calls.
     */
    private final long expirationTimestamp = System.currentTimeMillis() + DEFAULT_EXPIRATION_MILLIS;
    /**
     * Chooses how registerInteractionViews splits creative and logo views between the lists handed
     * to the ad.
     */
    private final boolean doubleWindow;
    private f0_2 feedAd;
    private FrameLayout boundContainer;
    private View adLogoView;
    /**
     * Volatile so a sink set on one thread is seen by ad callbacks arriving on another.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJNativeSplashSession(f0_2 feedAd, boolean doubleWindow) {
        this.feedAd = feedAd;
        this.doubleWindow = doubleWindow;
    }

    @Override
    public void bind(Activity activity, AdapterNativeSplashBinding binding) {
        // Read the field once so the null check and every later use see the same reference even if
        // destroy clears feedAd meanwhile.
        f0_2 ad = feedAd;
        if (ad == null) {
            // Reached when bind is called after destroy.
            throw new IllegalStateException("csj native ad is null");
        }
        FrameLayout container = new FrameLayout(activity);
        binding.installProviderContainer(container);
        // The new container goes to the binding, but the logo and view registration below use the
        // binding's host container, which updateSplashInteractionViews reuses later.
        boundContainer = binding.getHostContainer();
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();
        Bitmap adLogo = ad.getAdLogo();
        // When the binding places the bitmap itself and returns true, no separate logo view is
        // added here.
        if (!binding.applyProviderAttributionBitmap(adLogo)) {
            addCsjAdLogo(activity, boundContainer, adLogo, binding.getAdLogoLayoutParams());
        }
        ad.setActivityForDownloadApp(activity);
        // The first registration has no logo views, so with doubleWindow the logo list is empty,
        // and without it the creative views fill that position.
        registerInteractionViews(ad, boundContainer, clickViews, creativeViews, Collections.emptyList());
        // The listeners are session fields, so repeated binds attach the same instances and their
        // once-only flags persist.
        ad.setDownloadListener(downloadListener);
        ad.setVideoAdListener(videoAdListener);
    }

    private void addCsjAdLogo(Activity activity, FrameLayout container, Bitmap adLogo, FrameLayout.LayoutParams params) {
        // Stops a second bind from stacking logos; a logo that was created earlier but is no
        // longer attached is replaced.
        if (adLogoView != null && adLogoView.getParent() != null) {
            return;
        }
        // With no bitmap there is nothing to show, so no view is created.
        if (adLogo == null) {
            return;
        }
        FrameLayout adLogoContainer = new FrameLayout(activity);
        ImageView adLogoImg = new ImageView(activity);
        adLogoImg.setImageBitmap(adLogo);
        adLogoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        adLogoContainer.addView(adLogoImg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Supplied params keep whatever gravity and margins they carry, but their size is
        // overwritten to 32 x 14 dp on the caller's object.
        if (params == null) {
            params = new FrameLayout.LayoutParams(AdapterViewSupport.dpToPx(activity, 32), AdapterViewSupport.dpToPx(activity, 14));
        }
        params.width = AdapterViewSupport.dpToPx(activity, 32);
        params.height = AdapterViewSupport.dpToPx(activity, 14);
        container.addView(adLogoContainer, params);
        adLogoView = adLogoContainer;
    }

    private void registerInteractionViews(f0_2 ad, FrameLayout container, List<View> clickViews, List<View> creativeViews, List<View> logoViews) {
        // With doubleWindow, creative views go in creativeList and logo views in logoList; without
        // it, creativeList is empty, creative views fill logoList, and logoViews is ignored.
        // Example: doubleWindow false, creatives [A, B], logos [L] gives creativeList [] and
        // logoList [A, B].
        List<View> creativeList = doubleWindow ? safeViews(creativeViews) : Collections.emptyList();
        List<View> logoList = doubleWindow ? safeViews(logoViews) : safeViews(creativeViews);
        ad.registerViewForInteraction(
                container,
                null,
                safeViews(clickViews),
                creativeList,
                logoList,
                null,
                new k0_2.a_2() {
                    @Override
                    public void onAdClicked(View view2, k0_2 nativeAd) {
                        // Each callback checks released first, so clicks or impressions reported
                        // after destroy never reach the sink.
                        if (released.get()) {
                            return;
                        }
                        eventSink.onClick(view2);
                    }

                    @Override
                    public void onAdCreativeClick(View view2, k0_2 nativeAd) {
                        if (released.get()) {
                            return;
                        }
                        eventSink.onCreativeClick(view2);
                    }

                    @Override
                    public void onAdShow(k0_2 nativeAd) {
                        if (released.get()) {
                            return;
                        }
                        // Reports the container captured at registration, not a view from the
                        // callback.
                        eventSink.onShow(container);
                    }
                }
        );
    }

    /**
     * Copies the caller's list so later changes to it do not alter what the ad holds; null and
     * empty both give an immutable empty list.
     */
    private static List<View> safeViews(List<View> original) {
        if (original == null || original.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(original);
    }

    @Override
    public boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> logoViews) {
        f0_2 ad = feedAd;
        FrameLayout container = boundContainer;
        // False before bind (no container), after destroy, or without an ad; true means the views
        // were registered again.
        if (ad == null || container == null || released.get()) {
            return false;
        }
        registerInteractionViews(ad, container, clickViews, creativeViews, logoViews);
        return true;
    }

    private final z_2 downloadListener = new z_2() {
        // Per-session flags: download start is reported once per run of active callbacks,
        // completion and install once for the session's lifetime.
        private final AtomicBoolean isDownloading = new AtomicBoolean(false);
        private final AtomicBoolean hasFinished = new AtomicBoolean(false);
        private final AtomicBoolean hasInstalled = new AtomicBoolean(false);

        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            // Progress callbacks repeat while downloading; only the first after a start, failure
            // or pause is reported. Example: active, active, paused, active yields two starts.
            if (isDownloading.compareAndSet(false, true)) {
                // Size comes from the ad's app size via getApkSizeBytes, not from the callback's
                // totalBytes.
                eventSink.onDownloadStart(getApkSizeBytes(), appName, fileName);
            }
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            isDownloading.set(false);
            // The callback carries no error details, so code -1 and an empty message are passed.
            eventSink.onDownloadFailure(getApkSizeBytes(), totalBytes, currBytes, appName, fileName, -1, "");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            // Unlike the start flag, this is never reset, so a second finish is not reported.
            if (hasFinished.compareAndSet(false, true)) {
                eventSink.onDownloadComplete(getApkSizeBytes(), totalBytes, appName, fileName);
            }
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            if (released.get()) {
                return;
            }
            if (hasInstalled.compareAndSet(false, true)) {
                eventSink.onInstalled(getApkSizeBytes(), appName, fileName);
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            if (released.get()) {
                return;
            }
            isDownloading.set(false);
            eventSink.onDownloadPause(getApkSizeBytes(), totalBytes, currBytes, appName, fileName);
        }
    };

    private final f0_2.b_2 videoAdListener = new f0_2.b_2() {
        // Holds the last duration seen in onProgressUpdate; stays 0 if no progress arrived.
        private long duration;

        @Override
        public void onVideoError(int errorCode, int extraCode) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoFailure(errorCode, String.valueOf(extraCode));
        }

        @Override
        public void onVideoAdContinuePlay(f0_2 nativeFeedAd) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoResume();
        }

        @Override
        public void onVideoAdPaused(f0_2 nativeFeedAd) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoPause();
        }

        @Override
        public void onVideoAdComplete(f0_2 nativeFeedAd) {
            if (released.get()) {
                return;
            }
            // Completion reports the duration stored by the latest progress update, or 0 without
            // one.
            eventSink.onVideoComplete(duration);
        }

        @Override
        public void onVideoAdStartPlay(f0_2 nativeFeedAd) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoStart();
        }

        @Override
        public void onVideoLoad(f0_2 nativeFeedAd) {
            if (released.get()) {
                return;
            }
            eventSink.onVideoPrepared();
        }

        @Override
        public void onProgressUpdate(long current, long duration) {
            if (released.get()) {
                return;
            }
            // Only the duration is kept; the current position is ignored.
            this.duration = duration;
        }
    };


    @Override
    public void destroy() {
        // Only the first call proceeds; later calls return at once.
        if (!released.compareAndSet(false, true)) {
            return;
        }

        f0_2 ad = feedAd;
        // Fields are cleared before touching the ad so getters already see null while teardown
        // runs.
        feedAd = null;
        boundContainer = null;
        adLogoView = null;
        if (ad != null) {
            // Exceptions while detaching listeners are swallowed so ad.destroy below still runs.
            try {
                ad.setDownloadListener(null);
            } catch (Exception ignored) {
            }
            try {
                ad.setVideoAdListener(null);
            } catch (Exception ignored) {
            }
            ad.destroy();
        }
    }

    @Override
    public boolean isValid() {
        // Checks only that the ad is still held; the expiration timestamp is not consulted.
        return feedAd != null;
    }

    @Override
    public int getInteractionType() {
        f0_2 ad = feedAd;
        if (ad == null) {
            return 0;
        }
        // Provider interaction type 4 maps to 1; every other type, and no ad, maps to 0.
        return ad.getInteractionType() == 4 ? 1 : 0;
    }

    @Override
    public String getTitle() {
        f0_2 ad = feedAd;
        return ad == null ? "" : ad.getTitle();
    }

    @Override
    public String getDescription() {
        f0_2 ad = feedAd;
        return ad == null ? "" : ad.getDescription();
    }

    @Override
    public String getIconUrl() {
        f0_2 ad = feedAd;
        i0_2 icon = ad == null ? null : ad.getIcon();
        // Missing ad or icon yields an empty URL rather than null.
        return icon == null ? "" : icon.getImageUrl();
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        f0_2 ad = feedAd;
        // Without an ad or compliance data the shared EMPTY instance is returned; otherwise the
        // last field is always an empty string.
        f_2 info = ad == null ? null : ad.getComplianceInfo();
        if (info == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        return new AdapterAppComplianceInfo(
                info.getAppName(),
                info.getAppVersion(),
                info.getDeveloperName(),
                info.getPrivacyUrl(),
                info.getFunctionDescUrl(),
                info.getPermissionUrl(),
                ""
        );
    }

    @Override
    public int getImageMode() {
        f0_2 ad = feedAd;
        if (ad == null) {
            return 1;
        }
        int mode = ad.getImageMode();
        // Provider modes 5 and 15 map to 2; any other mode, and no ad, map to 1.
        if (mode == 5 || mode == 15) {
            return 2;
        }
        return 1;
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        f0_2 ad = feedAd;
        if (ad == null || ad.getImageList() == null) {
            return Collections.emptyList();
        }
        List<AdapterNativeImage> images = new ArrayList<>();
        // Null entries are skipped, so the result can be shorter than the provider list or empty.
        for (i0_2 image : ad.getImageList()) {
            if (image == null) {
                continue;
            }
            images.add(new AdapterNativeImage(image.getImageUrl(), image.getWidth(), image.getHeight()));
        }
        return images;
    }

    @Override
    public View getMediaView(Context context) {
        f0_2 ad = feedAd;
        // Null after destroy; the context argument is not used.
        return ad == null ? null : ad.getAdView();
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public long getApkSizeBytes() {
        f0_2 ad = feedAd;
        return ad == null ? 0L : ad.getAppSize();
    }

    @Override
    public long getPrice() {
        f0_2 ad = feedAd;
        // Price comes from Utils.getCSJPrice while the ad is held, 0 after destroy.
        return ad == null ? 0L : Utils.getCSJPrice(ad);
    }

    @Override
    public Map<String, Object> getMetadata() {
        f0_2 ad = feedAd;
        return ad == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public void sendLoss(long lossPriceCents, String lossNotificationUrl, String lossAdnId) {
        b0_2 ad = feedAd;
        if (ad != null) {
            // Cents are passed as a double along with the fixed string "102" and the winning
            // network id.
            ad.loss((double) lossPriceCents, "102", lossAdnId);
        }
    }

    @Override
    public void sendWin(long winPriceCents, long secondPriceCents, String winAdnId) {
        b0_2 ad = feedAd;
        if (ad != null) {
            // Only the winning price is forwarded.
            ad.win((double) winPriceCents);
        }
    }
}
