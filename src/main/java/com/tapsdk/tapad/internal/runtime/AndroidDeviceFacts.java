/*
 * Builds the JSON facts sent to the core as device, app and identifier objects. baseFacts always
 * supplies OS, build, locale and timezone fields, and adds package, process, screen and
 * app-version fields only when a context is given. The initialization and bootstrap variants add
 * the ADN device id on top. The ad-request variant nests an "identifiers" object and the network
 * type onto the bootstrap facts. Android ID and GAID are added only after privacy checks. A null
 * context yields the context-free facts, or nothing at all for the identifier object.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app facts the core sends with initialization and ad requests. Identifiers are
 * added only where the privacy policy and the publisher's controller allow them.
 */
public final class AndroidDeviceFacts {
    private AndroidDeviceFacts() {
    }

    /**
     * The Android ID flag is passed through AndroidPrivacyPolicy, while the phone-state flag alone
     * decides whether the network operator is read.
     */
    public static JSONObject collectInitialization(Context context, boolean canUseAndroidId, boolean canUsePhoneState)
            throws JSONException {
        JSONObject facts = baseFacts(context);
        // With no context the base facts go out without adn_did, android_id or network_operator.
        if (context == null) {
            return facts;
        }
        facts.put("adn_did", AdnDeviceManager.getInstance(context).getAdnDid());
        if (AndroidPrivacyPolicy.allowsAndroidId(canUseAndroidId)) {
            facts.put("android_id", androidId(context));
        }
        if (canUsePhoneState) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Gives "" when the telephony service is missing or reports null, so the key is still
            // present whenever phone state is allowed.
            facts.put("network_operator", telephony == null ? "" : safe(telephony.getNetworkOperator()));
        }
        return facts;
    }

    public static void refreshAdRequestIdentifierCache(Context context, TapAdCustomController controller) {
        // Only asks OaidHelper to refresh; collectAdRequestIdentifiers later reads whatever values
        // OaidHelper holds at that moment.
        OaidHelper.getInstance().refreshForAdRequest(context, controller);
    }

    public static JSONObject collectAdRequestIdentifiers(Context context, TapAdCustomController controller) {
        JSONObject ids = new JSONObject();
        if (context == null) {
            return ids;
        }
        // Keys are put in order, so a throw keeps only the earlier ones; if reading the GAID
        // throws, oaid stays but android_id and adn_did are missing.
        try {
            OaidHelper oaid = OaidHelper.getInstance();
            ids.put("oaid", safe(oaid.getOaid()));
            if (oaid.isGaidCollectionAllowed()) {
                ids.put("gaid", safe(oaid.getGaid()));
            }
            // A null controller counts as not allowing the Android ID.
            if (AndroidPrivacyPolicy.allowsAndroidId(controller != null && controller.isCanUseAndroidId())) {
                ids.put("android_id", androidId(context));
            }
            ids.put("adn_did", AdnDeviceManager.getInstance(context).getAdnDid());
        } catch (Throwable ignored) {
            // Identifiers are best effort; what was collected is kept.
        }
        return ids;
    }

    /** Facts for an ad request: the device, its identifiers and the current network. */
    public static JSONObject collectAdnRequestFacts(Context context, TapAdCustomController controller) {
        // If the bootstrap facts failed, this is an empty object and identifiers and network are
        // still added to it.
        JSONObject facts = collectAdnBootstrapRequestFacts(context, controller);
        try {
            facts.put("identifiers", collectAdRequestIdentifiers(context, controller));
            // With a null context, getSystemService throws inside networkType, which is caught
            // there, so "unknown" is stored.
            facts.put("network", networkType(context));
        } catch (JSONException ignored) {
        }
        return facts;
    }

    /** Facts for a request before any ad request: the device and the ADN device id only. */
    public static JSONObject collectAdnBootstrapRequestFacts(Context context, TapAdCustomController controller) {
        // Any JSONException discards even the base facts and yields an empty object.
        try {
            JSONObject facts = baseFacts(context);
            if (context != null) {
                facts.put("adn_did", AdnDeviceManager.getInstance(context).getAdnDid());
            }
            return facts;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String processName(Context context) {
        // From API 28 the name comes from Application without a context; earlier levels scan
        // running processes for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return safe(Application.getProcessName());
        }
        ActivityManager manager = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return safe(info.processName);
                }
            }
        }
        // If no process matches, the package name stands in, or "" without a context.
        return context == null ? "" : context.getPackageName();
    }

    private static JSONObject baseFacts(Context context) throws JSONException {
        JSONObject facts = new JSONObject()
                .put("os", "android")
                .put("os_version", safe(Build.VERSION.RELEASE))
                .put("api_level", Build.VERSION.SDK_INT)
                .put("manufacturer", safe(Build.MANUFACTURER))
                .put("brand", safe(Build.BRAND))
                .put("model", safe(Build.MODEL))
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("timezone", TimeZone.getDefault().getID());
        if (context == null) {
            return facts;
        }
        // Screen width and height are in pixels, with density as the scale factor.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        facts.put("package_name", context.getPackageName())
                .put("process_name", processName(context))
                .put("screen_width", metrics.widthPixels)
                .put("screen_height", metrics.heightPixels)
                .put("screen_density", metrics.density);
        // A failed package lookup only omits the two version fields; everything put before is
        // kept.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            facts.put("app_version_name", safe(info.versionName)).put("app_version_code", info.versionCode);
        } catch (Exception ignored) {
        }
        return facts;
    }

    private static String androidId(Context context) {
        try {
            return safe(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Throwable e) {
            return "";
        }
    }

    private static String networkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
            // No active network, or no capabilities for it, reports "none".
            if (caps == null) {
                return "none";
            }
            // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
        } catch (Throwable e) {
            return "unknown";
        }
    }

    private static String safe(String value) {
        // Keeps every string fact non-null, so the key is always written with at least "".
        return value == null ? "" : value;
    }
}
