/*
 * Packs network facts into flat arrays for the native registry and decodes the int arrays it
 * returns into CommandBatch objects. begin packs the facts, opens a native session and fetches the
 * first batch before handing the session out. apply takes a lifecycle token and a success flag and
 * returns the next batch, close returns a final batch, and abort drops the session. A missing
 * native library or a malformed batch surfaces as a RegistryException carrying a status code.
 */
package com.tapsdk.tapad.group.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Java side of the native adapter registry. begin hands the core one fact per network; the
 * core answers every step with a command batch: initialize (1), publish (2), revoke (3), skip (4)
 * or release (5) a network's adapter, plus the settled counts. A batch crosses as an int array:
 * [status (0 ok, else the error), terminal, ready, failed, unavailable, count, then per command
 * networkId, command, reason, lifecycleToken, flags (bit 0: partner version advisory)].
 */
final class AdapterRegistryNativeBridge {
    /**
     * These statuses are produced on the Java side; native errors pass through as their own codes.
     */
    static final int RUNTIME_UNAVAILABLE = -9502;
    static final int INVALID_BATCH = -9504;
    /**
     * A batch with 2 commands is 6 + 2 × 5 = 16 ints.
     */
    private static final int HEADER = 6;
    private static final int COMMAND_INTS = 5;

    private AdapterRegistryNativeBridge() {
    }

    /** facts: per network [networkId, capabilityMask, partnerVersionRule, adapterVersionRule, flags]. */
    private static native long nativeBegin(int[] facts, String[] versions);

    private static native int[] nativeInitialCommands(long session);

    private static native int[] nativeApply(long session, int lifecycleToken, boolean succeeded);

    private static native int[] nativeClose(long session);

    private static native void nativeAbort(long session);

    static Session begin(List<Fact> facts) throws RegistryException {
        // Each fact takes five ints and three strings, so two facts give 10 ints and 6 strings.
        int[] ints = new int[facts.size() * 5];
        String[] versions = new String[facts.size() * 3];
        for (int index = 0; index < facts.size(); index++) {
            Fact fact = facts.get(index);
            ints[index * 5] = fact.networkId;
            ints[index * 5 + 1] = fact.capabilityMask;
            ints[index * 5 + 2] = fact.partnerVersionRule;
            ints[index * 5 + 3] = fact.adapterVersionRule;
            // Bit 0 marks the platform as supported and bit 1 marks the SDK as present, so
            // supported without the SDK gives 1 and both give 3.
            ints[index * 5 + 4] = (fact.platformSupported ? 1 : 0) | (fact.sdkPresent ? 2 : 0);
            versions[index * 3] = fact.pinnedPartnerVersion;
            versions[index * 3 + 1] = fact.actualPartnerVersion;
            versions[index * 3 + 2] = fact.adapterVersion;
        }
        long handle;
        try {
            handle = nativeBegin(ints, versions);
        } catch (Throwable unavailable) {
            throw new RegistryException(RUNTIME_UNAVAILABLE);
        }
        // The handle doubles as a status: positive is a session, zero means unavailable, and a
        // negative value is a native error cast to int, so -7 becomes status -7.
        if (handle <= 0L) {
            throw new RegistryException(handle == 0L ? RUNTIME_UNAVAILABLE : (int) handle);
        }
        Session session = new Session(handle);
        try {
            // Fetching the first batch inside begin means the caller never holds a session without
            // commands. On failure, the native session is aborted before the exception leaves.
            session.initialCommands = CommandBatch.decode(nativeInitialCommands(handle));
        } catch (RegistryException | RuntimeException | LinkageError failure) {
            session.abort();
            // Registry errors keep their status; runtime and linkage failures become
            // RUNTIME_UNAVAILABLE.
            throw failure instanceof RegistryException ? (RegistryException) failure
                    : new RegistryException(RUNTIME_UNAVAILABLE);
        }
        return session;
    }

    static final class Session {
        private final long handle;
        /**
         * Set once by begin before the session is returned.
         */
        CommandBatch initialCommands;

        private Session(long handle) {
            this.handle = handle;
        }

        /**
         * A RegistryException from decode propagates with its own status; only runtime and linkage
         * errors are remapped.
         */
        CommandBatch apply(int lifecycleToken, boolean succeeded) throws RegistryException {
            try {
                return CommandBatch.decode(nativeApply(handle, lifecycleToken, succeeded));
            } catch (RuntimeException | LinkageError unavailable) {
                throw new RegistryException(RUNTIME_UNAVAILABLE);
            }
        }

