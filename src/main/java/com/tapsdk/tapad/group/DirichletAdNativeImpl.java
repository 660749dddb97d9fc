/*
 * Implements the explicit load entry points and the auto-show entry points for one Context. Each
 * loadXxx call goes through the private load method, which runs MediationAdapterLoadHost.load on
 * the IO executor without queueing. If the executor refuses the task, load reports code 3006 on
 * the main thread. The adapter returns a list of DirichletAd candidates, and each listener
 * callback projects them through MediationAdFactory into the typed ad its listener expects.
 * Preload and show*AutoAd calls are delegated to a MediationAutoPoolShell that is built with this
 * instance.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class DirichletAdNativeImpl implements DirichletAdNative {

    /**
     * Only a weak reference is kept. The manager's WeakHashMap holds this object strongly as a
     * value, and a strong Context here would keep that map key alive. get() returns null once the
     * Context is collected.
     */
    private final WeakReference<Context> contextWeakReference;
    private final MediationAutoPoolShell autoPool;

    public DirichletAdNativeImpl(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
        // Each instance has one pool, and the manager caches one instance per Context, so all auto
        // calls on a Context share a pool.
        this.autoPool = new MediationAutoPoolShell(context, this);
    }

    /**
     * The Context is read on the calling thread before dispatch. tryExecuteIO returns false
     * instead of queueing when the executor is saturated. The 3006 failure is then posted through
     * runOnMain rather than thrown to the caller.
     */
    private void load(AdType adType, DirichletAdRequest request, Callback<List<DirichletAd>> callback) {
        // 不排队：执行器饱和时直接 onFail 3006
        Context context = contextWeakReference.get();
        boolean accepted = AsyncExecutor.tryExecuteIO(() ->
                MediationAdapterLoadHost.load(context, adType, request, callback)
        );
        if (!accepted) {
            AsyncExecutor.runOnMain(() ->
                    callback.onFail(new ClientException(3006, "adapter load executor is saturated"))
            );
        }
    }

    /**
     * Maps any exception to listener.onError. The code comes from a ClientException and is -1
     * otherwise, and the message falls back to an empty string, so a null exception yields (-1,
     * "").
     */
    private static void reportLoadFailure(CommonListener listener, Exception e) {
        int code = -1;
        String msg = "";
        if (e instanceof ClientException) {
            code = ((ClientException) e).code;
        }
        if (e != null && e.getMessage() != null) {
            msg = e.getMessage();
        }
        listener.onError(code, msg);
    }

    @Override
    public void loadBannerAd(DirichletAdRequest request, BannerAdListener listener) {
        load(AdType.Banner, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> value) {
                // Banner, interstitial and splash use only the first candidate; the rest of the
                // list is not projected.
                listener.onBannerAdLoad(MediationAdFactory.banner(value.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadExpressFeedAd(DirichletAdRequest request, NativeExpressAdListener listener) {
        load(AdType.ExpressFeedAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> value) {
                // Feed loads project every candidate and keep the adapter's order.
                List<DirichletExpressFeedAd> ads = new ArrayList<>();
                for (DirichletAd ad : value) {
                    ads.add(MediationAdFactory.expressFeed(ad));
                }
                listener.onExpressFeedAdLoad(ads);
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener) {
        load(AdType.InterstitialAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> value) {
                listener.onInterstitialAdLoad(MediationAdFactory.interstitial(value.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadNativeFeedAd(DirichletAdRequest request, NativeFeedAdListener listener) {
        load(AdType.NativeFeedAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> value) {
                List<DirichletNativeFeedAd> ads = new ArrayList<>();
                for (DirichletAd ad : value) {
                    ads.add(MediationAdFactory.nativeFeed(ad));
                }
                listener.onNativeFeedAdLoad(ads);
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener) {
        load(AdType.RewardedAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> value) {
                if (value != null) {
                    value.size();
                }
                DirichletRewardVideoAd projected;
                // A null or empty list, or any throwable from reward(), becomes a 3006 error
                // instead of escaping the callback. Before reporting, every non-null candidate is
                // destroyed, each inside its own try, so one failing destroy does not stop the
                // rest. Example: with three candidates and reward() throwing
                // IllegalStateException, all three get destroy(), then onError(3006, "reward
                // result projection failed: IllegalStateException").
                try {
                    if (value == null || value.isEmpty()) {
                        throw new IllegalArgumentException("empty mediation candidates");
                    }
                    projected = MediationAdFactory.reward(value.get(0));
                } catch (Throwable e) {
                    // 仅在“对象投影失败”时补偿销毁全部候选广告。
                    if (value != null) {
                        for (DirichletAd ad : value) {
                            if (ad == null) {
                                continue;
                            }
                            try {
                                ad.destroy();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    ClientException ex = new ClientException(3006,
                            "reward result projection failed: " + e.getClass().getSimpleName());
                    reportLoadFailure(listener, ex);
                    return;
                }
                // On success only the first candidate is handed over; the other candidates are not
                // destroyed here.
                listener.onRewardVideoAdLoad(projected);
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadSplashAd(DirichletAdRequest request, SplashAdListener listener) {
        load(AdType.SplashAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> value) {
                listener.onSplashAdLoad(MediationAdFactory.splash(value.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void preLoad(DirichletAdRequest request, int adType) {
        // Only adType 3 is acted on, and it preloads a reward ad into the auto pool; any other
        // value is silently ignored.
        if (adType == 3) {
            autoPool.preloadReward(request);
        }
    }

    @Override
    public void showBannerAutoAd(DirichletAdRequest request, ViewGroup container, BannerAutoAdListener listener) {
        // Banner auto-show receives this instance's Context, which may be null once collected.
        // Interstitial and reward take the caller's Activity, and splash takes only the container.
        autoPool.showBanner(request, contextWeakReference.get(), container, listener);
    }

    @Override
    public void showInterstitialAutoAd(DirichletAdRequest request, Activity activity, InterstitialAutoAdListener listener) {
        autoPool.showInterstitial(request, activity, listener);
    }

    @Override
    public void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener) {
        autoPool.showReward(request, activity, listener);
    }

    @Override
    public void showSplashAutoAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener) {
        autoPool.showSplash(request, container, listener);
    }
}
