package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.TapAdNativeImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The own network's holder and mediation initializer: its ad natives per Context, and the
 * permissions it may ask for. The own network's SDK is this one, so it needs no start of its own.
 */
public final class TapTapADNManagerHolder implements AdapterInitializer {
    public static final WeakHashMap<Context, TapAdNative> tapAdNativeMap = new WeakHashMap<>();

    private static final List<String> OPTIONAL_PERMISSIONS = Arrays.asList(
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE");

    public static String dirichletActualPartnerVersion() {
        return DirichletSdk.getVersionName();
    }

    public static boolean dirichletPlatformSupported() {
        return true;
    }

    /** Banner, interstitial, splash, native feed and express feed: every format but reward. */
    public static int dirichletCapabilityMask() {
        return 59;
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static String dirichletPinnedPartnerVersion() {
        return DirichletSdk.getVersionName();
    }

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        callback.onSuccess();
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String globalKey, String globalValue) {
    }

    /** The own network's TapAdNative for this Context, made on first use and kept in the map. */
    static TapAdNative tapAdNative(Context context) {
        synchronized (tapAdNativeMap) {
            TapAdNative adNative = tapAdNativeMap.get(context);
            if (adNative == null) {
                adNative = new TapAdNativeImpl(context);
                tapAdNativeMap.put(context, adNative);
            }
            return adNative;
        }
    }

    /** Asks, from an Activity, for the optional permissions the app declares but has not been granted. */
    public static void requestPermissionIfNecessary(Context context) {
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < 23) {
            return;
        }
        List<String> missing = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (OPTIONAL_PERMISSIONS.contains(permission)
                            && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return;
        }
        if (!missing.isEmpty()) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
        }
    }
}
