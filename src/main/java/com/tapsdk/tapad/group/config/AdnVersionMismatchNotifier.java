/*
 * Builds one warning naming the network and both SDK versions, always logs it under the
 * DirichletAD tag, and shows it as a long toast when asked.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

/** Tells the developer that a network's SDK is not the version its adapter was built for. */
final class AdnVersionMismatchNotifier {
    private static final String TAG = "DirichletAD";

    private AdnVersionMismatchNotifier() {
    }

    static void notify(Context context, AdNetworkType networkType, String pinnedVersion, String actualVersion,
                       boolean showToast) {
        String message = "广告联盟 " + networkType.getName() + " SDK 版本 " + actualVersion
                + " 与适配器要求的 " + pinnedVersion + " 不一致";
        Log.w(TAG, message);
        if (showToast && context != null) {
            // The toast is posted to the main thread because a Toast needs a looper thread; a null
            // context skips only the toast.
            AsyncExecutor.runOnMain(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }
}
