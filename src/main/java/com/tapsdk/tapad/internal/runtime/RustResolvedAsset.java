package com.tapsdk.tapad.internal.runtime;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Assets the core has resolved to local files and hands over as file: URIs (no authority, an
 * absolute path).
 */
public final class RustResolvedAsset {
    private RustResolvedAsset() {
    }

    public static boolean isLocalFileUri(String uri) {
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        Uri parsed = Uri.parse(uri);
        String path = parsed.getPath();
        return "file".equalsIgnoreCase(parsed.getScheme())
                && (parsed.getAuthority() == null || parsed.getAuthority().isEmpty())
                && path != null && path.startsWith("/");
    }

    /** The existing file the URI names; IOException for anything else. */
    public static File requireLocalFile(String uri) throws IOException {
        if (!isLocalFileUri(uri)) {
            throw new IOException("not a local file URI");
        }
        File file = new File(Uri.parse(uri).getPath()).getCanonicalFile();
        if (!file.isFile()) {
            throw new IOException("local asset missing");
        }
        return file;
    }

    /** The file's bytes; IOException when it is empty or larger than maximumBytes. */
    public static byte[] readBounded(String uri, int maximumBytes) throws IOException {
        File file = requireLocalFile(uri);
        if (file.length() <= 0 || file.length() > maximumBytes) {
            throw new IOException("local asset size out of bounds");
        }
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maximumBytes) {
                    throw new IOException("local asset grew past its bound");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** What MediaPlayer.setDataSource takes: the file path for a local asset, else the URL itself. */
    public static String mediaDataSource(String url) throws IOException {
        return isLocalFileUri(url) ? requireLocalFile(url).getPath() : url;
    }
}
