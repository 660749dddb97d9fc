/*
 * Builds and owns one provider banner view and reports its load result and user events to the
 * adapter layer. The constructor creates the view with a listener and applies its layout size, but
 * loading starts only when load is called. The first of onADReceive or onNoAD then completes the
 * load callback with this session or an error. Click, close and exposure reach the event sink only
 * after setEventSink has supplied one, so earlier events are dropped. Price, metadata, validity,
 * bidding notifications and destroy all delegate to the banner view.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapGDTBannerSession implements AdapterBannerSession {
    private final UnifiedBannerView bannerView;
    /**
     * Ensures the load callback completes only once, even if both receive and no-ad are reported.
     */
    private final AtomicBoolean loadFinished = new AtomicBoolean(false);
    private volatile AdapterAdEventSink eventSink;

    TapGDTBannerSession(Activity activity, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> loadCallback) {
        bannerView = new UnifiedBannerView(activity, request.getPlacementId(), new UnifiedBannerADListener() {
            @Override
            public void onADClicked() {
                // Read into a local once, so a concurrent setEventSink cannot swap in null between
                // the check and the call.
                AdapterAdEventSink currentSink = eventSink;
                if (currentSink != null) {
                    currentSink.onClick(bannerView);
                }
            }

            @Override
            public void onADClosed() {
                AdapterAdEventSink currentSink = eventSink;
                if (currentSink != null) {
                    currentSink.onClose();
                }
            }

            @Override
            public void onADExposure() {
                AdapterAdEventSink currentSink = eventSink;
                if (currentSink != null) {
                    currentSink.onShow(bannerView);
                }
            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADReceive() {
                if (loadFinished.compareAndSet(false, true)) {
                    loadCallback.onSuccess(Collections.singletonList(TapGDTBannerSession.this));
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                if (loadFinished.compareAndSet(false, true)) {
                    loadCallback.onFailure(adError.getErrorCode(), adError.getErrorMsg());
                }
            }
        });
        int widthPx = request.getAcceptedWidthPx();
        int heightPx = request.getAcceptedHeightPx();
        // The width decides the layout mode. No positive width means match-parent width with
        // wrapped height, and any given height is ignored. A width with no positive height wraps
        // the height. Both positive gives an exact size, for example 720x180 px.
        if (widthPx <= 0) {
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        } else if (heightPx <= 0) {
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(
                    widthPx, FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
        }
        bannerView.setRefresh(0);
    }

    @Override
    public void destroy() {
        bannerView.destroy();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(bannerView.getExtraInfo());
    }

    @Override
    public long getPrice() {
        return bannerView.getECPM();
    }

    @Override
    public View getView() {
        return bannerView;
    }

    @Override
    public boolean isValid() {
        return bannerView.isValid();
    }

    /**
     * Must be called after construction, or no load callback ever fires.
     */
    void load() {
        bannerView.loadAD();
    }

    @Override
    public void sendLoss(long highestLossPrice, String lossRequestId, String winnerSourceName) {
        // The loss price, request id and winner name are packed by Utils.getLossMap, while a win
        // passes only the two prices and drops winnerSourceName.
        bannerView.sendLossNotification(Utils.getLossMap(highestLossPrice, lossRequestId, winnerSourceName));
    }

    @Override
    public void sendWin(long targetPrice, long winnerSecondPrice, String winnerSourceName) {
        bannerView.sendWinNotification(Utils.getWinMap(targetPrice, winnerSecondPrice));
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink;
    }
}
