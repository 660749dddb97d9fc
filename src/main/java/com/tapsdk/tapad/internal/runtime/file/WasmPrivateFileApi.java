/*
 * Gives the core a small command interface over one private directory. call first resolves the
 * relative path against the canonical root and then dispatches the command. Any IOException or
 * runtime error, including a refused path, comes back as -1.
 */
package com.tapsdk.tapad.internal.runtime.file;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Files the core keeps in the app's private directory files/dirichlet/private. Commands: 0 open
 * (prot bit 1 read, bit 2 write; write creates the file; returns a file descriptor the caller
 * owns), 1 delete, 2 exists (1 or 0), 3 size. Paths are relative and may not leave the directory;
 * anything refused or failed gives -1.
 */
public final class WasmPrivateFileApi {
    public static final int OPEN = 0;
    public static final int DELETE = 1;
    public static final int EXISTS = 2;
    public static final int SIZE = 3;
    public static final int PROT_READ = 1;
    public static final int PROT_WRITE = 2;

    private WasmPrivateFileApi() {
    }

    /**
     * resolve runs before the switch, so an invalid path yields -1 even for EXISTS, which
     * otherwise answers only 1 or 0.
     */
    public static int call(Context context, int cmd, String path, int prot) {
        try {
            File file = resolve(context, path);
            switch (cmd) {
                case OPEN:
                    return open(file, prot);
                case DELETE:
                    return file.isFile() && file.delete() ? 0 : -1;
                case EXISTS:
                    return file.isFile() ? 1 : 0;
                case SIZE:
                    // Lengths above Integer.MAX_VALUE are clamped so the int cast cannot wrap to a
                    // negative value that would read as failure.
                    return file.isFile() ? (int) Math.min(Integer.MAX_VALUE, file.length()) : -1;
                default:
                    return -1;
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static int open(File file, int prot) throws IOException {
        int mode;
        // Any write bit first creates missing parent directories. prot 3 opens read-write with
        // create, prot 2 write-only with create, prot 1 read-only, and prot 0 is refused.
        if ((prot & PROT_WRITE) != 0) {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return -1;
            }
            mode = ParcelFileDescriptor.MODE_CREATE | ((prot & PROT_READ) != 0
                    ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY);
        } else if ((prot & PROT_READ) != 0) {
            mode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else {
            return -1;
        }
        // detachFd takes the raw descriptor out of the ParcelFileDescriptor, so closing it becomes
        // the caller's job.
        return ParcelFileDescriptor.open(file, mode).detachFd();
    }

    private static File resolve(Context context, String path) throws IOException {
        // Absolute paths are rejected before canonicalisation; relative ones are checked against
        // the root below.
        if (context == null || path == null || path.isEmpty() || path.startsWith("/")) {
            throw new IOException("invalid path");
        }
        // Both sides are canonicalised so that .. segments and symbolic links are resolved before
        // the prefix check; for example a/../../x resolves outside the root and is refused.
        File root = new File(context.getFilesDir(), "dirichlet/private").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        // The trailing separator demands a strict child: path "." (the root itself) and a sibling
        // such as ../private2/x both fail.
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("path leaves the private directory");
        }
        return file;
    }
}
