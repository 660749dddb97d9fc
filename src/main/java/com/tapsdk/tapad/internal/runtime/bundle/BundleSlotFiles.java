package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The slot files of one bundle under files/plugin-bundles/&lt;id&gt;/: the downloaded candidate, the
 * current bundle and the previous one kept for roll back. Slot changes are renames, so a slot is
 * either the old file or the new one, never a half-written copy.
 */
public final class BundleSlotFiles {

    public interface ExclusiveLockedAction<T> {
        T run() throws IOException;
    }

    private static final Map<String, ReentrantLock> PROCESS_LOCKS = new HashMap<>();

    private final File directory;
    private final File legacy;

    public BundleSlotFiles(Context context, String bundleId) {
        directory = new File(context.getFilesDir(), "plugin-bundles/" + bundleId);
        legacy = new File(context.getCacheDir(), "plugin-bundles/" + bundleId + ".drch");
    }

    public File candidate() {
        return new File(directory, "candidate.drch");
    }

    public File current() {
        return new File(directory, "current.drch");
    }

    public File previous() {
        return new File(directory, "previous.drch");
    }

    /** Where older versions cached the downloaded bundle. */
    public File legacy() {
        return legacy;
    }

    /**
     * Runs the action while holding this bundle's lock, both against other threads (a process
     * lock) and other processes (a file lock).
     */
    public <T> T withExclusiveLock(ExclusiveLockedAction<T> action) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create bundle slot directory");
        }
        ReentrantLock lock;
        synchronized (PROCESS_LOCKS) {
            lock = PROCESS_LOCKS.get(directory.getPath());
            if (lock == null) {
                lock = new ReentrantLock();
                PROCESS_LOCKS.put(directory.getPath(), lock);
            }
        }
        lock.lock();
        try {
            if (lock.getHoldCount() > 1) {
                return action.run();
            }
            try (RandomAccessFile file = new RandomAccessFile(new File(directory, ".lock"), "rw");
                 FileChannel channel = file.getChannel()) {
                FileLock fileLock = channel.lock();
                try {
                    return action.run();
                } finally {
                    fileLock.release();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void discardExternalSlots() {
        candidate().delete();
        current().delete();
        previous().delete();
    }

    public void discardCandidate() {
        candidate().delete();
    }

    /** Current moves to previous (replacing it) and the candidate becomes current. */
    public boolean promoteCandidate() {
        File candidate = candidate();
        File current = current();
        File previous = previous();
        if (!candidate.isFile()) {
            return false;
        }
        if (current.exists()) {
            if (previous.exists() && !previous.delete()) {
                return false;
            }
            if (!current.renameTo(previous)) {
                return false;
            }
        }
        if (candidate.renameTo(current)) {
            return true;
        }
        if (previous.isFile()) {
            previous.renameTo(current);
        }
        return false;
    }

    /** Puts the previous bundle back as current, replacing whatever current holds. */
    public boolean restorePreviousToCurrent() {
        File previous = previous();
        File current = current();
        if (!previous.isFile() || (current.exists() && !current.delete())) {
            return false;
        }
        return previous.renameTo(current);
    }

    public boolean moveLegacyTo(File target) {
        File parent = target.getParentFile();
        if (!legacy.isFile() || parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            return false;
        }
        if (target.exists() && !target.delete()) {
            return false;
        }
        return legacy.renameTo(target);
    }
}
