package com.tapsdk.tapad.internal.runtime.bundle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the version of a .drch bundle file: the little-endian 64-bit value right after the
 * 80-byte header.
 */
public final class BundleFileHeader {
    static final int HEADER_SIZE = 80;

    private BundleFileHeader() {
    }

    /** 0 for a missing, short or unreadable file, or a version that is not positive. */
    public static long readBundleVersionCode(File file) {
        if (file == null || !file.isFile() || file.length() < HEADER_SIZE + 8) {
            return 0L;
        }
        byte[] bytes = new byte[8];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(HEADER_SIZE);
            input.readFully(bytes);
        } catch (IOException e) {
            return 0L;
        }
        long version = 0L;
        for (int i = 0; i < 8; i++) {
            version |= (bytes[i] & 0xffL) << (i * 8);
        }
        return version > 0L ? version : 0L;
    }
}
