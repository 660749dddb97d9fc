/*
 * Wraps one loaded full-screen video ad as a hosted interstitial session. The constructor attaches
 * interaction and download listeners that forward the ad's callbacks to whatever event sink is
 * current, so a sink set later through setEventSink still gets events from listeners registered
 * earlier. Until a sink is set, events go to AdapterAdEventSink.NONE. destroy only clears the ad
 * reference; after that, metadata is empty, price is 0, isValid is false, and show, win and loss
 * do nothing. Each method copies the field into a local before checking it, so a concurrent
 * destroy cannot null it between the check and the call.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import csjsdk.AppDownloadListener;
import csjsdk.BiddingAd;
import csjsdk.FullScreenVideoAd;

final class TapCSJInterstitialSession implements AdapterHostedInterstitialSession {
    /**
     * Set to null by destroy, and every other method treats null as the released state.
     */
    private FullScreenVideoAd ad;

    /**
     * volatile so that a sink set on one thread is seen by callbacks that may run on another
     * thread. It is never null, because setEventSink substitutes NONE.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * 插全屏
     *
     * @param ad 插全屏AD
     */
    TapCSJInterstitialSession(FullScreenVideoAd ad) {
        this.ad = ad;
        // Listeners are bound here, before any sink exists, which is why they read the eventSink
        // field on each callback instead of capturing a sink.
        bindInteractionEvents(ad);
        bindDownloadEvents(ad);
    }

    private void bindDownloadEvents(FullScreenVideoAd ad) {
        ad.setDownloadListener(new AppDownloadListener() {
            // Pause and failure clear downloading, so a resumed download reports a new start.
            // finished and installed are never reset, so each is reported at most once per
            // session.
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName,
                                         String appName) {
                if (downloading.compareAndSet(false, true)) {
                    eventSink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName,
                                         String appName) {
                downloading.set(false);
                // Failure is reported with totalBytes in both size slots, the current byte count,
                // a fixed code of -1 and an empty message.
                eventSink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (finished.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName,
                                         String appName) {
                downloading.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
            }

            @Override
            public void onIdle() {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (installed.compareAndSet(false, true)) {
                    // A size of 0 is sent because this callback carries no byte count.
                    eventSink.onInstalled(0, appName, fileName);
                }
            }
        });
    }

    private void bindInteractionEvents(FullScreenVideoAd ad) {
        ad.setFullScreenVideoAdInteractionListener(new FullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdClose() {
                eventSink.onClose();
            }

            @Override
            public void onAdShow() {
                eventSink.onShow(null);
            }

            @Override
            public void onAdVideoBarClick() {
                eventSink.onClick(null);
            }

            @Override
            public void onSkippedVideo() {
                eventSink.onSkip();
            }

            @Override
            public void onVideoComplete() {
                // Duration 0 is sent because this listener receives no playback length.
                eventSink.onVideoComplete(0);
            }
        });
    }

    @Override
    public void destroy() {
        // Only drops the reference; nothing is called on the SDK ad object itself.
        ad = null;
    }

    @Override
    public Map<String, Object> getMetadata() {
        FullScreenVideoAd ad = this.ad;
        return ad == null
            ? Collections.<String, Object>emptyMap()
            : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        FullScreenVideoAd ad = this.ad;
        return ad == null ? 0 : Utils.getCSJPrice(ad);
    }

    @Override
    public boolean isValid() {
        FullScreenVideoAd ad = this.ad;
        // Valid only while the ad is still held and its expiration timestamp is later than
        // System.currentTimeMillis().
        return ad != null && ad.getExpirationTimestamp() > System.currentTimeMillis();
    }

    @Override
    public void sendLoss(long winnerPrice, String lossReason, String lossWinningAdnId) {
        BiddingAd ad = this.ad;
        if (ad != null) {
            // The winner price is widened to double. The caller's lossReason is not forwarded; the
            // fixed reason code "102" is sent instead.
            ad.loss((double) winnerPrice, "102", lossWinningAdnId);
        }
    }

    @Override
    public void sendWin(long price, long otherwisePrice, String otherwiseAdnId) {
        BiddingAd ad = this.ad;
        if (ad != null) {
            // Only this session's price is reported; the runner-up price and network id are not
            // passed on.
            ad.win((double) price);
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        // Null becomes NONE so that listeners can call the sink without null checks.
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public void show(Activity host) {
        FullScreenVideoAd ad = this.ad;
        if (ad != null) {
            // Does nothing once destroy has run.
            ad.showFullScreenVideoAd(host);
        }
    }
}
