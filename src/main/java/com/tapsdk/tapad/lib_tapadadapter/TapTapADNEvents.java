package com.tapsdk.tapad.lib_tapadadapter;

import android.view.View;

import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;

import java.util.function.Supplier;

/**
 * What an own splash, interstitial or banner reports, handed to the session's sink: a skip closes,
 * a show error is a render failure; the view is the ad's own (or none).
 */
final class TapTapADNEvents implements TapSplashAd.AdInteractionListener,
        TapInterstitialAd.InterstitialAdInteractionListener, TapBannerAd.BannerInteractionListener {
    private final AdapterAdEventSink sink;
    private final Supplier<View> view;

    TapTapADNEvents(AdapterAdEventSink sink, Supplier<View> view) {
        this.sink = sink != null ? sink : AdapterAdEventSink.NONE;
        this.view = view;
    }

    @Override
    public void onAdShow() {
        sink.onShow(view.get());
    }

    @Override
    public void onAdValidShow() {
    }

    @Override
    public void onAdClick() {
        sink.onClick(view.get());
    }

    @Override
    public void onAdClose() {
        sink.onClose();
    }

    @Override
    public void onAdSkip() {
        sink.onClose();
    }

    @Override
    public void onAdTimeOver() {
        sink.onTimeOver();
    }

    @Override
    public void onAdError() {
        sink.onRenderFailure(view.get(), -1, "own ad failed to show");
    }
}
