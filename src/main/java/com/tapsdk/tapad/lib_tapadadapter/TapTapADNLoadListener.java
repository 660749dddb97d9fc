/*
 * Bridges one own-network load to a mediation load callback. The static load parses the placement
 * id, gets the context's TapAdNative from the holder, and starts the given load with a new
 * listener bound to the callback and a session factory. Whichever load callback fires, its ad or
 * ads become sessions through the factory and are delivered in one onSuccess. onError becomes
 * onFailure with the same code and message.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Hands the ads an own-network load gives to mediation as sessions, or its error as the adapter's failure. */
final class TapTapADNLoadListener<A, S> implements TapAdNative.SplashAdListener, TapAdNative.InterstitialAdListener,
        TapAdNative.BannerAdListener, TapAdNative.FeedAdListener {
    private final AdapterLoadCallback<S> callback;
    /**
     * Builds one session from one own ad; A is the ad type that the chosen load delivers.
     */
    private final Function<A, S> session;

    private TapTapADNLoadListener(AdapterLoadCallback<S> callback, Function<A, S> session) {
        this.callback = callback;
        this.session = session;
    }

    /** One of TapAdNative's loads. */
    interface Load {
        void load(TapAdNative adNative, AdRequest request, TapTapADNLoadListener<?, ?> listener);
    }

    /**
     * Loads through the context's own TapAdNative (the holder's map), for the route's placement as
     * the own space id; a placement that is no number fails at once.
     */
    static <A, S> void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<S> callback,
                            Function<A, S> session, Load load) {
        long spaceId;
        try {
            // A non-numeric or null id, such as "abc", throws NumberFormatException, which is a
            // RuntimeException, so the callback gets onFailure(-1, …) and no load starts.
            spaceId = Long.parseLong(request.getPlacementId());
        } catch (RuntimeException badPlacement) {
            callback.onFailure(-1, "invalid space id: " + request.getPlacementId());
            return;
        }
        load.load(TapTapADNManagerHolder.tapAdNative(context), new AdRequest.Builder().withSpaceId(spaceId).build(),
                new TapTapADNLoadListener<>(callback, session));
    }

    @Override
    public void onSplashAdLoad(TapSplashAd ad) {
        deliver(Collections.singletonList(ad));
    }

    @Override
    public void onInterstitialAdLoad(TapInterstitialAd ad) {
        deliver(Collections.singletonList(ad));
    }

    @Override
    public void onBannerAdLoad(TapBannerAd ad) {
        deliver(Collections.singletonList(ad));
    }

    @Override
    public void onFeedAdLoad(List<TapFeedAd> ads) {
        deliver(ads);
    }

    @Override
    public void onError(int code, String message) {
        callback.onFailure(code, message);
    }

    @SuppressWarnings("unchecked")
    private void deliver(List<?> ads) {
        List<S> sessions = new ArrayList<>();
        for (Object ad : ads) {
            // The cast is unchecked: each caller must pair a load with a factory for that load's
            // ad type, or the factory throws ClassCastException.
            sessions.add(session.apply((A) ad));
        }
        // An empty feed list still reports success, with an empty session list.
        callback.onSuccess(sessions);
    }
}
