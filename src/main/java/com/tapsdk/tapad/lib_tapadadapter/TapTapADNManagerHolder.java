package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tapsdk.tapad.TapAdNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

/** The own network's holder: its ad natives per Context, and the permissions it may ask for. */
public final class TapTapADNManagerHolder {
    public static final WeakHashMap<Context, TapAdNative> tapAdNativeMap = new WeakHashMap<>();

    private static final List<String> OPTIONAL_PERMISSIONS = Arrays.asList(
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE");

    private TapTapADNManagerHolder() {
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
