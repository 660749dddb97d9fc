/*
 * Checks configuration and starts the SDK's components. init wraps the listener so its callbacks
 * are posted to the main thread, checks arguments through DirichletAdManager, stores the
 * application context and initialises the reward bridge synchronously. The remaining setup then
 * runs as a single IO task whose steps go in a fixed order, and any throwable in it skips the
 * later steps and reports a generic failure. init itself reports only failures; the wrapped
 * listener is also handed to MediationCompositionRoot.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.group.ads.RewardCapsuleProcessBridge;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.internal.utils.GUIDHelper;

/**
 * 聚合广告初始化入口。
 */
@KeepForSdk
public final class DirichletSdk {

    private DirichletSdk() {
    }

    /**
     * 内部版本号（int 格式）。
     *
     * @return 版本号
     */
    @KeepForSdk
    public static int getVersion() {
        return 50300000;
    }

    /**
     * 返回完整的版本号（string 格式）。
     *
     * @return 完整版本号
     */
    @KeepForSdk
    public static String getVersionName() {
        return "5.3.0.0";
    }

    @KeepForSdk
    public static void init(Context context, DirichletAdConfig config, InitListener initListener) {
        // 对外初始化回调统一切到主线程
        InitListener safeInitListener = onMainThread(initListener);
        // Argument errors go to the wrapped listener, so they are delivered through runOnMain
        // rather than as a direct call.
        if (!DirichletAdManager.get().checkArgs(context, config, safeInitListener)) {
            return;
        }
        AppContextHolder.init(context);
        // If appContext is still null after AppContextHolder.init, setup stops with code -1 before
        // any component starts.
        if (AppContextHolder.appContext == null) {
            if (safeInitListener != null) {
                safeInitListener.onInitFail(-1, "请使用 application context 初始化");
            }
            return;
        }
        final Context appContext = AppContextHolder.appContext;

        // Runs on the caller's thread before the async task, so the bridge is initialised even
        // when the IO executor refuses the task.
        RewardCapsuleProcessBridge.getInstance().init(appContext);
        // GUIDHelper and the composition root start before the lifecycle and telemetry hosts. The
        // mediaId from config feeds both telemetry hosts and the identity manager. A throwable at
        // any step, Errors included, skips all later steps and reports -1; steps that already ran
        // are not undone.
        boolean accepted = AsyncExecutor.tryExecuteIO(() -> {
            try {
                GUIDHelper.INSTANCE.init(appContext);
                MediationCompositionRoot.getInstance().init(appContext, config, safeInitListener);
                long mediaId = config.mMediaId;
                AndroidLifecycleHost.getInstance().init(appContext);
                MediationTelemetryHost.initialize(appContext, mediaId);
                TapAdConfig adnConfig = new TapAdConfig();
                adnConfig.mMediaId = mediaId;
                adnConfig.mIsDebug = config.mIsDebug;
                AdnTelemetryHost.initialize(appContext, adnConfig);
                IoniaIdentityManager.getInstance().onGlobalConfigReady(appContext, mediaId);
            } catch (Throwable e) {
                if (safeInitListener != null) {
                    safeInitListener.onInitFail(-1, "SDK 初始化失败");
                }
            }
        });
        // A rejected task means nothing beyond the reward bridge was set up, and the caller gets a
        // busy failure with code -1.
        if (!accepted && safeInitListener != null) {
            safeInitListener.onInitFail(-1, "SDK 初始化任务繁忙");
        }
    }

    /**
     * 将初始化回调调度到主线程。
     */
    private static InitListener onMainThread(InitListener src) {
        if (src == null) {
            return null;
        }
        return new InitListener() {
            @Override
            public void onInitSuccess() {
                AsyncExecutor.runOnMain(() -> src.onInitSuccess());
            }

            @Override
            public void onInitFail(int code, String msg) {
                AsyncExecutor.runOnMain(() -> src.onInitFail(code, msg));
            }
        };
    }

    @KeepForSdk
    public static void putMediaGlobalSettings(String group, String settings) {
        // Forwards straight to the composition root; no arguments are checked here.
        MediationCompositionRoot.getInstance().putMediaGlobalSettings(group, settings);
    }

    @KeepForSdk
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String msg);
    }
}
