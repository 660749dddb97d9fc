package com.tapsdk.tapad.internal;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Exposes only files below the Android root directories represented by the exact URI segments.
 * The provider is exported=false, read-only, and canonicalizes every path before opening the file.
 */
public final class TapADFileProvider extends ContentProvider {
    /**
     * Columns returned when query is called with a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
    };

    /**
     * Taken from the manifest entry; each incoming URI's authority must equal it exactly.
     */
    private String authority;
    /**
     * Null until attachInfo runs. It is volatile so binder threads calling query or openFile see
     * the assigned table.
     */
    private volatile RootStrategy strategy;

    /**
     * Does not need an attached provider: it builds a fresh root table on each call. It throws
     * IllegalArgumentException for a file that is not an existing regular file or lies outside
     * every root.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context == null) throw new NullPointerException("context");
        if (TextUtils.isEmpty(authority)) throw new IllegalArgumentException("authority is empty");
        if (file == null) throw new NullPointerException("file");
        return RootStrategy.create(context).uriForFile(authority, file);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // A missing authority, an exported provider, or missing grantUriPermissions makes
        // attachment fail.
        if (info == null || TextUtils.isEmpty(info.authority)) {
            throw new IllegalArgumentException("TapADFileProvider requires one authority");
        }
        if (info.exported) throw new SecurityException("TapADFileProvider must not be exported");
        if (!info.grantUriPermissions) {
            throw new SecurityException("TapADFileProvider must grant URI permissions");
        }
        authority = info.authority;
        strategy = RootStrategy.create(context);
    }

    /**
     * All setup happens in attachInfo, which runs before onCreate.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // requireStrategy runs before the argument, so authority is already set when
        // requireAuthority reads it. The file need not exist here; File.length gives 0 for a
        // missing file.
        File file = requireStrategy().fileForUri(requireAuthority(uri));
        if (projection == null) projection = DEFAULT_PROJECTION;
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int columnCount = 0;
        // Unrecognised columns are dropped, and a repeated column appears repeatedly; the arrays
        // are sized to the projection, so either case fits.
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[columnCount] = OpenableColumns.DISPLAY_NAME;
                values[columnCount++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[columnCount] = OpenableColumns.SIZE;
                values[columnCount++] = file.length();
            }
        }
        // The arrays are cut to the matched count; the projection {"_data", "_size"} gives one
        // column, _size.
        String[] trimmedColumns = new String[columnCount];
        Object[] trimmedValues = new Object[columnCount];
        System.arraycopy(columns, 0, trimmedColumns, 0, columnCount);
        System.arraycopy(values, 0, trimmedValues, 0, columnCount);
        MatrixCursor cursor = new MatrixCursor(trimmedColumns, 1);
        cursor.addRow(trimmedValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = requireStrategy().fileForUri(requireAuthority(uri));
        String name = file.getName();
        // "Clip.MP4" is looked up as "mp4". "file." (dot at the end) and names without a dot fall
        // through to octet-stream, as do unknown extensions.
        int separator = name.lastIndexOf('.');
        if (separator >= 0 && separator + 1 < name.length()) {
            String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(separator + 1).toLowerCase(Locale.ROOT));
            if (extension != null) return extension;
        }
        return "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("TapADFileProvider is read-only");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and even "rt" throw SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("TapADFileProvider is read-only");
        File file = requireStrategy().fileForUri(requireAuthority(uri));
        // Existence is checked only after canonicalization, and directories are refused as well as
        // unreadable files.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private RootStrategy requireStrategy() {
        // The volatile field is read once so the null check and the return use the same value.
        RootStrategy local = strategy;
        if (local == null) throw new IllegalStateException("Provider is not attached");
        return local;
    }

    /**
     * A null URI, a non-content scheme or a different authority throws SecurityException before
     * any path is resolved.
     */
    private Uri requireAuthority(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !authority.equals(uri.getAuthority())) {
            throw new SecurityException("URI does not belong to TapADFileProvider");
        }
        return uri;
    }

    /** Root strategy: resolve one exact canonical root segment, then reject any escaping path. */
    public static final class RootStrategy {
        /**
         * Insertion order is kept. In uriForFile a later root must be strictly longer to win, so
         * on equal lengths the earlier-added root is used.
         */
        private final LinkedHashMap<String, File> roots = new LinkedHashMap<>();

        private RootStrategy() {}

        private void addRoot(String name, File root) {
            // Unavailable directories, such as getExternalFilesDir returning null with no external
            // storage, are left out of the table.
            if (root == null) return;
            try {
                roots.put(name, root.getCanonicalFile());
            } catch (IOException exception) {
                throw new IllegalArgumentException("Unable to canonicalize root " + name, exception);
            }
        }

        public static RootStrategy create(Context context) {
            RootStrategy result = new RootStrategy();
            result.addRoot("external_files", context.getExternalFilesDir(null));
            result.addRoot("external_cache", context.getExternalCacheDir());
            // This root is the whole external storage directory, so files under the app's external
            // dirs match it too.
            result.addRoot("external_root", Environment.getExternalStorageDirectory());
            result.addRoot("internal_files", context.getFilesDir());
            result.addRoot("internal_cache", context.getCacheDir());
            return result;
        }

        public File fileForUri(Uri uri) {
            List<String> segments = uri.getPathSegments();
            // At least a root name and one more segment are required, so a URI cannot name a bare
            // root.
            if (segments.size() < 2) throw new SecurityException("Malformed file URI");
            File root = roots.get(segments.get(0));
            if (root == null) throw new SecurityException("Unknown file root");
            File candidate = root;
            for (int i = 1; i < segments.size(); i++) {
                candidate = new File(candidate, segments.get(i));
            }
            File canonical;
            try {
                // Canonicalizing resolves ".." and symbolic links, so the containment check runs
                // on the real target path.
                canonical = candidate.getCanonicalFile();
            } catch (IOException exception) {
                throw new SecurityException("Unable to canonicalize URI path", exception);
            }
            // For example, internal_files/../shared_prefs/x canonicalizes to a sibling of the
            // files directory and is rejected here.
            if (!contains(root, canonical)) throw new SecurityException("Path escapes configured root");
            return canonical;
        }

        public Uri uriForFile(String authority, File file) {
            File canonical;
            try {
                canonical = file.getCanonicalFile();
            } catch (IOException exception) {
                throw new IllegalArgumentException("Unable to canonicalize file", exception);
            }
            // Directories and missing files cannot be shared.
            if (!canonical.isFile()) {
                throw new IllegalArgumentException("Only existing regular files can be shared");
            }
            Map.Entry<String, File> best = null;
            // This keeps the root with the longest path that contains the file. A file under
            // getExternalFilesDir matches both external_root and external_files, and
            // external_files wins as the deeper root.
            for (Map.Entry<String, File> entry : roots.entrySet()) {
                if (contains(entry.getValue(), canonical)
                        && (best == null
                                || entry.getValue().getPath().length() > best.getValue().getPath().length())) {
                    best = entry;
                }
            }
            if (best == null) throw new IllegalArgumentException("File is outside configured roots");
            String rootPath = best.getValue().getPath();
            String filePath = canonical.getPath();
            // The rest of the path after the root, without its leading separator, becomes the URI
            // path after the root name.
            String relative = filePath.substring(rootPath.length());
            if (relative.startsWith(File.separator)) relative = relative.substring(1);
            Uri.Builder builder = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(authority)
                    .appendPath(best.getKey());
            if (!relative.isEmpty()) {
                // Each part is appended as its own encoded path segment, matching how fileForUri
                // splits the path again.
                for (String segment : relative.split("/")) builder.appendPath(segment);
            }
            return builder.build();
        }

        /**
         * Requires equality or a prefix ending in a separator, so "/data/files2" does not count as
         * inside "/data/files". A root that already ends in a separator, such as "/", is used
         * as-is.
         */
        private static boolean contains(File root, File candidate) {
            String rootPath = root.getPath();
            String candidatePath = candidate.getPath();
            return candidatePath.equals(rootPath)
                    || candidatePath.startsWith(rootPath.endsWith(File.separator)
                            ? rootPath : rootPath + File.separator);
        }
    }
}
