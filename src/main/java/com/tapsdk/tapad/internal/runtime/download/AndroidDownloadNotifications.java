/*
 * Keeps one process-wide notifier bound to the application context. prepare stores a title and
 * starts an icon load for a download id. Each show method then rebuilds a notification from those
 * stored values and posts it under the tag CHANNEL and that id, so every update replaces the
 * previous notification for the same download. showComplete, showFailed and cancel drop the stored
 * title and icon. The titles monitor guards both arrays, because the icon callback writes into
 * them separately from the show calls.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.io.File;

/**
 * Status-bar notifications of downloads that asked for one. A finished APK's notification installs
 * it when tapped (through ApkNotificationReceiver).
 */
public final class AndroidDownloadNotifications {
    private static final String CHANNEL = "tapad_downloads";
    /**
     * Volatile so that the double-checked creation in get publishes a fully built instance.
     */
    private static volatile AndroidDownloadNotifications instance;

    private final Context context;
    private final NotificationManager manager;
    /**
     * Keyed by download id and guarded by the titles monitor, like icons below.
     */
    private final SparseArray<String> titles = new SparseArray<>();
    private final SparseArray<Bitmap> icons = new SparseArray<>();

    private AndroidDownloadNotifications(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later; IMPORTANCE_LOW posts without sound, which suits
        // frequent progress updates.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static AndroidDownloadNotifications get(Context context) {
        if (instance == null) {
            synchronized (AndroidDownloadNotifications.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity; a
                    // context passed on any later call is ignored.
                    instance = new AndroidDownloadNotifications(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void prepare(int id, String title, String iconUrl) {
        synchronized (titles) {
            // A null or empty title falls back to the same default label that builder uses for an
            // id with no prepared title.
            titles.put(id, title == null || title.isEmpty() ? "下载中" : title);
        }
        if (iconUrl != null && !iconUrl.isEmpty()) {
            // The icon arrives asynchronously at 128x128. Notifications posted before it lands
            // have no large icon, and the next update for the id picks it up.
            MechanicalImageLoader.loadBitmap(context, iconUrl, MechanicalImageLoader.Options.builder()
                    .targetSize(128, 128).build(), (request, bitmap, error) -> {
                if (bitmap != null) {
                    synchronized (titles) {
                        icons.put(id, bitmap);
                    }
                }
            });
        }
    }

    public void showStarted(int id) {
        notify(id, builder(id).setProgress(100, 0, true).setOngoing(true));
    }

    public void showProgress(int id, int percent, long downloadedBytes, long totalBytes, long speedBps) {
        // Speed is shown in whole KB/s by integer division, e.g. 1,536,000 B/s gives 1500KB/s. A
        // speed of 0, as in the transfer's final report, shows only the percentage.
        Notification.Builder builder = builder(id).setProgress(100, percent, false).setOngoing(true)
                .setContentText(percent + "%" + (speedBps > 0 ? "  " + speedBps / 1024 + "KB/s" : ""));
        notify(id, builder);
    }

    public void showPaused(int id, int percent) {
        notify(id, builder(id).setProgress(100, percent, false).setContentText("已暂停"));
    }

    /** Tapping the notification of a finished APK installs it. */
    public void showComplete(int id, File file) {
        Notification.Builder builder = builder(id).setContentText("下载完成").setAutoCancel(true);
        // Only a file whose name ends in .apk, in any letter case, gets the tap-to-install action;
        // other files just show the completed text.
        if (file != null && file.getName().toLowerCase().endsWith(".apk")) {
            Intent intent = new Intent(ApkNotificationReceiver.action(context))
                    .setPackage(context.getPackageName())
                    .putExtra(ApkNotificationReceiver.EXTRA_PATH, file.getAbsolutePath());
            // Using the download id as request code keeps each download's PendingIntent distinct;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
            builder.setContentIntent(PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notify(id, builder);
        // Forgotten only after posting, because builder has already read the title and icon for
        // this final notification.
        forget(id);
    }

    public void showFailed(int id, String message) {
        notify(id, builder(id).setContentText(message == null ? "下载失败" : message).setAutoCancel(true));
        forget(id);
    }

    public void cancel(int id) {
        if (manager != null) {
            // The cancel must use the same tag and id that notify posted with, or the notification
            // stays.
            manager.cancel(CHANNEL, id);
        }
        forget(id);
    }

    private Notification.Builder builder(int id) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        // The app's own icon is the small icon; 0 means the app declares none, so the system
        // download icon is used instead.
        int icon = context.getApplicationInfo().icon;
        synchronized (titles) {
            builder.setContentTitle(titles.get(id, "下载中")).setLargeIcon(icons.get(id));
        }
        // setOnlyAlertOnce keeps repeated progress updates under one id from alerting again.
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_sys_download).setOnlyAlertOnce(true);
    }

    private void notify(int id, Notification.Builder builder) {
        try {
            if (manager != null) {
                manager.notify(CHANNEL, id, builder.build());
            }
        } catch (RuntimeException ignored) {
            // Without the notification permission the download goes on silently.
        }
    }

    private void forget(int id) {
        synchronized (titles) {
            titles.remove(id);
            icons.remove(id);
        }
    }
}
