/*
 * Classifies the device's current connection into one of the numeric codes listed in the class
 * comment. It checks the network-state permission first and then looks at the active network
 * through ConnectivityManager: no usable network gives 0, and Wi-Fi gives 2. For any other
 * connection it asks TelephonyAccessUtils for the radio type and maps that type to a 2G, 3G, 4G or
 * 5G code, falling back to 3 when the type is unknown. Any exception or OutOfMemoryError along the
 * way gives 0.
 */
package com.tapsdk.tapad.internal.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tapsdk.tapad.internal.InterErrCode;
import com.tapsdk.tapad.internal.observability.InterErrorUtils;
import com.tapsdk.tapad.internal.telephony.TelephonyAccessUtils;

/**
 * 网络指标
 */
public class NetworkUtils {

    /*
    0-无网；2-WIFI；3-未知移动网络；4-2G；5-3G；6-4G；7-5G
     */

    public static int getNetworkType(Context context) {
        // Defaults to reading phone identifiers, so the telephony lookups are allowed.
        return getNetworkType(context, true);
    }

    /**
     * With readPhoneIdentifiers false, telephony and NetworkInfo are skipped, so a connected
     * network that is not Wi-Fi reports 3.
     */
    public static int getNetworkType(Context context, boolean readPhoneIdentifiers) {
        try {
            boolean hasPermission = PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
            // Without ACCESS_NETWORK_STATE the result is 0 even when the device is online.
            if (!hasPermission) {
                return 0;
            }

            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // When cm is null, the availability and Wi-Fi checks are skipped and the telephony
            // lookup runs directly.
            if (cm != null) {
                if (!isNetworkAvailable(cm)) {
                    return 0;
                }
                if (isWiFiNetwork(cm)) {
                    return 2;
                }
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return mobileNetworkType(context, telephonyManager, cm, readPhoneIdentifiers);
        } catch (OutOfMemoryError e) {
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 是否是wifi网络
     */
    private static boolean isWiFiNetwork(ConnectivityManager cm) {
        // Any runtime error or OutOfMemoryError while reading capabilities counts as not Wi-Fi.
        try {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc != null) {
                    return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } catch (OutOfMemoryError e) {

        } catch (RuntimeException e) {

        }
        return false;
    }

    /**
     * 网络是否可用
     */
    private static boolean isNetworkAvailable(ConnectivityManager cm) {
        // Returns false when there is no active network, its capabilities are null, or the lookup
        // throws.
        if (cm != null) {
            try {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        return isNetworkValid(networkCapabilities);

                    }
                }
            } catch (OutOfMemoryError e) {

            } catch (RuntimeException e) {

            }
        }

        return false;
    }

    /**
     * 是否有可用的网络传输或者已验证的连接
     */
    @SuppressLint({"NewApi", "WrongConstant"})
    private static boolean isNetworkValid(NetworkCapabilities networkCapabilities) {
        // True when any of the listed transports is present or the network is validated; an active
        // network with another transport that is not validated counts as unavailable.
        return networkCapabilities != null
                && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || networkCapabilities.hasTransport(7)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }

    private static int mobileNetworkType(
            Context context,
            TelephonyManager telephonyManager,
            ConnectivityManager connectivityManager,
            boolean readPhoneIdentifiers
    ) {
        // Stays 0, the unknown type, when identifiers are off or canQueryMobileNetwork refuses the
        // query.
        int type = 0;
        if (readPhoneIdentifiers && TelephonyAccessUtils.canQueryMobileNetwork(context, telephonyManager)) {
            // Telephony failures are reported as internal errors, and type then holds whatever
            // value the safe helper returns.
            TelephonyAccessUtils.ExceptionReporter reporter = throwable ->
                    InterErrorUtils.trackInternalError(InterErrCode.CLIENT_FAIL_GET_NETWORK_TYPE, throwable);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                type = TelephonyAccessUtils.safeGetDataNetworkType(context, telephonyManager, reporter);
            } else {
                type = TelephonyAccessUtils.safeGetNetworkTypeLegacy(context, telephonyManager, reporter);
            }
        }

        // From Android R on, an unknown type returns 3 at once; older releases first try the
        // subtype of the active NetworkInfo.
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return 3;
            }

            if (readPhoneIdentifiers && connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    type = networkInfo.getSubtype();
                }
            }
        }

        // Example: LTE (13) maps to 6 and HSPA (10) maps to 5.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: // 1
            case TelephonyManager.NETWORK_TYPE_EDGE: // 2
            case TelephonyManager.NETWORK_TYPE_CDMA: // 4
            case TelephonyManager.NETWORK_TYPE_1xRTT:// 7
            case TelephonyManager.NETWORK_TYPE_IDEN: // 11
            case TelephonyManager.NETWORK_TYPE_GSM: // 16
                return 4;

            case TelephonyManager.NETWORK_TYPE_UMTS: // 3
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
            case TelephonyManager.NETWORK_TYPE_EVDO_A:// 6
            case TelephonyManager.NETWORK_TYPE_HSDPA:// 8
            case TelephonyManager.NETWORK_TYPE_HSUPA:// 9
            case TelephonyManager.NETWORK_TYPE_HSPA:// 10
            case TelephonyManager.NETWORK_TYPE_EVDO_B:// 12
            case TelephonyManager.NETWORK_TYPE_EHRPD:// 14
            case TelephonyManager.NETWORK_TYPE_HSPAP:// 15
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:// 17
                return 5;
            case TelephonyManager.NETWORK_TYPE_IWLAN:// 18
            case TelephonyManager.NETWORK_TYPE_LTE: // 13
            case 19:
                return 6;
            case 20:
                return 7;
            // Any value not listed, including radio types newer than this switch, falls to 3.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 0
            default:
                return 3;
        }
    }
}