        CommandBatch close() throws RegistryException {
            try {
                return CommandBatch.decode(nativeClose(handle));
            } catch (RuntimeException | LinkageError unavailable) {
                throw new RegistryException(RUNTIME_UNAVAILABLE);
            }
        }

        /**
         * Swallows every error so it can be called from a failure path without throwing a second
         * time.
         */
        void abort() {
            try {
                nativeAbort(handle);
            } catch (Throwable ignored) {
            }
        }
    }

    static final class CommandBatch {
        final List<Command> commands;
        final int readyCount;
        final int failedCount;
        final int unavailableCount;
        final boolean terminal;

        private CommandBatch(List<Command> commands, int readyCount, int failedCount, int unavailableCount,
                             boolean terminal) {
            this.commands = commands;
            this.readyCount = readyCount;
            this.failedCount = failedCount;
            this.unavailableCount = unavailableCount;
            this.terminal = terminal;
        }

        static CommandBatch decode(int[] raw) throws RegistryException {
            if (raw == null) {
                throw new RegistryException(RUNTIME_UNAVAILABLE);
            }
            // A non-zero first int is the error status and is checked before the layout, so an
            // error array may be a single int. An empty array fails the layout check below.
            if (raw.length >= 1 && raw[0] != 0) {
                throw new RegistryException(raw[0]);
            }
            // Rejects negative counts and any length other than the header plus five ints per
            // command: a count of 2 needs length 16, and 15 or 17 gives INVALID_BATCH.
            if (raw.length < HEADER || raw[5] < 0 || raw.length != HEADER + raw[5] * COMMAND_INTS
                    || raw[2] < 0 || raw[3] < 0 || raw[4] < 0) {
                throw new RegistryException(INVALID_BATCH);
            }
            List<Command> commands = new ArrayList<>(raw[5]);
            for (int offset = HEADER; offset < raw.length; offset += COMMAND_INTS) {
                commands.add(new Command(raw[offset], raw[offset + 1], raw[offset + 2], raw[offset + 3],
                        raw[offset + 4]));
            }
            // Any non-zero raw[1] marks the batch terminal, and the command list cannot be
            // modified by callers.
            return new CommandBatch(Collections.unmodifiableList(commands), raw[2], raw[3], raw[4], raw[1] != 0);
        }
    }

    static final class Command {
        final int networkId;
        final int command;
        final int reason;
        final int lifecycleToken;
        private final int flags;

        Command(int networkId, int command, int reason, int lifecycleToken, int flags) {
            this.networkId = networkId;
            this.command = command;
            this.reason = reason;
            this.lifecycleToken = lifecycleToken;
            this.flags = flags;
        }

        /**
         * Only bit 0 of the flags is read here.
         */
        boolean hasPartnerVersionAdvisory() {
            return (flags & 1) != 0;
        }
    }

    /** What the registry knows of a network before it is initialized. */
    static final class Fact {
        final int networkId;
        final int capabilityMask;
        final int partnerVersionRule;
        final int adapterVersionRule;
        final boolean platformSupported;
        final boolean sdkPresent;
        final String pinnedPartnerVersion;
        final String actualPartnerVersion;
        final String adapterVersion;

        Fact(int networkId, int capabilityMask, int partnerVersionRule, int adapterVersionRule,
             boolean platformSupported, boolean sdkPresent, String pinnedPartnerVersion,
             String actualPartnerVersion, String adapterVersion) {
            this.networkId = networkId;
            this.capabilityMask = capabilityMask;
            this.partnerVersionRule = partnerVersionRule;
            this.adapterVersionRule = adapterVersionRule;
            this.platformSupported = platformSupported;
            this.sdkPresent = sdkPresent;
            this.pinnedPartnerVersion = pinnedPartnerVersion;
            this.actualPartnerVersion = actualPartnerVersion;
            this.adapterVersion = adapterVersion;
        }
    }

    static final class RegistryException extends Exception {
        /**
         * Either a native status code or one of the constants above.
         */
        final int status;

        RegistryException(int status) {
            super("adapter registry status " + status);
            this.status = status;
        }
    }
}
