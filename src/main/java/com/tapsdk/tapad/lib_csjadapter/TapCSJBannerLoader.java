/*
 * Loads banner ads through the TTAdSdk ad manager and hands each usable result back as a
 * TapCSJBannerSession. The accepted pixel size from the request is turned into a dp and px pair
 * once per load. The dp pair goes into the ad slot, and the px pair is given to every session so
 * all of them share one on-screen size. Results come back through the TTAdSdk load callback on the
 * listener's own schedule, and failures and empty results both reach the caller's onFailure.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.List;

import n1.b_2;
import n1.l0_2;
import n1.v_2;
import n1.x_2;

public final class TapCSJBannerLoader implements AdapterBannerLoader {

    @Override
    public void load(final Context context,
                     AdapterLoadRequest request,
                     final AdapterLoadCallback<AdapterBannerSession> callback) {
        // Nothing is requested before TapCSJManagerHolder reports a successful init. Otherwise the
        // caller gets code 9999 at once and no load is started.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The request's accepted width and height, the display density and the screen width in
        // pixels are resolved into one Size. Its widthDp and heightDp go into the ad slot, and its
        // widthPx and heightPx are passed to each session for layout.
        final TapCSJBannerSizeResolver.Size bannerSize = TapCSJBannerSizeResolver.resolve(
                request.getAcceptedWidthPx(),
                request.getAcceptedHeightPx(),
                metrics.density,
                metrics.widthPixels
        );

        // The slot builder gets the placement id, the resolved dp size, a true flag, the ad count
        // and PRELOAD or LOAD, taken from request.isPreload().
        b_2 adSlot = new b_2.b_3()
                .g(request.getPlacementId())
                .i(
                        bannerSize.widthDp,
                        bannerSize.heightDp)
                .t(true)
                .b(request.getAdCount())
                .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .a();

        TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(adSlot, new x_2.f_2(){
            @Override
            public void onError(int code, String message) {
                // The TTAdSdk error code and message are passed through unchanged.
                callback.onFailure(code, message);
            }

            @Override
            public void onNativeExpressAdLoad(List<l0_2> ads) {
                // A null or empty list is treated as a failure with code 9999, not as a success
                // with no sessions.
                if (ads == null || ads.isEmpty()) {
                    callback.onFailure(9999, "Banner广告返回为空");
                    return;
                }
                List<AdapterBannerSession> sessions = new ArrayList<>(ads.size());
                // Null entries are skipped. If every entry is null, the list stays empty and the
                // same code 9999 failure below is reported.
                for (l0_2 ad : ads) {
                    if (ad != null) {
                        // Every session gets the loader's context, which it uses for dislike
                        // registration only when that context is an Activity, and the same px
                        // size.
                        sessions.add(new TapCSJBannerSession(ad, context, bannerSize.widthPx, bannerSize.heightPx));
                    }
                }
                if (sessions.isEmpty()) {
                    callback.onFailure(9999, "Banner广告返回为空");
                    return;
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
