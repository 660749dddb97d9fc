/*
 * maybeUpdate is the only entry: it drops updates that are not newer than store.knownVersion(),
 * claims the running flag and queues the download on the IO executor. The task downloads the
 * package, compares its SHA-256 hex case-insensitively, checks the version again and writes the
 * bytes as the store's candidate. The flag is cleared however the task ends, or at once when the
 * executor does not take it. The singleton's store is built from the Context of the first get
 * call, and later contexts are ignored.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;

import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads an offered security package that is newer than every version the store holds or has
 * refused, checks its SHA-256 and keeps it as the candidate for the next start. One download at a
 * time; failures are dropped and retried on the next platform refresh.
 */
public final class IoniaSecurityUpdater {
    /**
     * Download cap of 8 MiB; a larger body yields null.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static volatile IoniaSecurityUpdater instance;

    private final IoniaSecurityStore store;
    private final AtomicBoolean running = new AtomicBoolean();

    private IoniaSecurityUpdater(Context context) {
        this.store = new IoniaSecurityStore(context);
    }

    public static IoniaSecurityUpdater get(Context context) {
        if (instance == null) {
            synchronized (IoniaSecurityUpdater.class) {
                if (instance == null) {
                    instance = new IoniaSecurityUpdater(context);
                }
            }
        }
        return instance;
    }

    public void maybeUpdate(IoniaSecurityUpdate update) {
        if (update == null || update.version <= store.knownVersion() || !running.compareAndSet(false, true)) {
            return;
        }
        if (!AsyncExecutor.tryExecuteIO(() -> {
            try {
                byte[] bytes = download(update.url);
                // The version is checked again because the store may have changed while the
                // download ran.
                if (bytes != null && sha256Hex(bytes).equalsIgnoreCase(update.sha256)
                        && update.version > store.knownVersion()) {
                    store.putCandidate(update.version, bytes);
                }
            } catch (Throwable ignored) {
            } finally {
                running.set(false);
            }
        })) {
            // A false from tryExecuteIO is taken to mean the task will not run, so its finally
            // will not clear the flag and it is cleared here to let a later update start.
            running.set(false);
        }
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            // Any status other than 200 gives null and nothing is stored.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream; the size check after each write stops as soon
                // as the body passes MAX_BYTES, for example at 8,388,609 bytes.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_BYTES) {
                        return null;
                    }
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static String sha256Hex(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // Two lowercase hex digits per byte, so the 32-byte digest gives 64 characters to
            // compare with the offered hash.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
