/*
 * Provides the process-wide singleton that checks init arguments and hands out one ad-native
 * object per Context. The instance sits in a nested holder class, so it is created when get()
 * first touches that holder. createAdNative caches its results in a WeakHashMap keyed by Context,
 * so repeated calls with the same Context return the same DirichletAdNativeImpl until that Context
 * is collected. requestPermissionIfNecessary forwards to the adapter holder through reflection.
 */
package com.tapsdk.tapad.group;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;
import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

import java.util.WeakHashMap;

/**
 * 聚合广告对外入口。
 */
@KeepForSdk
public final class DirichletAdManager {

    /**
     * Keys are held weakly, so an entry disappears once its Context is collected. WeakHashMap is
     * not thread-safe, so every access must stay inside synchronized methods such as
     * createAdNative.
     */
    private final WeakHashMap<Context, DirichletAdNative> adNativeMap = new WeakHashMap<>();

    private DirichletAdManager() {
    }

    @KeepForSdk
    public static DirichletAdManager get() {
        return DirichletAdManagerHolder.HOLDER;
    }

    /**
     * Checks run in order and stop at the first failure, each reporting code -1. The context must
     * be an Application instance, so an Activity fails. The config must be non-null. mMediaKey
     * must be non-empty and exactly 64 characters long, so a 63-character key is rejected. A null
     * listener is allowed; the method then only returns false.
     */
    public boolean checkArgs(Context context,
                             DirichletAdConfig config,
                             DirichletSdk.InitListener initListener) {
        if (!(context instanceof Application)) {
            if (initListener != null) {
                initListener.onInitFail(-1, "context 不合法，请输入 Application");
            }
            return false;
        }
        if (config == null) {
            if (initListener != null) {
                initListener.onInitFail(-1, "config 不能为空");
            }
            return false;
        }
        if (TextUtils.isEmpty(config.mMediaKey) || config.mMediaKey.length() != 64) {
            if (initListener != null) {
                initListener.onInitFail(-1, "mediaKey 不合法");
            }
            return false;
        }
        return true;
    }

    @KeepForSdk
    synchronized public DirichletAdNative createAdNative(Context context) {
        if (context == null) {
            throw new RuntimeException("请传入合法的 context");
        }
        // Returns the cached instance, so each Context gets one ad-native and one auto pool.
        if (adNativeMap.containsKey(context)) {
            return adNativeMap.get(context);
        }
        DirichletAdNativeImpl adNative = new DirichletAdNativeImpl(context);
        adNativeMap.put(context, adNative);
        return adNative;
    }

    // 通过反射调用 requestPermissionIfNecessary，失败时静默忽略
    public void requestPermissionIfNecessary(Context context) {
        try {
            WeakHashMap<Context, TapAdNative> tapAdNativeMap = TapTapADNManagerHolder.tapAdNativeMap;
            // getMethod looks up a public method that takes one Context. Invoking it with a null
            // receiver works only for a static method. Any failure, including a missing method, is
            // swallowed.
            TapTapADNManagerHolder.class
                    .getMethod("requestPermissionIfNecessary", Context.class)
                    .invoke(null, context);
        } catch (Throwable ignored) {
            // Permission request is best-effort.
        }
    }

    /**
     * Holder idiom: the class is loaded, and HOLDER built, only when get() first reads it.
     */
    public static final class DirichletAdManagerHolder {
        private static final DirichletAdManager HOLDER = new DirichletAdManager();

        private DirichletAdManagerHolder() {
        }
    }
}
