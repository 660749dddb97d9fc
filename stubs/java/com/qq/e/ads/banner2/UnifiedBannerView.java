// Stand-in for the second outside ad SDK's banner: a view that, once loadAD is called for a
// placement, fills itself with a plain panel (the ad's title and a "×" button). It reports the
// exposure when it is on screen, a click when tapped and the close on "×"; an empty placement
// gets no ad.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class UnifiedBannerView extends FrameLayout {
    private static final int ERROR_NO_PLACEMENT = 5002;
    /** The load answers on the main thread; the view is not attached yet, so View.post would wait. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String placementId;
    private final UnifiedBannerADListener listener;
    private final Map<String, Object> extraInfo = new HashMap<>();
    private boolean loaded;
    private boolean destroyed;
    private boolean exposed;

    public UnifiedBannerView(Activity activity, String placementId, UnifiedBannerADListener listener) {
        super(activity);
        this.placementId = placementId == null ? "" : placementId;
        this.listener = listener;
        extraInfo.put("placement_id", this.placementId);
    }

    /** Seconds between refreshes; 0 keeps the loaded ad. The stand-in never refreshes. */
    public void setRefresh(int seconds) {
    }

    public void loadAD() {
        if (destroyed) {
            return;
        }
        if (placementId.isEmpty()) {
            MAIN.post(() -> listener.onNoAD(new AdError(ERROR_NO_PLACEMENT, "广告位为空")));
            return;
        }
        LinearLayout panel = new LinearLayout(getContext());
        panel.setBackgroundColor(Color.rgb(46, 110, 180));
        TextView title = new TextView(getContext());
        title.setText("广告 · " + placementId);
        title.setTextColor(Color.WHITE);
        panel.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(getContext());
        close.setText("×");
        close.setOnClickListener(v -> {
            removeAllViews();
            listener.onADClosed();
        });
        panel.addView(close);
        panel.setOnClickListener(v -> listener.onADClicked());
        removeAllViews();
        addView(panel);
        loaded = true;
        MAIN.post(listener::onADReceive);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && !exposed && !destroyed) {
            exposed = true;
            listener.onADExposure();
        }
    }

    public boolean isValid() {
        return loaded && !destroyed;
    }

    public int getECPM() {
        return 0;
    }

    public Map<String, Object> getExtraInfo() {
        return new HashMap<>(extraInfo);
    }

    public void sendWinNotification(Map<String, Object> notice) {
        extraInfo.put("win", notice);
    }

    public void sendLossNotification(Map<String, Object> notice) {
        extraInfo.put("loss", notice);
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
