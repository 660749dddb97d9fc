/*
 * Static helpers for an APK download flow. They choose a storage directory, derive file names from
 * a URL or from ids, and check free space and connectivity before a transfer. After the transfer
 * they validate the finished file by size and MD5. validateFile ties the checks together: it tests
 * that the file exists, then the request's verify type and expected size, then calls verifyMd5,
 * which streams the file through digestHex. Results come back as ErrorCode ints or booleans.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public final class DownloadUtils {

    /**
     * A file passes the size check only if its length differs from the expected size by less than
     * 10 bytes, so a difference of 9 passes and 10 fails.
     */
    private static final long APK_SIZE_TOLERANCE_BYTES = 10;

    /**
     * With this verify type, validateFile returns SUCCESS for any existing file and skips the size
     * and MD5 checks.
     */
    private static final int APK_VERIFY_TYPE_NOT_VERIFY = 1;

    /**
     * validateFile returns only SUCCESS, ERROR_FILE_NOT_FOUND or ERROR_MD5_MISMATCH from this set.
     */
    public static final class ErrorCode {
        public static final int SUCCESS = 0;
        public static final int ERROR_STORAGE_INSUFFICIENT = -504;
        public static final int ERROR_NETWORK_UNAVAILABLE = 1001;
        public static final int ERROR_FILE_NOT_FOUND = 1004;
        public static final int ERROR_MD5_MISMATCH = 1005;
        public static final int ERROR_IO_EXCEPTION = 1006;
        public static final int ERROR_HTTP_ERROR = 1007;
        public static final int ERROR_TIMEOUT = 1008;
        public static final int ERROR_UNKNOWN = 1099;

        private ErrorCode() {}
    }

    private DownloadUtils() {}

    /**
     * Tries the external cache, then external files, then the internal cache, because the external
     * getters can return null when storage is unavailable. The result is null only if all three
     * are null. The mkdirs result is ignored, so the returned directory may still not exist.
     */
    public static File getDefaultDownloadDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }

        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Uses the same three bases in the same order, each with a "downloads" subdirectory. Null
     * bases are skipped, so the array can be empty, and the subdirectories are neither checked nor
     * created.
     */
    public static File[] getLegacyDownloadDirs(Context context) {
        List<File> dirs = new ArrayList<>();

        addLegacyDirectory(dirs, context.getExternalCacheDir());
        addLegacyDirectory(dirs, context.getExternalFilesDir(null));
        addLegacyDirectory(dirs, context.getCacheDir());

        return dirs.toArray(new File[0]);
    }

    private static void addLegacyDirectory(List<File> dirs, File baseDir) {
        if (baseDir != null) {
            dirs.add(new File(baseDir, "downloads"));
        }
    }

    public static String extractFileName(String url) {
        if (url == null || url.isEmpty()) {
            return "download_" + System.currentTimeMillis();
        }

        int queryIndex = url.indexOf('?');
        if (queryIndex > 0) {
            url = url.substring(0, queryIndex);
        }

        int lastSlash = url.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < url.length() - 1) {
            return url.substring(lastSlash + 1);
        }

        return "download_" + System.currentTimeMillis();
    }

    /**
     * appid and pkgName pass through sanitizeFileName but mediaId does not. For example ("12",
     * "m9", "com.a") gives "12_m9_com.a.apk". Null or empty parts become "unknown", the current
     * millis, and "app".
     */
    public static String generateFileName(String appid, String mediaId, String pkgName) {
        String sanitizedAppId = appid != null && !appid.isEmpty() ? sanitizeFileName(appid) : "unknown";
        String sanitizedMediaId = mediaId != null && !mediaId.isEmpty() ? mediaId : String.valueOf(System.currentTimeMillis());
        String sanitizedPkgName = pkgName != null && !pkgName.isEmpty() ? sanitizeFileName(pkgName) : "app";

        return sanitizedAppId + "_" + sanitizedMediaId + "_" + sanitizedPkgName + ".apk";
    }

    /**
     * A null or empty expected hash counts as a pass. The comparison ignores case, and an
     * unreadable file gives a null digest, which fails.
     */
    public static boolean verifyMd5(File file, String expectedMd5) {
        if (expectedMd5 == null || expectedMd5.isEmpty()) {
            return true;
        }

        String actualMd5 = digestHex(file, "MD5");
        return actualMd5 != null && actualMd5.equalsIgnoreCase(expectedMd5);
    }

    /**
     * Only the bytes still to fetch must fit: fileSize minus resumeOffset, with a negative offset
     * treated as 0 and the result clamped at 0. A 100 MB file with 40 MB already written needs 60
     * MB free. A null dir, an unknown size, or a StatFs failure all return true.
     */
    public static boolean hasEnoughStorage(File dir, long fileSize, long resumeOffset) {
        if (dir == null || fileSize <= 0) {
            return true;
        }
        try {
            long requiredBytes = fileSize - Math.max(0, resumeOffset);
            requiredBytes = Math.max(requiredBytes, 0);

            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long availableBytes = statFs.getAvailableBytes();

            return availableBytes >= requiredBytes;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Reports only whether an active network is marked connected; it does not test reachability. A
     * null context, a missing service or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Each of \ / : * ? " < > | becomes an underscore; all other characters are kept.
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * The checks run in order. A missing file gives not found, and a null request or the no-verify
     * type gives SUCCESS. A non-negative verify type with an unknown (negative) size gives not
     * found. A length outside the tolerance gives not found: with expected 1000, a length of 1009
     * passes and 1010 fails. Last comes the MD5 check, which passes when the request has no MD5.
     */
    public static int validateFile(AndroidDownloadRequest request, File file) {
        if (file == null || !file.isFile()) {
            return ErrorCode.ERROR_FILE_NOT_FOUND;
        }
        if (request == null || request.getApkVerifyType() == APK_VERIFY_TYPE_NOT_VERIFY) {
            return ErrorCode.SUCCESS;
        }
        long expectedSize = request.getExpectedSize();
        // A negative verify type with a negative size skips both size checks and goes straight to
        // MD5.
        if (request.getApkVerifyType() >= 0 && expectedSize < 0) {
            return ErrorCode.ERROR_FILE_NOT_FOUND;
        }
        if (expectedSize >= 0 && difference(file.length(), expectedSize) >= APK_SIZE_TOLERANCE_BYTES) {
            return ErrorCode.ERROR_FILE_NOT_FOUND;
        }
        return verifyMd5(file, request.getMd5()) ? ErrorCode.SUCCESS : ErrorCode.ERROR_MD5_MISMATCH;
    }

    private static long difference(long first, long second) {
        return first >= second ? first - second : second - first;
    }

    /**
     * Reads the file in 8 KB chunks and returns the digest as lowercase hex. It returns null for a
     * missing file, an unknown algorithm or a read error.
     */
    private static String digestHex(File file, String algorithm) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder(digest.getDigestLength() * 2);
            for (byte item : digest.digest()) {
                // The high nibble is written first, and masking after the unsigned shift keeps the
                // sign bit out, so byte 0xA5 becomes "a5".
                hex.append(Character.forDigit((item >>> 4) & 0xf, 16));
                hex.append(Character.forDigit(item & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Overwrites dst. On an IOException it returns false, and a partly written dst may remain.
     * Both streams are closed by try-with-resources.
     */
    public static boolean copyFile(File src, File dst) {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
