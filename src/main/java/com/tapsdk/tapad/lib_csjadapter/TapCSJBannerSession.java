/*
 * Wraps one loaded banner express ad for the adapter layer. The constructor registers interaction,
 * dislike and download listeners on the ad, and each of them forwards to whatever event sink was
 * last set. getView starts rendering once and forces the view to the banner's px size. show places
 * that view into the Activity's content FrameLayout at the top or bottom. Price, metadata, win,
 * loss and destroy delegate directly to the ad.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import n1.l0_2;
import n1.t_2;
import n1.z_2;

final class TapCSJBannerSession implements AdapterBannerSession {

    private final l0_2 ad;
    /**
     * Makes ad.render() run at most once, however many times getView or show is called.
     */
    private final AtomicBoolean renderRequested = new AtomicBoolean(false);
    private final int bannerWidthPx;
    private final int bannerHeightPx;
    /**
     * Written by setEventSink and read from the ad's listener callbacks. Each callback copies it
     * into a local first, so the null check and the call see the same sink even if it is replaced
     * between them.
     */
    private volatile AdapterAdEventSink eventSink;

    TapCSJBannerSession(l0_2 ad, Context context, int bannerWidthPx, int bannerHeightPx) {
        this.ad = ad;
        this.bannerWidthPx = bannerWidthPx;
        this.bannerHeightPx = bannerHeightPx;
        // The listeners are bound before any sink can be set, so events fired before setEventSink
        // are dropped silently.
        bindInteractionEvents();
        bindDislike(context);
        bindDownloadEvents();
    }

    /**
     * Every route ends with FrameLayout params whose width and height are exactly bannerWidthPx
     * and bannerHeightPx, whatever the view had before. For example, a view with wrap_content
     * params ends up at the resolved px size. A null view is left alone.
     */
    private void applyBannerLayout(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        FrameLayout.LayoutParams flp;
        if (lp instanceof FrameLayout.LayoutParams) {
            // Copying into a new object keeps the FrameLayout gravity and margins without changing
            // the params object the view already holds. Plain ViewGroup params carry over only
            // their width and height, and both are overwritten next anyway.
            flp = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) lp);
        } else if (lp != null) {
            flp = new FrameLayout.LayoutParams(lp);
        } else {
            flp = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
        }
        flp.width = bannerWidthPx;
        flp.height = bannerHeightPx;
        view.setLayoutParams(flp);
    }

    private void bindDislike(Context context) {
        // The dislike callback needs an Activity. With any other context no dislike handler is
        // registered, and a dislike then never produces onClose.
        if (!(context instanceof Activity)) {
            return;
        }
        // A RuntimeException during registration is swallowed, so the session is still built and
        // usable without a dislike handler.
        try {
            ad.setDislikeCallback((Activity) context, new t_2.a_2() {
                @Override
                public void onCancel() {
                    // no-op
                }

                @Override
                public void onSelected(int index, String value, boolean enforce) {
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
            // downloadingNotified limits onDownloadStart to once per active run. Pause and failure
            // reset it, so a resumed download reports a start again. The finished and installed
            // flags are never reset, so each of those fires at most once per session.
            private final AtomicBoolean downloadingNotified = new AtomicBoolean(false);
            private final AtomicBoolean finishedNotified = new AtomicBoolean(false);
            private final AtomicBoolean installedNotified = new AtomicBoolean(false);

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) {
                    return;
                }
                // The flag is set only when a sink exists. An active callback that arrives before
                // setEventSink therefore does not use up the start notification.
                if (downloadingNotified.compareAndSet(false, true)) {
                    sink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                downloadingNotified.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    // totalBytes is passed for both of the first two arguments and currBytes
                    // third.
                    sink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloadingNotified.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    // The download callback carries no error details, so -1 and an empty message
                    // are reported.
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
                    // 0L is sent because the install callback carries no byte count.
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
            public void onRenderSuccess(View view, float width, float height) {
                // The layout is forced before the sink hears of the render, so the sink already
                // sees the view at the banner px size.
                applyBannerLayout(view);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onRenderSuccess(view, width, height);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // There is no guard, so every call reaches ad.destroy().
        ad.destroy();
    }

    @Override
    public Map<String, Object> getMetadata() {
        // Metadata is built fresh on each call from the ad's media extra info through
        // AdapterAdMetadata.fromProvider.
        return AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        return Utils.getCSJPrice(ad);
    }

    @Override
    public View getView() {
        // Rendering is started only on the first request for the view.
        if (renderRequested.compareAndSet(false, true)) {
            // Later calls only fetch the express view. They do not render again.
            ad.render();
        }
        View view = ad.getExpressAdView();
        // The px size is reapplied on every call, including before the render has finished.
        applyBannerLayout(view);
        return view;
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
        // The sink can be replaced at any time, and it affects only events delivered after the
        // write.
        this.eventSink = sink;
    }

    @Override
    public boolean show(Activity activity, int position, int offset) {
        // Returns false without touching any view when the Activity is null, the ad view is null,
        // or the content view is not a FrameLayout. Because getView is called first, the first
        // show also starts rendering.
        if (activity == null) {
            return false;
        }
        View adView = getView();
        if (adView == null) {
            return false;
        }
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            return false;
        }
        // Detaching first lets a repeated show move the view into the content frame. addView would
        // throw for a view that still has a parent.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        // These params are built fresh, not taken from applyBannerLayout, so that gravity and
        // margins come only from position and offset.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
        int gravity;
        // Position 0 pins the banner to the top, anything else to the bottom.
        if (position == 0) {
            // offset becomes the top margin. For example, position 0 with offset 50 places the
            // banner 50 px below the top edge, centred horizontally.
            layoutParams.setMargins(0, offset, 0, 0);
            gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else {
            // offset becomes the bottom margin. For example, position 1 with offset 50 places the
            // banner 50 px above the bottom edge.
            layoutParams.setMargins(0, 0, 0, offset);
            gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        layoutParams.gravity = gravity;
        ((FrameLayout) content).addView(adView, layoutParams);
        return true;
    }
}
