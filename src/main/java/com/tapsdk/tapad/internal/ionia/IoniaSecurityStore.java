package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The downloaded Ionia security packages: the current (activated) one and at most one candidate
 * waiting to prove itself. A candidate that loads and passes session init becomes current and
 * raises the rollback floor, below which no package (not even the bundled asset) is used again.
 * Rejected candidate versions are remembered so they are not fetched again.
 */
public final class IoniaSecurityStore {
    private static final String PREFS = "ionia_security";
    private static final String KEY_CURRENT = "current_version";
    private static final String KEY_CANDIDATE = "candidate_version";
    private static final String KEY_FLOOR = "rollback_floor";
    private static final String KEY_REJECTED = "rejected_version";

    private final SharedPreferences prefs;
    private final File dir;

    public IoniaSecurityStore(Context context) {
        Context app = context.getApplicationContext();
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.dir = new File(app.getFilesDir(), "dirichlet/ionia");
    }

    public static final class Slot {
        public final byte[] bytes;
        public final long version;
        public final boolean candidate;

        Slot(byte[] bytes, long version, boolean candidate) {
            this.bytes = bytes;
            this.version = version;
            this.candidate = candidate;
        }
    }

    /** The candidate when there is one, else the current package; null when neither exists. */
    public synchronized Slot selectForLoad() {
        Slot candidate = read(KEY_CANDIDATE, "candidate.bin", true);
        return candidate != null ? candidate : currentForLoad();
    }

    public synchronized Slot currentForLoad() {
        return read(KEY_CURRENT, "current.bin", false);
    }

    public synchronized long rollbackFloor() {
        return prefs.getLong(KEY_FLOOR, 0L);
    }

    /** The highest version held or refused, so an update must be newer than it. */
    synchronized long knownVersion() {
        return Math.max(Math.max(prefs.getLong(KEY_CURRENT, 0L), prefs.getLong(KEY_CANDIDATE, 0L)),
                Math.max(rollbackFloor(), prefs.getLong(KEY_REJECTED, 0L)));
    }

    synchronized boolean putCandidate(long version, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file("candidate.bin"))) {
            out.write(bytes);
        } catch (Throwable e) {
            return false;
        }
        return prefs.edit().putLong(KEY_CANDIDATE, version).commit();
    }

    public synchronized void rejectCandidate(long version) {
        if (prefs.getLong(KEY_CANDIDATE, 0L) != version) {
            return;
        }
        file("candidate.bin").delete();
        prefs.edit().remove(KEY_CANDIDATE).putLong(KEY_REJECTED, version).commit();
    }

    public synchronized void markActivated(long version) {
        if (prefs.getLong(KEY_CANDIDATE, 0L) != version
                || !file("candidate.bin").renameTo(file("current.bin"))) {
            return;
        }
        prefs.edit().remove(KEY_CANDIDATE).putLong(KEY_CURRENT, version)
                .putLong(KEY_FLOOR, Math.max(rollbackFloor(), version)).commit();
    }

    private Slot read(String key, String name, boolean candidate) {
        long version = prefs.getLong(key, 0L);
        File file = file(name);
        if (version <= 0L || !file.isFile()) {
            return null;
        }
        try {
            return new Slot(Files.readAllBytes(file.toPath()), version, candidate);
        } catch (Throwable e) {
            return null;
        }
    }

    private File file(String name) {
        dir.mkdirs();
        return new File(dir, name);
    }
}
