/*
 * Wraps one provider native feed ad as a full-screen native session that serves both the reward
 * and interstitial adapter interfaces. The host calls bind once with an activity and a view
 * binding. Bind attaches the provider's video view to the media slot, registers the click,
 * creative and download views, and installs listeners that forward provider callbacks to the
 * current event sink. Later calls can re-register interaction views against the saved root.
 * Destroy releases the ad exactly once; after that, every getter falls back to an empty or zero
 * default.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import n1.AppComplianceInfo;
import n1.AppDownloadListener;
import n1.NativeFeedAd;
import n1.NativeFeedImage;
import n1.NativeFeedInteraction;

final class TapCSJNativeFullscreenSession
        implements AdapterNativeRewardSession, AdapterNativeInterstitialSession {
    /**
     * Set once by destroy and never cleared; together with bound it gates bind and the
     * interaction-view updates.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Set by the first bind, so any second bind throws instead of registering views again.
     */
    private final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Makes the download-start event fire only on the first active callback of a download run;
     * failure, finish and pause reset it, so resuming produces a fresh start event.
     */
    private final AtomicBoolean downloadStarted = new AtomicBoolean(false);
    /**
     * Never null, because setEventSink maps null to NONE, so the listeners can call it without
     * checks; volatile because provider callbacks may read it on other threads.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * Cleared by destroy, so each accessor copies it to a local and treats null as released.
     */
    private NativeFeedAd ad;
    private FrameLayout boundRoot;
    private ViewGroup boundMediaSlot;

    private final NativeFeedInteraction.NativeFeedInteractionListener interactionListener =
            new NativeFeedInteraction.NativeFeedInteractionListener() {
                @Override
                public void onAdClicked(View view, NativeFeedInteraction clickAdElement) {
                    eventSink.onClick(view);
                }

                @Override
                public void onAdCreativeClick(View view, NativeFeedInteraction clickAdElement) {
                    eventSink.onCreativeClick(view);
                }

                @Override
                public void onAdShow(NativeFeedInteraction clickAdElement) {
                    // Reports the root saved by bind, which is null once destroy has run.
                    FrameLayout root = boundRoot;
                    eventSink.onShow(root);
                }
            };

    private final AppDownloadListener downloadListener = new AppDownloadListener() {
        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long current, long total, String fileName, String appName) {
            if (downloadStarted.compareAndSet(false, true)) {
                eventSink.onDownloadStart(getApkSizeBytes(), appName, fileName);
            }
            // Progress is sent on every active callback, including the first one, right after the
            // start event.
            eventSink.onDownloadProgress(getApkSizeBytes(), current, total, appName, fileName);
        }

        @Override
        public void onDownloadFailed(long current, long total, String fileName, String appName) {
            // Resetting lets a retried download report a new start.
            downloadStarted.set(false);
            eventSink.onDownloadFailure(
                    getApkSizeBytes(),
                    current,
                    total,
                    appName,
                    fileName,
                    -1,
                    "");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            downloadStarted.set(false);
            eventSink.onDownloadComplete(getApkSizeBytes(), totalBytes, appName, fileName);
        }

        @Override
        public void onDownloadPaused(long current, long total, String fileName, String appName) {
            downloadStarted.set(false);
            eventSink.onDownloadPause(getApkSizeBytes(), current, total, appName, fileName);
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            eventSink.onInstalled(getApkSizeBytes(), appName, fileName);
        }
    };

    private final NativeFeedAd.NativeFeedVideoListener videoListener =
            new NativeFeedAd.NativeFeedVideoListener() {
                // Holds the duration from the last progress update, clamped at zero, and reports
                // it on completion; it stays 0 if no progress update arrived first.
                private long durationMs;

                @Override
                public void onVideoLoad(NativeFeedAd ad) {
                    eventSink.onVideoPrepared();
                }

                @Override
                public void onVideoError(int code, int extra) {
                    eventSink.onVideoFailure(code, String.valueOf(extra));
                }

                @Override
                public void onVideoAdStartPlay(NativeFeedAd ad) {
                    eventSink.onVideoStart();
                }

                @Override
                public void onVideoAdPaused(NativeFeedAd ad) {
                    eventSink.onVideoPause();
                }

                @Override
                public void onVideoAdContinuePlay(NativeFeedAd ad) {
                    eventSink.onVideoResume();
                }

                @Override
                public void onVideoAdComplete(NativeFeedAd ad) {
                    eventSink.onVideoComplete(durationMs);
                }

                @Override
                public void onProgressUpdate(long currentMs, long durationMs) {
                    this.durationMs = Math.max(0L, durationMs);
                }
            };

    TapCSJNativeFullscreenSession(NativeFeedAd ad) {
        this.ad = ad;
    }

    @Override
    public void bind(
            Activity activity,
            AdapterNativeFullscreenBinding binding) {
        NativeFeedAd nativeFeedAd = this.ad;
        // Precondition: the ad is present, the session is not destroyed, and bind has not run
        // before; otherwise this throws.
        if (nativeFeedAd == null || released.get() || !bound.compareAndSet(false, true)) {
            throw new IllegalStateException("CSJ native full-screen provider is unavailable");
        }
        FrameLayout root = binding.getHostRoot();
        // Root and media slot are saved before registerInteractionViews, which reads
        // boundMediaSlot to add the slot as a click view.
        boundRoot = root;
        ViewGroup mediaSlot = binding.getMediaSlot();
        boundMediaSlot = mediaSlot;
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();
        // Logo failures are swallowed so a missing attribution bitmap does not abort binding.
        try {
            Bitmap bitmap = nativeFeedAd.getAdLogo();
            if (bitmap != null) {
                binding.applyProviderAttributionBitmap(bitmap);
            }
        } catch (Throwable ignored) {
        }
        // The activity is handed over before views are registered, so clicks that start a download
        // have it.
        nativeFeedAd.setActivityForDownloadApp(activity);
        registerInteractionViews(nativeFeedAd, root, clickViews, creativeViews,
                binding.getDirectDownloadViews());
        if (isVideo(nativeFeedAd)) {
            View videoView = nativeFeedAd.getAdView();
            // The sink is told about the view before the null check, so it also sees a null view
            // just before bind throws.
            eventSink.onViewAcquired(videoView);
            if (videoView == null) {
                throw new IllegalStateException("CSJ native full-screen video view is unavailable");
            }
            // An Android view can have only one parent, and addView throws if the view is still
            // attached elsewhere, so it is detached first.
            ViewParent parent = videoView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(videoView);
            }
            // Clearing the slot leaves the video as its only child.
            mediaSlot.removeAllViews();
            mediaSlot.addView(videoView,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Listeners are attached last; the video listener is installed only for video creatives.
        nativeFeedAd.setDownloadListener(downloadListener);
        if (isVideo(nativeFeedAd)) {
            nativeFeedAd.setVideoAdListener(videoListener);
        }
    }

    @Override
    public FrameLayout createActivityRoot(Activity activity) {
        return new FrameLayout(activity);
    }

    @Override
    public void destroy() {
        // Idempotent: only the first call does any work.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        NativeFeedAd nativeFeedAd = ad;
        // Fields are cleared before the provider ad is destroyed, so getters return defaults and
        // interaction updates return false from now on.
        ad = null;
        boundRoot = null;
        boundMediaSlot = null;
        if (nativeFeedAd != null) {
            // Each listener removal is guarded on its own, so a failure in one still lets the
            // provider ad be destroyed.
            try {
                nativeFeedAd.setDownloadListener(null);
            } catch (Exception ignored) {
            }
            try {
                nativeFeedAd.setVideoAdListener(null);
            } catch (Exception ignored) {
            }
            nativeFeedAd.destroy();
        }
    }

    @Override
    public long getApkSizeBytes() {
        NativeFeedAd nativeFeedAd = ad;
        // Negative sizes are clamped, so a reported -1 becomes 0.
        return nativeFeedAd == null ? 0L : Math.max(0L, nativeFeedAd.getAppSize());
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        NativeFeedAd nativeFeedAd = ad;
        // With no ad or no provider info this returns EMPTY; otherwise the six provider fields are
        // copied and the last field is an empty string.
        AppComplianceInfo source = nativeFeedAd == null ? null : nativeFeedAd.getComplianceInfo();
        if (source == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        return new AdapterAppComplianceInfo(
                source.getAppName(),
                source.getAppVersion(),
                source.getDeveloperName(),
                source.getPrivacyUrl(),
                source.getFunctionDescUrl(),
                source.getPermissionUrl(),
                "");
    }

    @Override
    public String getDescription() {
        NativeFeedAd nativeFeedAd = ad;
        return nativeFeedAd == null ? "" : value(nativeFeedAd.getDescription());
    }

    @Override
    public String getIconUrl() {
        NativeFeedAd nativeFeedAd = ad;
        NativeFeedImage icon = nativeFeedAd == null ? null : nativeFeedAd.getIcon();
        // A missing icon or a null URL both give "".
        return icon == null ? "" : value(icon.getImageUrl());
    }

    @Override
    public int getImageMode() {
        NativeFeedAd nativeFeedAd = ad;
        // 2 = video creative, 1 = image creative
        return nativeFeedAd != null && isVideo(nativeFeedAd) ? 2 : 1;
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        NativeFeedAd nativeFeedAd = ad;
        if (nativeFeedAd == null) {
            return Collections.emptyList();
        }
        List<AdapterNativeImage> images = new ArrayList<>();
        // A video creative contributes only its cover image; otherwise each entry of the image
        // list is offered, and addImage drops entries without a URL.
        if (isVideo(nativeFeedAd)) {
            addImage(images, nativeFeedAd.getVideoCoverImage());
        } else if (nativeFeedAd.getImageList() != null) {
            for (NativeFeedImage image : nativeFeedAd.getImageList()) {
                addImage(images, image);
            }
        }
        return images;
    }

    @Override
    public int getInteractionType() {
        NativeFeedAd nativeFeedAd = ad;
        // provider interaction type 4 is reported as 1, everything else as 0
        return nativeFeedAd != null
                && nativeFeedAd.getInteractionType() == 4
                ? 1
                : 0;
    }

    @Override
    public Map<String, Object> getMetadata() {
        NativeFeedAd nativeFeedAd = ad;
        // Provider extra info goes through AdapterAdMetadata.fromProvider; a released session
        // gives an empty map.
        return nativeFeedAd == null
                ? Collections.emptyMap()
                : AdapterAdMetadata.fromProvider(nativeFeedAd.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        NativeFeedAd nativeFeedAd = ad;
        // Price comes from Utils.getCSJPrice, and is 0 once destroyed.
        return nativeFeedAd == null ? 0L : Utils.getCSJPrice(nativeFeedAd);
    }

    @Override
    public String getTitle() {
        NativeFeedAd nativeFeedAd = ad;
        return nativeFeedAd == null ? "" : value(nativeFeedAd.getTitle());
    }

    @Override
    public boolean isValid() {
        // Valid only before destroy and while the ad reference is set.
        return !released.get() && ad != null;
    }

    @Override
    public boolean supportsVideoMuteControl() {
        // This session offers the host no mute control.
        return false;
    }

    @Override
    public void sendLoss(long winPrice, String lossReason, String winBidder) {
        NativeFeedAd nativeFeedAd = ad;
        if (nativeFeedAd != null) {
            // The provider receives the winning price as a double, a fixed reason code and the
            // winning bidder; nothing is sent after destroy.
            nativeFeedAd.loss((double) winPrice, "102", winBidder);
        }
    }

    @Override
    public void sendWin(long clientPrice, long secondPrice, String bidder) {
        NativeFeedAd nativeFeedAd = ad;
        if (nativeFeedAd != null) {
            // Only the client price is forwarded, converted to double.
            nativeFeedAd.win((double) clientPrice);
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        // Can be swapped at any time; listeners read the field on each callback, so later events
        // go to the new sink.
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public boolean updateFullscreenCreativeViews(List<View> creativeViews) {
        // Registers only creative views, with empty click and download lists;
        // registerInteractionViews still adds the media slot as a click view.
        return updateFullscreenInteractionViews(
                Collections.emptyList(),
                creativeViews,
                Collections.emptyList());
    }

    @Override
    public boolean updateFullscreenInteractionViews(
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadViews) {
        NativeFeedAd nativeFeedAd = ad;
        FrameLayout root = boundRoot;
        // Returns false before bind or after destroy, and true once the views have been
        // re-registered with the provider.
        if (nativeFeedAd == null || root == null || released.get() || !bound.get()) {
            return false;
        }
        registerInteractionViews(nativeFeedAd, root, clickViews, creativeViews,
                directDownloadViews);
        return true;
    }

    private void registerInteractionViews(
            NativeFeedAd nativeFeedAd,
            FrameLayout root,
            List<View> clickViews,
            List<View> creativeViews,
            List<View> directDownloadViews) {
        // Each list is copied, so the provider gets lists separate from the caller's, and a null
        // list becomes empty.
        List<View> effectiveClickViews = clickViews == null
                ? new ArrayList<View>()
                : new ArrayList<>(clickViews);
        // the media slot always counts as a click view
        ViewGroup mediaSlot = boundMediaSlot;
        // The contains check keeps the slot from being added twice when the caller already passed
        // it.
        if (mediaSlot != null && !effectiveClickViews.contains(mediaSlot)) {
            effectiveClickViews.add(mediaSlot);
        }
        // The saved root is the container for all registrations, and the shared interaction
        // listener receives the click and show callbacks.
        nativeFeedAd.registerViewForInteraction(
                root,
                null,
                effectiveClickViews,
                creativeViews == null
                        ? Collections.<View>emptyList()
                        : new ArrayList<>(creativeViews),
                directDownloadViews == null
                        ? Collections.<View>emptyList()
                        : new ArrayList<>(directDownloadViews),
                null,
                interactionListener);
    }

    // image modes 5 and 15 are the provider's video creatives
    private static boolean isVideo(NativeFeedAd nativeFeedAd) {
        // For example, a mode of 15 is treated as video, so bind mounts the ad view and getImages
        // returns only the cover image.
        int imageMode = nativeFeedAd.getImageMode();
        return imageMode == 5
                || imageMode == 15;
    }

    private static void addImage(List<AdapterNativeImage> images, NativeFeedImage image) {
        // An image is kept only when it is non-null and its URL is neither null nor empty.
        if (image != null && !value(image.getImageUrl()).isEmpty()) {
            images.add(new AdapterNativeImage(
                    image.getImageUrl(),
                    image.getWidth(),
                    image.getHeight()));
        }
    }

    /**
     * Maps null to "" so callers never have to handle null strings.
     */
    private static String value(String value) {
        return value == null ? "" : value;
    }
}
