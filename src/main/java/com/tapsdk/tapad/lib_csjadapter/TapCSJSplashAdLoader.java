/*
 * Loads splash ads from the TTAdSdk provider and reports them through an AdapterLoadCallback. load
 * first rejects the request if TapCSJManagerHolder has not flagged a successful init. It then
 * sends self-rendered requests down the feed path and all others down the hosted splash path. Both
 * paths size the request the same way: explicit accepted sizes win, and otherwise the screen size,
 * ordered by the requested orientation, is used. The hosted path wraps a rendered ad in
 * TapCSJSplashSession, and the feed path wraps each feed ad in TapCSJNativeSplashSession.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import n1.b_2;
import n1.c_2;
import n1.e_2;
import n1.f0_2;
import n1.v_2;
import n1.x_2;

public final class TapCSJSplashAdLoader implements AdapterSplashLoader {
    private void loadHosted(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        // Sizes for the hosted slot are converted from pixels to dp before they go into the slot
        // builder, while the feed path below passes its image sizes in pixels.
        b_2 slot = new b_2.b_3()
                .g(request.getCommon().getPlacementId())
                .d(request.isProviderPreload() ? v_2.PRELOAD : v_2.LOAD)
                .i(
                        AdapterViewSupport.pxToDp(context, resolveViewWidth(context, request)),
                        AdapterViewSupport.pxToDp(context, resolveViewHeight(context, request))
                )
                .a();
        // Load failure, render failure and render success can each fire, and only the first of
        // them to flip this flag reaches the caller, so the callback completes once.
        AtomicBoolean callbackSent = new AtomicBoolean(false);
        // The timeout goes through Math.min with Integer.MAX_VALUE before the int cast, so a
        // timeout beyond the int range is capped at 2,147,483,647 ms rather than wrapping.
        TTAdSdk.a().createAdNative(context).loadSplashAd(slot, new x_2.a_2() {
            @Override
            public void onSplashLoadFail(c_2 error) {
                if (callbackSent.compareAndSet(false, true)) {
                    callback.onFailure(error.getCode(), error.getMsg());
                }
            }

            // A loaded but not yet rendered ad produces no callback. The session is handed over
            // only from onSplashRenderSuccess, so a later render failure can still be reported as
            // a failure.
            @Override
            public void onSplashLoadSuccess(e_2 ad) {
            }

            @Override
            public void onSplashRenderFail(e_2 ad, c_2 error) {
                if (callbackSent.compareAndSet(false, true)) {
                    callback.onFailure(error.getCode(), error.getMsg());
                }
            }

            @Override
            public void onSplashRenderSuccess(e_2 ad) {
                if (callbackSent.compareAndSet(false, true)) {
                    callback.onSuccess(Collections.singletonList(new TapCSJSplashSession(ad)));
                }
            }
        }, (int) Math.min(Integer.MAX_VALUE, request.getTimeoutMillis()));
    }

    private void loadNative(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        b_2 slot = new b_2.b_3()
                .g(request.getCommon().getPlacementId())
                .b(request.getCommon().getAdCount())
                .l(resolveImageWidth(context, request), resolveImageHeight(context, request))
                .d(request.isProviderPreload() ? v_2.PRELOAD : v_2.LOAD)
                .a();
        // Unlike the hosted path, there is no once-only flag here, and each provider callback is
        // forwarded directly.
        TTAdSdk.a().createAdNative(context).loadFeedAd(slot, new x_2.c_2() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<f0_2> feedAds) {
                // A null list and null entries are skipped, so an empty result still arrives as
                // onSuccess with an empty list rather than as a failure.
                List<AdapterSplashSession> sessions = new ArrayList<>();
                if (feedAds != null) {
                    for (f0_2 feedAd : feedAds) {
                        if (feedAd != null) {
                            sessions.add(new TapCSJNativeSplashSession(feedAd, request.isDoubleWindow()));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }

    /**
     * The image size falls back to the view size when the request gives no positive accepted image
     * height; the width variant below does the same.
     */
    private static int resolveImageHeight(Context context, AdapterSplashLoadRequest request) {
        return request.getAcceptedImageHeightPx() > 0 ? request.getAcceptedImageHeightPx() : resolveViewHeight(context, request);
    }

    private static int resolveImageWidth(Context context, AdapterSplashLoadRequest request) {
        return request.getAcceptedImageWidthPx() > 0 ? request.getAcceptedImageWidthPx() : resolveViewWidth(context, request);
    }

    /**
     * Picks a screen side for the width or the height. With orientation 1 the width is the longer
     * side, with 2 it is the shorter side, and any other value uses the reported size as is. For
     * example, a 1080x2400 screen gives width 2400 and height 1080 for 1, and width 1080 and
     * height 2400 for 2.
     */
    private static int resolveScreenDimension(Context context, AdapterSplashLoadRequest request, boolean width) {
        int screenWidthPx = AdapterViewSupport.screenWidthPx(context);
        int screenHeightPx = AdapterViewSupport.screenHeightPx(context);
        if (request.getScreenOrientation() == 1) {
            return width ? Math.max(screenWidthPx, screenHeightPx) : Math.min(screenWidthPx, screenHeightPx);
        }
        if (request.getScreenOrientation() == 2) {
            return width ? Math.min(screenWidthPx, screenHeightPx) : Math.max(screenWidthPx, screenHeightPx);
        }
        return width ? screenWidthPx : screenHeightPx;
    }

    /**
     * A positive accepted height from the common request wins; zero or a negative value falls back
     * to the screen dimension.
     */
    private static int resolveViewHeight(Context context, AdapterSplashLoadRequest request) {
        return request.getCommon().getAcceptedHeightPx() > 0 ? request.getCommon().getAcceptedHeightPx() : resolveScreenDimension(context, request, false);
    }

    private static int resolveViewWidth(Context context, AdapterSplashLoadRequest request) {
        return request.getCommon().getAcceptedWidthPx() > 0 ? request.getCommon().getAcceptedWidthPx() : resolveScreenDimension(context, request, true);
    }

    @Override
    public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        // Without a successful SDK init, the request fails with code -1 before any provider call
        // is made.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(-1, "请初始化sdk");
            return;
        }
        if (request.isSelfRendered()) {
            loadNative(context, request, callback);
            return;
        }
        loadHosted(context, request, callback);
    }
}
