/*
 * Loads native express feed ads through the TTAdSdk ad manager and wraps each non-null result in a
 * TapCSJExpressFeedSession. The request's accepted pixel size is converted to dp once, and the
 * width falls back to the screen width when it comes out as zero. The same dp pair goes into two
 * builder calls on the slot. Unlike the banner loader, an empty or null result is reported as a
 * success carrying an empty list.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;

import java.util.ArrayList;
import java.util.List;

import n1.b_2;
import n1.l0_2;
import n1.v_2;
import n1.x_2;

public final class TapCSJExpressFeedAdLoader implements AdapterExpressFeedLoader {

    @Override
    public void load(Context context, AdapterLoadRequest request, final AdapterLoadCallback<AdapterExpressFeedSession> callback) {

        // Nothing is requested before TapCSJManagerHolder reports a successful init. Otherwise the
        // caller gets code 9999 at once.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }

        // The int casts truncate toward zero, so any width under one dp becomes 0 and falls into
        // the screen-width branch below. A height of 0 is kept as it is.
        int widthDp = (int) AdapterViewSupport.pxToDp(context, request.getAcceptedWidthPx());
        int heightDp = (int) AdapterViewSupport.pxToDp(context, request.getAcceptedHeightPx());

        // Without an accepted width the ad spans the screen.
        if (widthDp == 0) {
            widthDp = (int) AdapterViewSupport.screenWidthDp(context);
        }

        // The same widthDp and heightDp pair is passed to both .i and .l. The ad count and PRELOAD
        // or LOAD come from the request.
        b_2 adSlot = new b_2.b_3()
                .g(request.getPlacementId())
                .b(request.getAdCount())
                .i(widthDp, heightDp)
                .l(widthDp, heightDp)
                .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .a();
        TTAdSdk.getAdManager().createAdNative(context).loadNativeExpressAd(adSlot, new x_2.f_2() {
            @Override
            public void onError(int code, String message) {
                // The TTAdSdk error code and message are passed through unchanged.
                callback.onFailure(code, message);
            }

            @Override
            public void onNativeExpressAdLoad(List<l0_2> ads) {
                // A null list, an empty list or a list of only nulls still ends in onSuccess with
                // an empty list, so callers must treat an empty success as "no ads".
                List<AdapterExpressFeedSession> sessions = new ArrayList<>();
                if (ads != null) {
                    for (l0_2 ad : ads) {
                        if (ad != null) {
                            // The loader's context goes to each session, which registers a dislike
                            // handler only when that context is an Activity.
                            sessions.add(new TapCSJExpressFeedSession(ad, context));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
