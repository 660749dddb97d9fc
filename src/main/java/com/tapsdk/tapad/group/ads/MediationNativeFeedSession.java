/*
 * Wraps an adapter native feed session as a mediation candidate and exposes its content to the
 * feed ad API. Text fields come back with null mapped to an empty string. It also provides a
 * compliance info view, image descriptors and a media view that is wrapped once in a
 * DirichletAdView. registerViewForInteraction stores the interaction listener and binds the
 * caller's container and views to the adapter, with logo placement and dialog flags. Adapter
 * events then come back through the overridden callbacks, each of which calls the base candidate
 * first. All except onDownloadWindowConfirm post listener calls through dispatchCallback. Only the
 * first show reaches the listener. onBeforeSessionDestroy destroys the cached media view.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.DirichletAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class MediationNativeFeedSession extends AdapterAdCandidate<AdapterNativeFeedSession> {
    /**
     * Lets only the first onShow reach the base class and listener; clicks have no such guard and
     * repeat.
     */
    private final AtomicBoolean didNotifyShow = new AtomicBoolean(false);
    private DirichletNativeFeedAd.AdInteractionListener interactionListener;
    private DirichletAppDownloadListener downloadListener;
    private DirichletNativeFeedAd.VideoAdListener videoAdListener;
    /**
     * Logo placement set by the caller; when null, getLogoLayoutParams builds a default on each
     * bind.
     */
    private FrameLayout.LayoutParams logoParams;
    /**
     * Kept volatile for the double-checked creation in getAdView: the wrapper is built at most
     * once and read without locking afterwards.
     */
    private volatile DirichletAdView feedMediaView;
    /**
     * Passed as the last AdapterNativeFeedBinding argument; the separate dialog flag comes from
     * doubleWindow() at bind time.
     */
    private boolean selfDoubleWindow;

    public MediationNativeFeedSession(AdapterNativeFeedSession session) {
        super(session);
    }

    public String getTitle() {
        return safe(getSession().getTitle());
    }

    public String getDescription() {
        return safe(getSession().getDescription());
    }

    public String getIconUrl() {
        return safe(getSession().getIconUrl());
    }

    public float getScore() {
        return getSession().getScore();
    }

    @Deprecated
    public String getApkSize() {
        return safe(getSession().getApkSize());
    }

    public long getApkSizeBytes() {
        return getSession().getApkSizeBytes();
    }

    public ComplianceInfo getComplianceInfo() {
        // A null adapter compliance info falls back to AdapterAppComplianceInfo.EMPTY, so the
        // returned view does not wrap null.
        final AdapterAppComplianceInfo info = getSession().getComplianceInfo() == null
                ? AdapterAppComplianceInfo.EMPTY
                : getSession().getComplianceInfo();
        // Each getter delegates to the adapter info at call time. getFunctionDescUrl and
        // getAdLogIconUrl map to adapter getters with different names.
        return new ComplianceInfo() {
            @Override
            public String getAppName() {
                return info.getAppName();
            }

            @Override
            public String getAppVersion() {
                return info.getAppVersion();
            }

            @Override
            public String getDeveloperName() {
                return info.getDeveloperName();
            }

            @Override
            public String getPrivacyUrl() {
                return info.getPrivacyUrl();
            }

            @Override
            public String getPermissionUrl() {
                return info.getPermissionUrl();
            }

            @Override
            public String getFunctionDescUrl() {
                return info.getFunctionDescriptionUrl();
            }

            @Override
            public String getAdLogIconUrl() {
                return info.getAdLogoUrl();
            }
        };
    }

    public List<ImageInfo> getImageInfoList() {
        final List<AdapterNativeImage> images = getSession().getImages();
        // A null or empty adapter list gives an immutable empty list. Null entries are skipped, so
        // [a, null, b] yields two ImageInfo objects with url, width and height copied.
        if (images == null || images.isEmpty()) {
            return Collections.emptyList();
        }
        final ArrayList<ImageInfo> result = new ArrayList<>(images.size());
        for (AdapterNativeImage image : images) {
            if (image == null) {
                continue;
            }
            final ImageInfo info = new ImageInfo();
            info.imageUrl = image.getUrl();
            info.width = image.getWidth();
            info.height = image.getHeight();
            result.add(info);
        }
        return result;
    }

    public int getImageMode() {
        return getSession().getImageMode();
    }

    public int getInteractionType() {
        return getSession().getInteractionType();
    }

    public View getAdView() {
        final View mediaView = getSession().getMediaView();
        // Both view effects are reported with the raw adapter view, even when it is null.
        effects().codebitGetView(this, mediaView);
        effects().spaceGetView(this, mediaView);
        // A null view, or one without a context, is returned as is and not cached, so a later call
        // can still wrap a valid view.
        if (mediaView == null || mediaView.getContext() == null) {
            return mediaView;
        }
        // Double-checked locking on this. The first usable media view is wrapped, and later calls
        // return that same wrapper even if the adapter reports another view.
        if (feedMediaView == null) {
            synchronized (this) {
                if (feedMediaView == null) {
                    feedMediaView = new DirichletAdView(mediaView.getContext());
                    feedMediaView.setAdContent(mediaView, "native_feed", androidNetworkType());
                }
            }
        }
        return feedMediaView;
    }

    /**
     * Synchronized on this, the same lock getAdView uses. The listener stored here is the one the
     * show, click and download-window callbacks read.
     */
    public synchronized void registerViewForInteraction(
            Activity activity,
            DirichletAdNativeContainer adContainer,
            List<View> clickableViews,
            List<View> creativeViews,
            DirichletNativeFeedAd.AdInteractionListener interactionListener
    ) {
        this.interactionListener = interactionListener;
        final boolean dialogEnabled = doubleWindow();
        getSession().bind(
                activity,
                new AdapterNativeFeedBinding(
                        adContainer,
                        clickableViews,
                        creativeViews,
                        getLogoLayoutParams(activity),
                        dialogEnabled,
                        selfDoubleWindow
                )
        );
    }

    /**
     * Cancel and confirm report their effect before forwarding to the adapter; pause and resume
     * only forward.
     */
    public void cancelDownload() {
        effects().onDownloadCancel(this);
        getSession().cancelDownload();
    }

    public void confirmDownload() {
        effects().onDownloadConfirm(this);
        getSession().confirmDownload();
    }

    public void pauseDownload() {
        getSession().pauseDownload();
    }

    public void resumeDownload() {
        getSession().resumeDownload();
    }

    public void setDownloadListener(DirichletAppDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setIsSelfDoubleWindow(boolean enabled) {
        this.selfDoubleWindow = enabled;
    }

    public void setLogoLayoutParams(FrameLayout.LayoutParams layoutParams) {
        this.logoParams = layoutParams;
    }

    public void setVideoAdListener(DirichletNativeFeedAd.VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    @Override
    public void onShow(final View ownerView) {
        if (didNotifyShow.compareAndSet(false, true)) {
            super.onShow(ownerView);
            if (interactionListener != null) {
                dispatchCallback(() -> interactionListener.onAdShow((DirichletNativeFeedAd) getOuterAd()));
            }
        }
    }

    @Override
    public void onClick(final View ownerView) {
        // No once-only guard here: every click and every creative click reaches the base class,
        // and both are delivered to the listener as onAdClick.
        super.onClick(ownerView);
        if (interactionListener != null) {
            dispatchCallback(() -> interactionListener.onAdClick(ownerView, (DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onCreativeClick(final View ownerView) {
        super.onCreativeClick(ownerView);
        if (interactionListener != null) {
            dispatchCallback(() -> interactionListener.onAdClick(ownerView, (DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onVideoFailure(final int errorCode, final String message) {
        super.onVideoFailure(errorCode, message);
        if (videoAdListener != null) {
            // The app sees the fixed code 200011 with a message of "trackId,errorCode,message".
            // For example, adn track "t1", code 3 and message "io" give "t1,3,io".
            dispatchCallback(() -> videoAdListener.onVideoError(
                    (DirichletNativeFeedAd) getOuterAd(),
                    200011,
                    getAdnTrackId() + "," + errorCode + "," + message
            ));
        }
    }

    @Override
    public void onVideoStart() {
        super.onVideoStart();
        if (videoAdListener != null) {
            dispatchCallback(() -> videoAdListener.onVideoStart((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onVideoPause() {
        super.onVideoPause();
        if (videoAdListener != null) {
            dispatchCallback(() -> videoAdListener.onVideoPause((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onVideoPrepared() {
        super.onVideoPrepared();
        if (videoAdListener != null) {
            dispatchCallback(() -> videoAdListener.onVideoPrepared((DirichletNativeFeedAd) getOuterAd()));
        }
    }

    @Override
    public void onDownloadWindowConfirm() {
        super.onDownloadWindowConfirm();
        if (interactionListener != null) {
            // Unlike the other callbacks, this calls the listener directly on the current thread
            // rather than through dispatchCallback.
            interactionListener.onDownloadWindowConfirm((DirichletNativeFeedAd) getOuterAd());
        }
    }

    @Override
    public void onDownloadStart(final long downloadId, final String url, final String packageName) {
        super.onDownloadStart(downloadId, url, packageName);
        final DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            dispatchCallback(() -> listener.onDownloadStart());
        }
    }

    @Override
    public void onDownloadProgress(
            final long downloadId,
            final long totalBytes,
            final long currentBytes,
            final String url,
            final String packageName
    ) {
        super.onDownloadProgress(downloadId, totalBytes, currentBytes, url, packageName);
        // Progress is a whole percent and is reported only when totalBytes is positive, which
        // avoids dividing by zero. For example, 2500 of 10000 bytes gives (2500*100)/10000 = 25,
        // with the product computed in long.
        if (downloadListener != null && totalBytes > 0L) {
            final int progress = (int) ((currentBytes * 100L) / totalBytes);
            dispatchCallback(() -> downloadListener.onUpdateDownloadProgress(progress));
        }
    }

    @Override
    public void onDownloadPause(
            final long downloadId,
            final long totalBytes,
            final long currentBytes,
            final String url,
            final String packageName
    ) {
        super.onDownloadPause(downloadId, totalBytes, currentBytes, url, packageName);
        final DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            dispatchCallback(() -> listener.onDownloadPause());
        }
    }

    @Override
    public void onDownloadComplete(
            final long downloadId,
            final long totalBytes,
            final String url,
            final String packageName
    ) {
        super.onDownloadComplete(downloadId, totalBytes, url, packageName);
        final DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            dispatchCallback(() -> listener.onDownloadComplete());
        }
    }

    @Override
    public void onDownloadFailure(
            final long downloadId,
            final long totalBytes,
            final long currentBytes,
            final String url,
            final String packageName,
            final int errorCode,
            final String errorMessage
    ) {
        super.onDownloadFailure(downloadId, totalBytes, currentBytes, url, packageName, errorCode, errorMessage);
        final DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            dispatchCallback(() -> listener.onDownloadError());
        }
    }

    @Override
    public void onInstalled(final long downloadId, final String url, final String packageName) {
        super.onInstalled(downloadId, url, packageName);
        final DirichletAppDownloadListener listener = downloadListener;
        if (listener != null) {
            dispatchCallback(() -> listener.onInstalled());
        }
    }

    @Override
    public void onBeforeSessionDestroy() {
        // Destroys the cached wrapper and clears the reference, so a later getAdView builds a new
        // one.
        if (feedMediaView != null) {
            feedMediaView.destroy();
        }
        feedMediaView = null;
    }

    /**
     * Caller-set params win. Otherwise a new wrap-content FrameLayout param is built at bottom-end
     * with 8dp right and bottom margins; it is created per call and never cached.
     */
    private FrameLayout.LayoutParams getLogoLayoutParams(Context context) {
        if (this.logoParams != null) {
            return this.logoParams;
        }
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.END;
        final int margin = AdapterViewSupport.dpToPx(context, 8.0F);
        params.setMargins(0, 0, margin, margin);
        return params;
    }

    private static String safe(final String value) {
        return value == null ? "" : value;
    }
}
