/*
 * Carries out the core's install commands for one application context. execute parses the optional
 * JSON args and dispatches on the command. An install records its task and instance per package in
 * pendingInstalls and lazily registers one package-added receiver on the given handler. That
 * receiver's callback removes the entry and reports it to DirichletRuntime. watchInstall,
 * onPackageAdded and release share pendingInstalls under the instance lock, and release drops the
 * pending entries and unregisters the receiver.
 */
package com.tapsdk.tapad.internal.runtime.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.tapsdk.tapad.internal.TapADFileProvider;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The core's install commands: 0 install the APK at path (its package then reports through
 * triggerInstallEvent with status 1 once the system adds it), 1 is the args' packageName installed
 * (1/0), 2 open that app (1/0), 3 open the settings page that allows installs from this app.
 * Failures and unknown commands give -1.
 */
public final class AndroidInstallHost {
    public static final int INSTALL = 0;
    public static final int IS_INSTALLED = 1;
    public static final int OPEN_APP = 2;
    public static final int REQUEST_PERMISSION = 3;
    static final int STATUS_INSTALLED = 1;

    private final Context context;
    private final Handler handler;
    /**
     * Keyed by package name, valued {taskId, instanceId}. A second install of the same package
     * replaces the earlier owner, so only the latest task is reported.
     */
    private final Map<String, int[]> pendingInstalls = new HashMap<>();
    /**
     * Created on the first watched install and kept until release; null means no receiver is
     * registered.
     */
    private BroadcastReceiver packageReceiver;

    public AndroidInstallHost(Context context, Handler handler) {
        // Because this is the application context, every startActivity call below adds
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    public int execute(int cmd, int taskId, String path, String argsJson) {
        try {
            // A null or empty args string is read as {}; malformed JSON throws, and the catch
            // turns that into -1.
            JSONObject args = new JSONObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson);
            String packageName = args.optString("packageName", "");
            switch (cmd) {
                case INSTALL:
                    return install(taskId, path, packageName, args.optInt("instanceId", -1)) ? 0 : -1;
                case IS_INSTALLED:
                    // Installation is judged by the presence of a launch intent, so an installed
                    // package without a launcher activity reports 0.
                    return context.getPackageManager().getLaunchIntentForPackage(packageName) != null ? 1 : 0;
                case OPEN_APP: {
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launch == null) {
                        return 0;
                    }
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return 1;
                }
                case REQUEST_PERMISSION:
                    // Before Android 8 there is no per-app unknown-sources setting, so the request
                    // reports success without opening anything.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        return 1;
                    }
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return 1;
                default:
                    return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean canRequestPackageInstalls() {
        // Below Android 8 this is true without asking the package manager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    public synchronized void release() {
        pendingInstalls.clear();
        if (packageReceiver != null) {
            // Unregistering only when non-null lets release be called repeatedly without
            // unregistering twice.
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /** Opens the system installer for the APK through the SDK's file provider. */
    public static boolean startInstall(Context context, File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        // The URI authority is this package name followed by .com.tds.ad.fileprovider, so the
        // installer receives a content URI rather than a file path.
        Uri uri = TapADFileProvider.getUriForFile(context, context.getPackageName() + ".com.tds.ad.fileprovider", apk);
        // The read grant lets the installer open that content URI; NEW_TASK is needed because the
        // context may not be an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return true;
    }

    private boolean install(int taskId, String path, String packageName, int instanceId) {
        File apk = path == null ? null : new File(path);
        if (apk == null || !apk.isFile()) {
            return false;
        }
        if (packageName.isEmpty()) {
            // Without a packageName arg, the name is read from the archive. An unreadable archive
            // leaves it empty: the installer still opens, but nothing is watched and no installed
            // event follows.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            packageName = info == null ? "" : info.packageName;
        }
        if (!packageName.isEmpty()) {
            // The watch is registered before the installer starts, so the package cannot be added
            // before its pending entry exists.
            watchInstall(packageName, taskId, instanceId);
        }
        return startInstall(context, apk);
    }

    private synchronized void watchInstall(String packageName, int taskId, int instanceId) {
        pendingInstalls.put(packageName, new int[]{taskId, instanceId});
        if (packageReceiver != null) {
            return;
        }
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Uri data = intent.getData();
                // For package: URIs the scheme-specific part is the bare package name.
                onPackageAdded(data == null ? null : data.getSchemeSpecificPart());
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // Package-added broadcasts are delivered on the given handler's thread.
        context.registerReceiver(packageReceiver, filter, null, handler);
    }

    private void onPackageAdded(String packageName) {
        int[] owner;
        synchronized (this) {
            // remove makes each pending install report once; a later add of the same package finds
            // no entry.
            owner = packageName == null ? null : pendingInstalls.remove(packageName);
        }
        if (owner != null) {
            // The runtime is called outside the lock. owner[1] is the instance and owner[0] the
            // task, the reverse of the order in which they are stored.
            DirichletRuntime.getInstance().triggerInstallEvent(owner[1], owner[0], STATUS_INSTALLED, -1, -1, packageName);
        }
    }
}
