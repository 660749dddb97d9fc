/*
 * Routes each ad load for one Context to a new presenter of the matching type, after startCore has
 * refreshed the OAID facts and asked for core initialization. Presenters are not kept here, so
 * each load is independent of the ones before it. Uploading user actions skips startCore and goes
 * straight to WasmUserActionReporter.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;

/**
 * The own network's TapAdNative for one Context: each load refreshes the OAID facts, starts the
 * shared core (a failure there leaves the presenter to its built-in fallback) and hands the request
 * to a new presenter.
 */
public final class TapAdNativeImpl implements TapAdNative {
    private final Context context;

    public TapAdNativeImpl(Context context) {
        this.context = context;
    }

    /**
     * Called before every load; any throw from core initialization is swallowed so the presenter
     * still gets the request.
     */
    private void startCore() {
        // The OAID refresh comes first and is passed no callback.
        OaidHelper.getInstance().refreshForAdRequest(context, null);
        try {
            WasmRuntimeController.getInstance().ensureAdCoreInitialized(context);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void loadSplashAd(AdRequest request, SplashAdListener listener) {
        startCore();
        new WasmSplashPresenter(context, request).load(listener);
    }

    @Override
    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        startCore();
        new WasmInterstitialPresenter(context, request).load(listener);
    }

    @Override
    public void loadBannerAd(AdRequest request, BannerAdListener listener) {
        startCore();
        new WasmBannerPresenter(context, request).load(listener);
    }

    @Override
    public void loadExpressFeedAd(AdRequest request, FeedAdListener listener) {
        startCore();
        new WasmExpressFeedPresenter(context, request).load(listener);
    }

    @Override
    public void loadFeedAd(AdRequest request, FeedAdListener listener) {
        startCore();
        new WasmNativeFeedPresenter(context, request).load(listener);
    }

    /**
     * No startCore here; the actions and callback go to the reporter unchanged.
     */
    @Override
    public void uploadUserAction(UserAction[] actions, Callback callback) {
        WasmUserActionReporter.submit(actions, callback);
    }
}
