/*
 * Wraps one rendered splash ad as a hosted session that the adapter layer can show, price, bid on
 * and destroy. The constructor binds the ad's show, click, close and download listeners. These
 * forward to whatever event sink is current, so a sink set later still receives the events that
 * follow. destroy drops the ad reference, after which show and the bidding calls do nothing, price
 * and metadata return empty values, and isValid turns false.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import n1.b0_2;
import n1.e_2;
import n1.z_2;

final class TapCSJSplashSession implements AdapterHostedSplashSession {
    private static final long DEFAULT_EXPIRATION_MILLIS = 30 * 60 * 1000L;

    /**
     * Expiry is fixed at construction, 30 minutes from that moment, and isValid does not consult
     * it.
     */
    private final long expirationTimestamp = System.currentTimeMillis() + DEFAULT_EXPIRATION_MILLIS;
    private e_2 ad;
    /**
     * Volatile, so that a sink replaced through setEventSink is seen by the listener callbacks
     * without locking. It is never null, because setEventSink maps null to NONE.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJSplashSession(e_2 ad) {
        this.ad = ad;
        bindEvents(ad);
    }

    private void bindEvents(e_2 nativeAd) {
        nativeAd.setSplashAdListener(new e_2.a_2() {
            @Override
            public void onSplashAdClick(e_2 splashAd) {
                eventSink.onClick(null);
            }

            @Override
            public void onSplashAdClose(e_2 splashAd, int i) {
                eventSink.onClose();
            }

            @Override
            public void onSplashAdShow(e_2 splashAd) {
                eventSink.onShow(null);
            }
        });
        nativeAd.setDownloadListener(new z_2() {
            // Download start is reported once per active run: failure and pause clear this flag,
            // so the next onDownloadActive reports a start again. Finished and installed are each
            // reported only once for the life of the listener.
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (downloading.compareAndSet(false, true)) {
                    eventSink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                // The callback supplies no failure code or message, so -1 and an empty message are
                // passed, and totalBytes fills both size arguments.
                eventSink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (finished.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
            }

            @Override
            public void onIdle() {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (installed.compareAndSet(false, true)) {
                    // The installed event carries 0 as its byte count.
                    eventSink.onInstalled(0L, appName, fileName);
                }
            }
        });

    }

    @Override
    public void destroy() {
        // Only the reference is dropped. The other methods copy the field to a local first, so a
        // concurrent destroy cannot null it between the check and the call.
        ad = null;
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public Map<String, Object> getMetadata() {
        e_2 ad = this.ad;
        return ad == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        e_2 ad = this.ad;
        // The price is read through Utils.getCSJPrice and is 0 once the session is destroyed or
        // when no usable price is found.
        return ad == null ? 0L : Utils.getCSJPrice(ad);
    }

    @Override
    public boolean isValid() {
        return ad!= null;
    }

    @Override
    public void sendLoss(long highestLossPrice, String lossRequestId, String winnerSourceName) {
        b0_2 ad = this.ad;
        if (ad != null) {
            // The highest losing price is passed as a double, with a fixed reason code "102" and
            // the winner's name; lossRequestId is not forwarded.
            ad.loss((double) highestLossPrice, "102", winnerSourceName);
        }
    }

    @Override
    public void sendWin(long targetPrice, long winnerSecondPrice, String winnerSourceName) {
        b0_2 ad = this.ad;
        if (ad != null) {
            ad.win((double) targetPrice);
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink != null ? eventSink : AdapterAdEventSink.NONE;
    }

    @Override
    public void show(ViewGroup container) {
        e_2 ad = this.ad;
        if (ad != null) {
            ad.showSplashView(container);
        }
    }
}
