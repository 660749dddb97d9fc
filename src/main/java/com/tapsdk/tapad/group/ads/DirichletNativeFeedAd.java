/*
 * Public handle over a MediationNativeFeedSession: every method, from the content getters to
 * download control and destroy, forwards to that session and returns its result unchanged. The
 * constructor is package-private, so only this package wraps sessions. Listener callbacks receive
 * a DirichletNativeFeedAd, not the session type.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.util.List;
import java.util.Map;

/** A loaded native feed ad: the media lays out its fields and registers the views that interact. */
public final class DirichletNativeFeedAd {
    /**
     * Set once and never checked, so a null session fails on the first call.
     */
    private final MediationNativeFeedSession ad;

    DirichletNativeFeedAd(MediationNativeFeedSession ad) {
        this.ad = ad;
    }

    public String getTitle() {
        return ad.getTitle();
    }

    public String getDescription() {
        return ad.getDescription();
    }

    public String getIconUrl() {
        return ad.getIconUrl();
    }

    public float getScore() {
        return ad.getScore();
    }

    public long getApkSizeBytes() {
        return ad.getApkSizeBytes();
    }

    public ComplianceInfo getComplianceInfo() {
        return ad.getComplianceInfo();
    }

    public List<ImageInfo> getImageInfoList() {
        return ad.getImageInfoList();
    }

    public int getImageMode() {
        return ad.getImageMode();
    }

    public int getInteractionType() {
        return ad.getInteractionType();
    }

    public View getAdView() {
        return ad.getAdView();
    }

    /**
     * Both view lists, the container and the listener go to the session as given; this handle
     * keeps no reference to any of them.
     */
    public void registerViewForInteraction(Activity activity, DirichletAdNativeContainer container,
                                           List<View> clickViews, List<View> creativeViews,
                                           AdInteractionListener listener) {
        ad.registerViewForInteraction(activity, container, clickViews, creativeViews, listener);
    }

    public void setDownloadListener(DirichletAppDownloadListener listener) {
        ad.setDownloadListener(listener);
    }

    public void setVideoAdListener(VideoAdListener listener) {
        ad.setVideoAdListener(listener);
    }

    public void setIsSelfDoubleWindow(boolean enabled) {
        ad.setIsSelfDoubleWindow(enabled);
    }

    /**
     * Passed to the session unchanged; this handle stores nothing itself.
     */
    public void setLogoLayoutParams(FrameLayout.LayoutParams layoutParams) {
        ad.setLogoLayoutParams(layoutParams);
    }

    public void confirmDownload() {
        ad.confirmDownload();
    }

    public void cancelDownload() {
        ad.cancelDownload();
    }

    public void pauseDownload() {
        ad.pauseDownload();
    }

    public void resumeDownload() {
        ad.resumeDownload();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void destroy() {
        ad.destroy();
    }

    /**
     * The listener handed to registerViewForInteraction; each callback names the ad, and onAdClick
     * also names the clicked view.
     */
    public interface AdInteractionListener {
        void onAdShow(DirichletNativeFeedAd ad);

        void onAdClick(View view, DirichletNativeFeedAd ad);

        /** The media's own download confirmation window was confirmed. */
        void onDownloadWindowConfirm(DirichletNativeFeedAd ad);
    }

    /**
     * Set through setVideoAdListener; each callback names the ad, and onVideoError adds the code
     * and message.
     */
    public interface VideoAdListener {
        void onVideoPrepared(DirichletNativeFeedAd ad);

        void onVideoStart(DirichletNativeFeedAd ad);

        void onVideoPause(DirichletNativeFeedAd ad);

        void onVideoError(DirichletNativeFeedAd ad, int code, String message);
    }
}
