/*
 * Turns a downloaded APK file into a content URI that another app can read, and builds the intents
 * that install an APK or launch an installed app. getInstallFileUri asks TapADFileProvider for a
 * URI under the authority formed by the package name plus a fixed suffix. If the provider throws,
 * it assembles the same style of URI by hand. describeFile and canOpenUri are diagnostics: one
 * formats a file's state as text, the other checks whether the content resolver can open a URI for
 * reading.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tapsdk.tapad.internal.TapADFileProvider;

import java.io.File;
import java.io.IOException;

public class IntentUtil {
    private static final String TAG = "IntentUtil";
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".com.tds.ad.fileprovider";

    /**
     * A null file gives "null"; a failure to resolve the canonical path is written into the result
     * rather than thrown.
     */
    public static String describeFile(File file) {
        if (file == null) {
            return "null";
        }
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = "error:" + e.getMessage();
        }
        return "path=" + file.getAbsolutePath()
                + ", canonical=" + canonicalPath
                + ", exists=" + file.exists()
                + ", isFile=" + file.isFile()
                + ", length=" + file.length()
                + ", canRead=" + file.canRead();
    }

    /**
     * Opens the URI for reading and closes it straight away; any exception, such as a missing file
     * or denied access, gives false.
     */
    public static boolean canOpenUri(Context context, Uri fileUri) {
        if (context == null || fileUri == null) {
            return false;
        }
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(fileUri, "r");
            boolean ok = pfd != null;
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
            return ok;
        } catch (Throwable error) {
            return false;
        }
    }

    private static Uri buildContentUri(String authority, File file) {
        String path = file.getAbsolutePath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("external_files")
                .appendEncodedPath(path)
                .build();
    }

    private static Uri getContentUriForInstall(Context context, File file, boolean pathMismatch) {
        String authority = context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX;
        try {
            // Any exception from the provider, including IllegalArgumentException, falls through
            // to the hand-built URI below.
            Uri fileUri = TapADFileProvider.getUriForFile(context, authority, file);
            // The probe result does not change which URI is returned.
            canOpenUri(context, fileUri);
            return fileUri;
        } catch (IllegalArgumentException e) {
        } catch (Throwable e) {
        }

        // Provider could not map the file; build the content uri by hand.
        Uri fallbackUri = buildContentUri(authority, file);
        canOpenUri(context, fallbackUri);
        return fallbackUri;
    }

    public static Uri getInstallFileUri(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (context == null) {
            return null;
        }

        // True when the absolute and canonical paths differ, for example through a symbolic link;
        // it stays false if resolving the canonical path throws.
        boolean pathMismatch = false;
        try {
            pathMismatch = !file.getAbsolutePath().equals(file.getCanonicalPath());
        } catch (IOException error) {
        }

        return getContentUriForInstall(context, file, pathMismatch);
    }

    public static Intent getInstallTaskIntent(Uri fileUri) {
        if (fileUri == null) {
            // A null URI throws rather than returning an intent with no data.
            throw new IllegalArgumentException("fileUri is illegal!");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // Grants the receiving installer read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent getOpenAppTaskIntent(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            throw new IllegalArgumentException("packageName is null!");
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            // Returns null when the package is not installed or has no launcher activity.
            return packageManager.getLaunchIntentForPackage(packageName);
        } catch (Throwable error) {
            // Any failure, including a null context, is rethrown as an unchecked RuntimeException.
            throw new RuntimeException(error);
        }
    }
}
