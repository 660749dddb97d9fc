/*
 * Loads rewarded ads from the provider SDK and delivers sessions through the callback. load fails
 * with -1 unless the manager holder's init flag is set, then branches on isSelfRendered: hosted
 * requests load a rewarded video and yield one TapCSJRewardSession, while self-rendered requests
 * load feed ads and wrap each non-null one in TapCSJNativeFullscreenSession. Both branches build
 * their slot from the common placement id and preload flag plus branch-specific fields, and report
 * provider errors unchanged.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import n1.b_2;
import n1.f0_2;
import n1.n0_2;
import n1.v_2;
import n1.x_2;

public final class TapCSJRewardedAdLoader implements AdapterRewardLoader {

    @Override
    public void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        // Checked before any request so a load without initialization fails immediately with code
        // -1.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(-1, "请初始化sdk");
            return;
        }
        if (request.isSelfRendered()) {
            loadSelfRendered(context, request, callback);
            return;
        }
        loadHosted(context, request, callback);
    }

    private void loadHosted(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        AdapterLoadRequest common = request.getCommon();
        // The hosted slot carries the reward amount, name, extra and user id; the preload flag
        // selects PRELOAD or LOAD.
        b_2 adSlot = new b_2.b_3()
                .g(common.getPlacementId())
                .d(common.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .r(request.getRewardAmount())
                .s(request.getRewardName())
                .j(request.getRewardExtra())
                .v(request.getUserId())
                .a();
        TTAdSdk.a().createAdNative(context).loadRewardVideoAd(adSlot, new x_2.g_2() {
            // Remembers the first delivered ad, because both the load and cached callbacks carry
            // one and success must be reported once.
            private n0_2 accepted;

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            // This overload has no ad, so it cannot complete the load.
            @Override
            public void onRewardVideoCached() {

            }

            @Override
            public void onRewardVideoAdLoad(n0_2 rewardAd) {
                complete(rewardAd);
            }

            @Override
            public void onRewardVideoCached(n0_2 rewardAd) {
                complete(rewardAd);
            }

            private void complete(n0_2 candidate) {
                // Example: load then cached callbacks give one success with the first ad; a null
                // candidate never completes.
                if (accepted != null || candidate == null) {
                    return;
                }
                accepted = candidate;
                callback.onSuccess(Collections.singletonList(new TapCSJRewardSession(candidate)));
            }
        });
    }

    private void loadSelfRendered(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        AdapterLoadRequest common = request.getCommon();
        // The self-rendered slot adds the ad count and accepted image size but no reward fields.
        b_2 adSlot = new b_2.b_3()
                .g(common.getPlacementId())
                .b(common.getAdCount())
                .l(request.getAcceptedImageWidthPx(), request.getAcceptedImageHeightPx())
                .d(common.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .a();
        TTAdSdk.a().createAdNative(context).loadFeedAd(adSlot, new x_2.c_2() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<f0_2> list) {
                List<AdapterRewardSession> sessions = new ArrayList<>();
                // A null list or all-null entries still reports success, with an empty session
                // list.
                if (list != null) {
                    for (f0_2 ad : list) {
                        if (ad != null) {
                            sessions.add(new TapCSJNativeFullscreenSession(ad));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
