// Stand-in for the outside ad SDK's entry point: init keeps the configuration (its app id is what
// the adapter compares with the media id), start succeeds once init named an app id, and the ad
// manager hands out the stand-in loader (n1.x_2). getAdManager and a() are the same call under
// two naming schemes.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import csjsdk.AdSdkConfig;
import n1.r_2;
import n1.x_2;

public final class TTAdSdk {
    private static final String SDK_VERSION = "7.7.1.4";
    private static final AdManager MANAGER = new AdManager();
    private static volatile r_2 config;
    private static volatile boolean started;

    private TTAdSdk() {
    }

    public static void init(Context context, AdSdkConfig adSdkConfig) {
        config = adSdkConfig;
    }

    public static void start(Callback callback) {
        r_2 current = config;
        boolean ok = current != null && !current.getAppId().isEmpty();
        started = ok;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                callback.success();
            } else {
                callback.fail(4000, "请先以 app id 初始化 SDK");
            }
        });
    }

    public static boolean isStarted() {
        return started;
    }

    /** Takes the publisher data of a running SDK. */
    public static void updateAdConfig(AdSdkConfig update) {
        r_2 current = config;
        if (current instanceof AdSdkConfig && update != null) {
            config = new AdSdkConfig.AdSdkConfigBuilder().appId(current.getAppId()).data(update.getData()).build();
        }
    }

    public static AdManager getAdManager() {
        return MANAGER;
    }

    public static AdManager a() {
        return MANAGER;
    }

    public interface Callback {
        void success();

        void fail(int code, String message);
    }

    public static final class AdManager {
        private AdManager() {
        }

        public x_2 createAdNative(Context context) {
            return new x_2(context);
        }

        public String getSDKVersion() {
            return SDK_VERSION;
        }
    }
}
