/*
 * Reads the mobile data network type through TelephonyManager only when the app holds a
 * phone-state permission or carrier privileges, returning 0 instead of throwing. The two safeGet
 * methods share one access check and pass any exception from the query to an optional reporter;
 * failures inside the reporter are swallowed.
 */
package com.tapsdk.tapad.internal.telephony;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

public final class TelephonyAccessUtils {
    private TelephonyAccessUtils() {
    }

    public static boolean canQueryMobileNetwork(Context context, TelephonyManager telephonyManager) {
        return hasNetworkInfoAccess(context, telephonyManager);
    }

    /**
     * A null context or manager denies access; a granted permission is checked first so
     * hasCarrierPrivileges, which may throw SecurityException, is only reached as a fallback.
     */
    private static boolean hasNetworkInfoAccess(Context context, TelephonyManager telephonyManager) {
        if (context == null || telephonyManager == null) {
            return false;
        }

        if (hasPhoneStatePermission(context)) {
            return true;
        }

        try {
            return telephonyManager.hasCarrierPrivileges();
        } catch (SecurityException ex) {
            return false;
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        if (permission == null) {
            return false;
        }
        // Checks the current process's pid and uid, so the answer reflects this app's own grants.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * READ_PHONE_STATE grants on any API level; READ_BASIC_PHONE_STATE counts only from API 33 and
     * READ_PRECISE_PHONE_STATE only from API 31, so on API 30 only the first permission matters.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        if (context == null) {
            return false;
        }
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 33 && hasPermission(context, Manifest.permission.READ_BASIC_PHONE_STATE)) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 31 && hasPermission(context, Manifest.permission.READ_PRECISE_PHONE_STATE);
    }

    @SuppressLint("MissingPermission")
    public static int safeGetDataNetworkType(Context context, TelephonyManager telephonyManager, ExceptionReporter exceptionReporter) {
        // 0 is TelephonyManager.NETWORK_TYPE_UNKNOWN, returned both when access is missing and
        // when the query throws.
        if (!hasNetworkInfoAccess(context, telephonyManager)) {
            return 0;
        }
        try {
            return telephonyManager.getDataNetworkType();
        } catch (Exception ex) {
            report(exceptionReporter, ex);
            return 0;
        }
    }

    @SuppressLint("MissingPermission")
    public static int safeGetNetworkTypeLegacy(Context context, TelephonyManager telephonyManager, ExceptionReporter exceptionReporter) {
        if (!hasNetworkInfoAccess(context, telephonyManager)) {
            return 0;
        }
        try {
            return telephonyManager.getNetworkType();
        } catch (Exception ex) {
            report(exceptionReporter, ex);
            return 0;
        }
    }

    /**
     * A null reporter is allowed; anything the reporter throws is discarded so reporting cannot
     * break the caller.
     */
    private static void report(ExceptionReporter exceptionReporter, Exception ex) {
        if (exceptionReporter != null) {
            try {
                exceptionReporter.onException(ex);
            } catch (Throwable ignored) {
            }
        }
    }

    @FunctionalInterface
    public interface ExceptionReporter {
        void onException(Exception ex);
    }
}
