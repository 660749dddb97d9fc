/*
 * Installs a downloaded APK when a broadcast carrying its path arrives. ensureRegistered registers
 * one receiver instance per process on the application context for a package-scoped action, and
 * onReceive passes the path to AndroidInstallHost.startInstall.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tapsdk.tapad.internal.runtime.install.AndroidInstallHost;

import java.io.File;

/**
 * Installs the APK of a tapped "download complete" notification. Registered at run time, once,
 * for this package's own broadcasts only.
 */
public final class ApkNotificationReceiver extends BroadcastReceiver {
    /**
     * Intent extra holding the APK file path; onReceive ignores intents that lack it.
     */
    static final String EXTRA_PATH = "tapad_apk_path";
    private static boolean registered;

    /**
     * Prefixing the package name keeps the action unique per app; for package a.b the action is
     * a.b.tapad.INSTALL_DOWNLOADED_APK.
     */
    static String action(Context context) {
        return context.getPackageName() + ".tapad.INSTALL_DOWNLOADED_APK";
    }

    public static synchronized void ensureRegistered(Context context) {
        if (registered) {
            return;
        }
        Context app = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(action(app));
        // From Android 13 the not-exported flag is passed directly; earlier releases instead
        // require senders to hold a permission named after this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(new ApkNotificationReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(new ApkNotificationReceiver(), filter,
                    app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Set only after registerReceiver returns, so a registration that throws leaves the next
        // call free to try again.
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        if (path != null) {
            AndroidInstallHost.startInstall(context, new File(path));
        }
    }
}
