/*
 * Loads CSJ feed ads for a host load request and returns them as feed sessions. Loading is refused
 * with code 9999 until TapCSJManagerHolder has recorded a successful SDK start. Otherwise the
 * request's placement, ad count, accepted pixel size and preload flag become an AdSlot, and each
 * returned ad is wrapped in its own TapCSJNativeFeedSession.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

import csjsdk.AdLoadType;
import csjsdk.AdSlot;
import csjsdk.NativeAdManager;
import csjsdk.NativeFeedAd;

/**
 * 穿山甲信息流广告加载
 */
public final class TapCSJNativeFeedAdLoader implements AdapterNativeFeedLoader {

    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        // Preload requests use the SDK's PRELOAD type, and all others use LOAD.
        AdSlot adSlot = new AdSlot.AdSlotBuilder()
            .placementId(request.getPlacementId())
            .adCount(request.getAdCount())
            .acceptedSize(request.getAcceptedWidthPx(), request.getAcceptedHeightPx())
            .adLoadType(request.isPreload() ? AdLoadType.PRELOAD : AdLoadType.LOAD)
            .build();
        TTAdSdk.getAdManager()
            .createAdNative(context)
            .loadFeedAd(adSlot, new NativeAdManager.NativeAdLoadListener() {
                @Override
                public void onError(int code, String message) {
                    callback.onFailure(code, message);
                }

                @Override
                public void onFeedAdLoad(List<NativeFeedAd> list) {
                    // Sessions keep the SDK's order. An empty list is passed on as an empty
                    // success, not as a failure.
                    List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                    for (NativeFeedAd nativeFeedAd : list) {
                        sessions.add(new TapCSJNativeFeedSession(nativeFeedAd));
                    }
                    callback.onSuccess(sessions);
                }
            });
    }
}
