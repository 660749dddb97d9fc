// Stand-in for the outside ad SDK's native feed ad (readable naming scheme): a landing-page video
// ad whose media view is a plain text panel with a "看完视频" button, which reports the video's
// start, length and completion. registerViewForInteraction makes the media's views report clicks,
// and the container reports the show once it is on screen.
package n1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import csjsdk.AdSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeFeedAd extends b0_2 implements NativeFeedInteraction {
    /** A video ad (3 would be a large image). */
    private static final int IMAGE_MODE_VIDEO = 5;
    private static final long VIDEO_MILLIS = 15000L;
    /** Opens a landing page (4 would be an app download). */
    private static final int INTERACTION_LANDING_PAGE = 3;

    protected final List<i0_2> images = Collections.emptyList();
    private NativeFeedVideoListener videoListener;
    private View adView;

    protected NativeFeedAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public String getTitle() {
        return title();
    }

    public String getDescription() {
        return "代码位 " + slot.getPlacementId() + " 的原生广告";
    }

    public NativeFeedImage getIcon() {
        return new i0_2("", 0, 0);
    }

    public List<? extends NativeFeedImage> getImageList() {
        return images;
    }

    /**
     * This stub always gives null here, even though getImageMode reports a video ad; the real SDK
     * gives a video ad's cover image.
     */
    public NativeFeedImage getVideoCoverImage() {
        return null;
    }

    /** Landing-page ads have no app to describe. */
    public AppComplianceInfo getComplianceInfo() {
        return null;
    }

    public int getImageMode() {
        return IMAGE_MODE_VIDEO;
    }

    public int getInteractionType() {
        return INTERACTION_LANDING_PAGE;
    }

    public long getAppSize() {
        return 0L;
    }

    /** The "广告" mark: a small solid badge. */
    public Bitmap getAdLogo() {
        Bitmap logo = Bitmap.createBitmap(32, 14, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.rgb(90, 90, 90));
        return logo;
    }

    public View getAdView() {
        if (adView == null) {
            TextView panel = new TextView(context);
            panel.setText(getTitle());
            panel.setGravity(Gravity.CENTER);
            panel.setTextColor(Color.WHITE);
            panel.setBackgroundColor(Color.rgb(46, 110, 180));
            panel.setMinHeight(160);
            Button finishVideo = new Button(context);
            finishVideo.setText("看完视频");
            finishVideo.setOnClickListener(v -> {
                NativeFeedVideoListener listener = videoListener;
                if (listener != null && !destroyed) {
                    finishVideo.setEnabled(false);
                    listener.onVideoAdStartPlay(this);
                    listener.onProgressUpdate(VIDEO_MILLIS, VIDEO_MILLIS);
                    listener.onVideoAdComplete(this);
                }
            });
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(panel);
            layout.addView(finishVideo);
            adView = layout;
        }
        return adView;
    }

    public void setActivityForDownloadApp(Activity activity) {
    }

    public void setVideoAdListener(NativeFeedVideoListener listener) {
        videoListener = listener;
    }

    public void registerViewForInteraction(ViewGroup container, List<View> imageViews, List<View> clickViews,
                                           List<View> creativeViews, List<View> directDownloadViews,
                                           View dislikeView, NativeFeedInteraction.NativeFeedInteractionListener listener) {
        for (View view : orEmpty(clickViews)) {
            view.setOnClickListener(v -> listener.onAdClicked(v, this));
        }
        List<View> creative = new ArrayList<>(orEmpty(creativeViews));
        creative.addAll(orEmpty(directDownloadViews));
        for (View view : creative) {
            view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
        }
        boolean[] shown = {false};
        Runnable show = () -> {
            if (!shown[0] && !destroyed) {
                shown[0] = true;
                listener.onAdShow(this);
            }
        };
        if (container.isAttachedToWindow()) {
            MAIN.post(show);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    show.run();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private static List<View> orEmpty(List<View> views) {
        return views == null ? Collections.<View>emptyList() : views;
    }

    public interface NativeFeedVideoListener {
        void onVideoLoad(NativeFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(NativeFeedAd ad);

        void onVideoAdPaused(NativeFeedAd ad);

        void onVideoAdContinuePlay(NativeFeedAd ad);

        void onVideoAdComplete(NativeFeedAd ad);

        void onProgressUpdate(long currentMs, long durationMs);
    }
}
