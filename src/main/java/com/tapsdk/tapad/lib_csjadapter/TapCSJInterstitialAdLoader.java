/*
 * Loads interstitial ads through the TTAdSdk ad manager along one of two paths, chosen by the
 * request's self-rendered flag. The self-rendered path loads feed ads and wraps every non-null one
 * in a TapCSJNativeFullscreenSession, and it fails with a fixed code when none remain. The hosted
 * path loads a full-screen video ad and reports it as a single TapCSJInterstitialSession. That
 * session is reported from whichever of the load or cache callbacks delivers the ad first. Both
 * paths pass TTAdSdk errors straight to onFailure.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import n1.b_2;
import n1.f0_2;
import n1.g0_2;
import n1.v_2;
import n1.x_2;

public final class TapCSJInterstitialAdLoader implements AdapterInterstitialLoader {

    /**
     * Reported by the self-rendered path when the feed load yields no non-null ads.
     */
    private static final int ERROR_CREATIVE_TYPE_UNSUPPORTED = 10003;

    @Override
    public void load(Context context,
                     AdapterInterstitialLoadRequest request,
                     final AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // Nothing is requested before TapCSJManagerHolder reports a successful init. Otherwise the
        // caller gets code 9999 at once.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        boolean isSelfRendered = request.isSelfRendered();
        // Only the common request is passed on. The interstitial-specific request decides the path
        // and nothing more.
        AdapterLoadRequest baseRequest = request.getCommon();
        if (isSelfRendered) {
            loadSelfRendered(context, baseRequest, callback);
        } else {
            loadHosted(context, baseRequest, callback);
        }
    }

    private void loadSelfRendered(Context context,
                                  AdapterLoadRequest request,
                                  final AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // The accepted width and height go into .l as the request's px values, with no dp
        // conversion. The placement id, PRELOAD or LOAD, and the ad count come from the request as
        // well.
        b_2 adSlot = new b_2.b_3()
                .g(request.getPlacementId())
                .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .b(request.getAdCount())
                .l(request.getAcceptedWidthPx(), request.getAcceptedHeightPx())
                .a();
        TTAdSdk.getAdManager().createAdNative(context).loadFeedAd(adSlot, new x_2.c_2() {
            @Override
            public void onFeedAdLoad(List<f0_2> ads) {
                List<AdapterInterstitialSession> sessions = new ArrayList<>();
                // Null entries are skipped. A null list and a list of only nulls both leave the
                // session list empty.
                if (ads != null) {
                    for (f0_2 ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapCSJNativeFullscreenSession(ad));
                        }
                    }
                }
                // An empty result is a failure with code 10003, unlike the express feed loader,
                // which reports an empty success.
                if (sessions.isEmpty()) {
                    callback.onFailure(ERROR_CREATIVE_TYPE_UNSUPPORTED, "CSJ Interstitial 自渲染素材为空");
                    return;
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    private void loadHosted(Context context,
                            AdapterLoadRequest request,
                            final AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // The hosted slot carries only the placement id, the load mode and the ad count, with no
        // size.
        b_2 adSlot = new b_2.b_3()
                .g(request.getPlacementId())
                .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .b(request.getAdCount())
                .a();
        TTAdSdk.getAdManager().createAdNative(context).loadFullScreenVideoAd(adSlot, new x_2.d_2() {
            // A new listener is created for each load, so this field remembers the reported
            // session for this load only.
            private TapCSJInterstitialSession session;

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFullScreenVideoAdLoad(g0_2 ad) {
                complete(ad);
            }

            @Override
            public void onFullScreenVideoCached() {
                // no-op
            }

            @Override
            public void onFullScreenVideoCached(g0_2 ad) {
                complete(ad);
            }

            // Both the load and the cache callback may deliver the ad; only the first one is reported.
            private void complete(g0_2 ad) {
                // A null ad is skipped without reporting anything. Once a session exists, any
                // later delivery, including the same ad through the cache callback, is ignored.
                if (session != null || ad == null) {
                    return;
                }
                session = new TapCSJInterstitialSession(ad);
                // Exactly one session is reported per load, wrapped in a singleton list.
                callback.onSuccess(Collections.singletonList(session));
            }
        });
    }

}
