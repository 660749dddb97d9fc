/*
 * Wraps one loaded rewarded video ad for display handled by the provider. The constructor attaches
 * interaction and download listeners at once; each forwards to whatever sink is current, so events
 * before setEventSink reach NONE. show plays the ad on the given activity while the session is
 * live, and isValid combines the destroyed flag, ad presence and the ad's own expiration time.
 * destroy drops the ad reference once, after which show does nothing and price and metadata return
 * defaults.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.os.Bundle;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import n1.b0_2;
import n1.n0_2;
import n1.z_2;

final class TapCSJRewardSession implements AdapterHostedRewardSession {
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private n0_2 ad;
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    /**
     * The ad must be non-null: listeners are set on it immediately.
     */
    TapCSJRewardSession(n0_2 ad) {
        this.ad = ad;
        ad.setRewardAdInteractionListener(new n0_2.a_2() {
            @Override
            public void onAdShow() {
                // The hosted ad has no view of its own here, so null is reported.
                eventSink.onShow(null);
            }

            @Override
            public void onAdVideoBarClick() {
                eventSink.onClick(null);
            }

            @Override
            public void onAdClose() {
                eventSink.onClose();
            }

            @Override
            public void onVideoComplete() {
                // No progress is tracked, so completion always reports duration 0.
                eventSink.onVideoComplete(0);
            }

            @Override
            public void onVideoError() {
                // The callback has no details, so code -1 and an empty message are fixed.
                eventSink.onVideoFailure(-1, "");
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                // Reward results pass through unchanged.
                eventSink.onRewardVerify(rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
            }

            @Override
            public void onRewardArrived(boolean rewardValid, int rewardType, Bundle extraInfo) {

            }

            @Override
            public void onSkippedVideo() {
                eventSink.onSkip();
            }
        });
        ad.setDownloadListener(new z_2() {
            // Start is reported once per run of active callbacks; completion and install once per
            // session.
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (downloading.compareAndSet(false, true)) {
                    // Size here is the callback's totalBytes, not an ad-level app size.
                    eventSink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                // totalBytes fills both the size and total arguments.
                eventSink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                // Finishing clears the downloading flag, so a later active callback would report
                // start again.
                downloading.set(false);
                if (finished.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (installed.compareAndSet(false, true)) {
                    // The install callback carries no byte count, so 0 is reported as size.
                    eventSink.onInstalled(0L, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
            }
        });
    }

    @Override
    public boolean isValid() {
        n0_2 readyAd = ad;
        // Strict comparison: an expiration equal to the current time already counts as invalid.
        return !destroyed.get()
                && readyAd != null
                && readyAd.getExpirationTimestamp() > System.currentTimeMillis();
    }

    @Override
    public void show(Activity activity) {
        n0_2 readyAd = ad;
        // After destroy, show returns silently instead of failing.
        if (destroyed.get() || readyAd == null) {
            return;
        }
        readyAd.showRewardVideoAd(activity);
    }

    @Override
    public long getPrice() {
        n0_2 readyAd = ad;
        return readyAd == null ? 0L : Utils.getCSJPrice(readyAd);
    }

    @Override
    public Map<String, Object> getMetadata() {
        n0_2 readyAd = ad;
        return readyAd == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(readyAd.getMediaExtraInfo());
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public void sendLoss(long lossPriceCents, String lossNotificationUrl, String lossAdnId) {
        b0_2 readyAd = ad;
        if (readyAd != null) {
            readyAd.loss((double) lossPriceCents, "102", lossAdnId);
        }
    }

    @Override
    public void sendWin(long winPriceCents, long secondPriceCents, String winAdnId) {
        b0_2 readyAd = ad;
        if (readyAd != null) {
            readyAd.win((double) winPriceCents);
        }
    }

    @Override
    public void destroy() {
        // Only the first call clears the reference.
        if (destroyed.compareAndSet(false, true)) {
            ad = null;
        }
    }
}
