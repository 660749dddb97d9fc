/*
 * One loaded feed item. For a native item the app reads the title, description, icon, images and
 * compliance facts, then registers its own views by role so clicks and shows are tracked. For an
 * express item, render produces the view and an ExpressRenderListener hears the result, with the
 * view handed over on success. Video, volume and download controls, a download listener and win or
 * loss notifications sit beside both paths, and dispose ends the item.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

/** One feed item, either core-rendered (express) or composed by the app (native). */
public interface TapFeedAd {
    String getIconUrl();

    float getScore();

    List<ImageInfo> getImageInfoList();

    String getTitle();

    String getDescription();

    int getImageMode();

    long getPrice();

    ComplianceInfo getComplianceInfo();

    /**
     * A text form of the APK size, beside the numeric getApkSizeBytes.
     */
    String getApkSize();

    long getApkSizeBytes();

    int getInteractionType();

    Map<String, Object> getMediaExtraInfo();

    /**
     * The view lists sort the app's views by role (click, creative, description, privacy,
     * permission); the listener then hears this item's shows and clicks, and the activity is
     * passed explicitly.
     */
    void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickViews,
                                    List<View> creativeViews, List<View> descriptionViews,
                                    List<View> privacyViews, List<View> permissionViews,
                                    AdInteractionListener listener);

    /**
     * The same registration without an Activity argument.
     */
    void registerViewForInteraction(ViewGroup container, List<View> clickViews,
                                    List<View> creativeViews, List<View> descriptionViews,
                                    List<View> privacyViews, List<View> permissionViews,
                                    AdInteractionListener listener);

    void setVideoAdListener(VideoAdListener listener);

    void setVideoOption(VideoOption option);

    void setIsSelfDoubleWindow(boolean enabled);

    void setVideoPlaySelfController(boolean selfControl);

    void setVolumeVisible(boolean visible);

    void cancelDownload();

    void confirmDownload();

    void closeDownloadFloatingDialog();

    void closeVideoVolume();

    void openVideoVolume();

    void startVideoPlay();

    void stopVideoPlay();

    void sendLossNotification(Map<String, Object> extras);

    void sendWinNotification(Map<String, Object> extras);

    View getAdView();

    /**
     * Hears the outcome of render; on success onRenderSuccess passes the rendered view.
     */
    void setExpressRenderListener(ExpressRenderListener listener);

    void render(FeedOption option);

    /**
     * Like render(FeedOption), with an Activity supplied for the rendering.
     */
    void render(Activity activity, FeedOption option);

    void setDownloadListener(TapAppDownloadListener listener);

    boolean isValid();

    void dispose();

    AdClickPassiveListener getAdClickPassiveListener();

    /**
     * Each callback passes the item itself, so one listener can serve several registered items.
     */
    interface AdInteractionListener {
        void onDistinctAdShow(TapFeedAd ad);

        void onAdShow(TapFeedAd ad);

        void onAdValidView(TapFeedAd ad);

        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);

        void onDownloadWindowConfirm(TapFeedAd ad);
    }

    /**
     * Playback events; each passes the item, so one listener can serve many items.
     */
    interface VideoAdListener {
        void onVideoStart(TapFeedAd ad);

        void onVideoPrepared(TapFeedAd ad);

        void onVideoPause(TapFeedAd ad);

        void onVideoError(TapFeedAd ad, int code, String message);

        void onVideoVolumeOpen(TapFeedAd ad);

        void onVideoVolumeClose(TapFeedAd ad);
    }

    interface ExpressRenderListener {
        void onRenderSuccess(View view);

        void onRenderFail(View view, TapFeedAd ad, int code, String message);

        void onAdShow(View view);

        void onAdValidShow(View view);

        void onAdClicked(View view);

        void onAdClosed(View view);
    }

    /** Lets a host report a click or show on the creative that it detected itself. */
    interface AdClickPassiveListener {
        void adCreativePassiveClick();

        void adPassiveShow();
    }
}
