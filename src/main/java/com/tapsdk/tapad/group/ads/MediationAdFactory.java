/*
 * Turns provider adapter sessions into mediation candidates, using one wrapper class per ad
 * format, and later turns a loaded candidate into the public ad object the app receives. A
 * candidate method wraps the session, bindLoadedCandidate attaches the load's identity, and a
 * format method such as banner casts the candidate back and returns its outer ad. outer stores
 * that public object on the candidate, so repeated calls for the same candidate return the same
 * instance. The format method must match the wrapper class the candidate was built with, because
 * each one casts without checking.
 */
package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

/**
 * Wraps adapter sessions in candidates, binds each loaded candidate to its load, and hands a
 * candidate out as the public ad object of its format (one object per candidate).
 */
public final class MediationAdFactory {
    /**
     * Holds only static methods and cannot be instantiated.
     */
    private MediationAdFactory() {
    }

    public static DirichletAd bannerCandidate(AdapterBannerSession session) {
        return new MediationBannerSession(session);
    }

    public static DirichletAd expressFeedCandidate(AdapterExpressFeedSession session) {
        return new MediationExpressFeedSession(session);
    }

    public static DirichletAd nativeFeedCandidate(AdapterNativeFeedSession session) {
        return new MediationNativeFeedSession(session);
    }

    public static DirichletAd interstitialCandidate(AdapterInterstitialSession session) {
        return new MediationInterstitialSession(session);
    }

    /** A self-rendered splash session gets the core-drawn native splash. */
    public static DirichletAd splashCandidate(AdapterSplashSession session) {
        // The native splash test comes first because a native splash session is also an
        // AdapterSplashSession; every other splash session gets the plain splash wrapper.
        return session instanceof AdapterNativeSplashSession
                ? new MediationNativeSplashSession((AdapterNativeSplashSession) session)
                : new MediationSplashSession(session);
    }

    public static DirichletAd rewardCandidate(AdapterRewardSession session) {
        return new MediationRewardSession(session);
    }

    /**
     * Binds a candidate to its load: request and track ids, network, double window and native
     * splash close position. False (the caller destroys it) for a foreign or already bound ad.
     */
    public static boolean bindLoadedCandidate(DirichletAd ad, String requestId, AdNetworkType networkType,
                                              boolean doubleWindow, int nativeSplashClosePosition,
                                              DirichletAdRequest request, String trackId, int routeKey,
                                              long attemptId, int candidateIndex, long costMs) {
        // Only candidates built by this factory extend AdapterAdCandidate, so anything else
        // returns false without calling bind; otherwise the result is whatever bind reports.
        return ad instanceof AdapterAdCandidate && ((AdapterAdCandidate<?>) ad).bind(
                requestId, networkType, doubleWindow, nativeSplashClosePosition, trackId);
    }

    public static DirichletBannerAd banner(DirichletAd ad) {
        // The cast throws ClassCastException if the candidate was made for another format, for
        // example a reward candidate passed to banner.
        MediationBannerSession candidate = (MediationBannerSession) ad;
        // The new DirichletBannerAd is built before outer runs, and it is thrown away when the
        // candidate already holds a banner ad.
        return outer(candidate, DirichletBannerAd.class, new DirichletBannerAd(candidate));
    }

    public static DirichletInterstitialAd interstitial(DirichletAd ad) {
        MediationInterstitialSession candidate = (MediationInterstitialSession) ad;
        return outer(candidate, DirichletInterstitialAd.class, new DirichletInterstitialAd(candidate));
    }

    public static DirichletSplashAd splash(DirichletAd ad) {
        MediationSplashSession candidate = (MediationSplashSession) ad;
        return outer(candidate, DirichletSplashAd.class, new DirichletSplashAd(candidate));
    }

    public static DirichletRewardVideoAd reward(DirichletAd ad) {
        MediationRewardSession candidate = (MediationRewardSession) ad;
        return outer(candidate, DirichletRewardVideoAd.class, new DirichletRewardVideoAd(candidate));
    }

    public static DirichletExpressFeedAd expressFeed(DirichletAd ad) {
        MediationExpressFeedSession candidate = (MediationExpressFeedSession) ad;
        return outer(candidate, DirichletExpressFeedAd.class, new DirichletExpressFeedAd(candidate));
    }

    public static DirichletNativeFeedAd nativeFeed(DirichletAd ad) {
        MediationNativeFeedSession candidate = (MediationNativeFeedSession) ad;
        return outer(candidate, DirichletNativeFeedAd.class, new DirichletNativeFeedAd(candidate));
    }

    /**
     * Synchronized on the class so two threads asking for the same candidate cannot both store an
     * object; the first stored object wins. If the candidate holds an outer ad of another type,
     * the type test fails and the new object replaces it.
     */
    private static synchronized <T> T outer(AdapterAdCandidate<?> candidate, Class<T> type, T created) {
        Object existing = candidate.getOuterAd();
        if (type.isInstance(existing)) {
            return type.cast(existing);
        }
        candidate.setOuterAd(created);
        return created;
    }
}
