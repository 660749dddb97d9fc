/*
 * Decodes the binary reply of the installed-apps command into a status and an immutable list of
 * app records. decode unwraps an envelope made of a status code and a byte payload, then checks
 * the payload version. For status 0 it reads a count followed by that many App records. Malformed,
 * oversized or trailing-data input, and any RuntimeException, ends in an empty Result rather than
 * an exception.
 */
package com.tapsdk.tapad.internal.ionia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IoniaInstalledApps {

    static final int COMMAND = 29;
    static final int VERSION = 1;
    static final int MAX_BYTES = 2 * 1024 * 1024;

    public enum Status {
        OK,
        DENIED,
        UNAVAILABLE,
        UNSUPPORTED
    }

    public static final class Result {
        public final Status status;
        public final List<App> apps;

        private Result(Status status, List<App> apps) {
            this.status = status;
            // Copies the list before wrapping it, so neither the caller nor the decoder can change
            // it later.
            this.apps = Collections.unmodifiableList(new ArrayList<App>(apps));
        }
    }

    public static final class App {
        public final String packageName;
        public final String versionName;
        public final long versionCode;
        public final long firstInstallTimeMs;
        public final long lastUpdateTimeMs;
        public final String signatureSha1;
        public final String installSource;
        public final String label;
        public final boolean systemApp;
        public final int targetSdk;

        /**
         * Fields are read in this fixed order, so the order is the record layout.
         */
        private App(Codec.Reader reader) {
            packageName = reader.readStr();
            versionName = reader.readStr();
            versionCode = reader.readU64();
            firstInstallTimeMs = reader.readU64();
            lastUpdateTimeMs = reader.readU64();
            signatureSha1 = reader.readStr();
            installSource = reader.readStr();
            label = reader.readStr();
            // Any value other than 0 or 1 aborts the whole decode.
            int system = reader.readU32();
            if (system != 0 && system != 1) {
                throw new Codec.CodecException("system flag");
            }
            systemApp = system == 1;
            targetSdk = reader.readU32();
        }
    }

    public interface Callback {
        void onResult(Result result);
    }

    private IoniaInstalledApps() {
    }

    public static Result decode(byte[] output) {
        if (output == null || output.length == 0) {
            return empty(Status.UNSUPPORTED);
        }
        if (output.length > MAX_BYTES + 12) {
            return empty(Status.UNAVAILABLE);
        }
        try {
            Codec.Reader envelope = new Codec.Reader(output);
            int statusCode = envelope.readU32();
            byte[] payload = envelope.readBytes();
            if (envelope.remaining() != 0) {
                return empty(Status.UNAVAILABLE);
            }
            Codec.Reader reader = new Codec.Reader(payload);
            // The version is checked before the status code, so a wrong version reports
            // UNSUPPORTED even when the status reports an error.
            if (reader.readU32() != VERSION) {
                return empty(Status.UNSUPPORTED);
            }
            // An error reply must hold only the version. Status 1 maps to DENIED, and any other
            // non-zero code, for example 2, maps to UNAVAILABLE.
            if (statusCode != 0) {
                if (reader.remaining() != 0) {
                    return empty(Status.UNAVAILABLE);
                }
                return empty(statusCode == 1 ? Status.DENIED : Status.UNAVAILABLE);
            }
            int count = reader.readU32();
            // Caps the count at 800 records. The negative check covers a count that readU32
            // returns as a negative int.
            if (count < 0 || count > 10 * 80) {
                return empty(Status.UNAVAILABLE);
            }
            ArrayList<App> apps = new ArrayList<App>(count);
            for (int i = 0; i < count; i++) {
                apps.add(new App(reader));
            }
            // Trailing bytes after the last record reject the whole list, not just the extra data.
            if (reader.remaining() != 0) {
                return empty(Status.UNAVAILABLE);
            }
            return new Result(Status.OK, apps);
        } catch (RuntimeException e) {
            return empty(Status.UNAVAILABLE);
        }
    }

    public static Result empty(Status status) {
        return new Result(status, Collections.<App>emptyList());
    }
}
