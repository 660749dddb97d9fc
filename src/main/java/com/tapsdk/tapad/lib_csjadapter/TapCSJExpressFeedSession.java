/*
 * Wraps one loaded native express feed ad for the adapter layer. The constructor binds
 * interaction, dislike and download listeners that forward to the event sink, which setEventSink
 * may install later. Rendering is started explicitly through render, and the ad's own view is
 * reported to the sink in the render callbacks. A destroyed flag makes destroy run once and drives
 * isValid. Price, metadata, win and loss delegate directly to the ad.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import n1.l0_2;
import n1.t_2;
import n1.z_2;

final class TapCSJExpressFeedSession implements AdapterExpressFeedSession {

    private final l0_2 ad;
    /**
     * Set by the first destroy. It makes later destroy calls no-ops and turns isValid to false.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Written by setEventSink and read from listener callbacks. Each callback copies it into a
     * local before the null check so both see the same sink.
     */
    private volatile AdapterAdEventSink eventSink;

    TapCSJExpressFeedSession(l0_2 ad, Context context) {
        this.ad = ad;
        // The listeners are registered before any sink exists, so events that arrive before
        // setEventSink are dropped.
        bindInteractionEvents();
        bindDislike(context);
        bindDownloadEvents();
    }

    private void bindDislike(Context context) {
        // The dislike callback needs an Activity. With any other context, disliking never detaches
        // the view or reports onClose.
        if (!(context instanceof Activity)) {
            return;
        }
        // A RuntimeException during registration is swallowed, so the session is still built
        // without a dislike handler.
        try {
            ad.setDislikeCallback((Activity) context, new t_2.a_2() {
                @Override
                public void onCancel() {
                    // no-op
                }

                @Override
                public void onSelected(int index, String value, boolean enforce) {
                    // The express view is detached from its parent before the sink is told. The
                    // feed item therefore disappears from the layout even when no sink is set.
                    View view = ad.getExpressAdView();
                    if (view != null && view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    AdapterAdEventSink sink = eventSink;
                    if (sink != null) {
                        sink.onClose();
                    }
                }

                @Override
                public void onShow() {
                    // no-op
                }
            });
        } catch (RuntimeException ignore) {
        }
    }

    private void bindDownloadEvents() {
        ad.setDownloadListener(new z_2() {
            // downloadingNotified is reset by pause and failure, so each active run reports one
            // start. The finished and installed flags are never reset, so each of those fires at
            // most once per session.
            private final AtomicBoolean downloadingNotified = new AtomicBoolean(false);
            private final AtomicBoolean finishedNotified = new AtomicBoolean(false);
            private final AtomicBoolean installedNotified = new AtomicBoolean(false);

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) {
                    return;
                }
                // The flag is set only when a sink exists. An early active callback with no sink
                // does not use up the start notification.
                if (downloadingNotified.compareAndSet(false, true)) {
                    sink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                downloadingNotified.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    // totalBytes fills both of the first two arguments and currBytes the third.
                    sink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloadingNotified.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    // The failure callback has no error details, so -1 and an empty message are
                    // sent.
                    sink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
                }
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) {
                    return;
                }
                if (finishedNotified.compareAndSet(false, true)) {
                    sink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) {
                    return;
                }
                if (installedNotified.compareAndSet(false, true)) {
                    // The install callback carries no byte count, so 0L is reported.
                    sink.onInstalled(0L, appName, fileName);
                }
            }

            @Override
            public void onIdle() {
                // no-op
            }
        });
    }

    private void bindInteractionEvents() {
        ad.setExpressInteractionListener(new l0_2.b_2() {
            @Override
            public void onAdClicked(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onClick(view);
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onShow(view);
                }
            }

            @Override
            public void onRenderFail(View view, String message, int code) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onRenderFailure(view, code, message);
                }
            }

            @Override
            public void onRenderSuccess(View view, float renderWidthDp, float renderHeightDp) {
                // The reported size is forwarded unchanged. Unlike the banner session, no layout
                // is forced on the view here.
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onRenderSuccess(view, renderWidthDp, renderHeightDp);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // compareAndSet lets exactly one of any number of calls, including concurrent ones, reach
        // ad.destroy().
        if (destroyed.compareAndSet(false, true)) {
            ad.destroy();
        }
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        return Utils.getCSJPrice(ad);
    }

    @Override
    public boolean isValid() {
        // This reflects only whether destroy has run.
        return !destroyed.get();
    }

    @Override
    public void render(AdapterExpressFeedRenderOptions options) {
        // ad.render() runs on every call, with no run-once guard. The options argument is not
        // consulted.
        ad.render();
    }

    @Override
    public void sendLoss(long winPriceCents, String lossReason, String winUrl) {
        // The winning price in cents is sent as a double, along with the fixed reason string "102"
        // and winUrl.
        ad.loss((double) winPriceCents, "102", winUrl);
    }

    @Override
    public void sendWin(long highestLossPriceCents, long winPriceCents, String winUrl) {
        // Only highestLossPriceCents is reported, converted to a double.
        ad.win((double) highestLossPriceCents);
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        this.eventSink = sink;
    }
}
