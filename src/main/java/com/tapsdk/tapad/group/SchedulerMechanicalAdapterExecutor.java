/*
 * Runs a byte trace of scheduler commands against ad routes and registered ad candidates, and
 * reports at most one terminal outcome to a listener. A caller registers candidates through
 * registerCandidates, which assigns string handles and builds an ingress buffer. It then passes
 * traces to execute, which decodes the frames, claims the trace through the native bridge, runs
 * load, cancel, destroy, settle and transfer commands in order, and settles the completed count.
 * The valid and terminalDelivered flags are shared by every path: once any step fails, the
 * instance reports fail at most once and later calls return false or null. closeCandidates
 * destroys whatever candidates are still held.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.CoreMessageFormatter;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.MediationShowAdmissionBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.mediation.AdapterEnvelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SchedulerMechanicalAdapterExecutor {
    /**
     * Claim codes returned by the native bridge: EXECUTE means this trace must run its commands
     * now, REPLAY means only the terminal outcome is re-delivered.
     */
    static final int CLAIM_EXECUTE = 1;
    static final int CLAIM_REPLAY = 2;
    /**
     * Fixed payload sizes per opcode family; decode rejects the whole trace if any frame's payload
     * differs from these.
     */
    private static final int COMMAND_PAYLOAD_BYTES = 24;
    private static final int SETTLEMENT_PAYLOAD_BYTES = 52;
    private static final int TERMINAL_PAYLOAD_BYTES = 24;

    private final long requestId;
    /**
     * Route key to route, keyed as long so the unsigned 32-bit key read from a payload can be
     * looked up directly.
     */
    private final Map<Long, Route> routes = new LinkedHashMap<>();
    private final TerminalActions terminalActions;
    private final CandidateHandles candidates;
    /**
     * Holds candidates moved out of the handle table by transfer commands until the terminal
     * callback takes them or closeCandidates destroys them.
     */
    private final TransferredCandidates transferredCandidates = new TransferredCandidates();
    /**
     * Cleared by a bad constructor argument or by invalidate, and never set again; a cleared flag
     * makes registerCandidates return null and execute return false.
     */
    private boolean valid = true;
    /**
     * Shared by deliverTerminal and invalidate, so complete and fail together run at most once per
     * instance.
     */
    private boolean terminalDelivered;

    /**
     * Candidates are created even when validation fails, so closeCandidates stays callable on an
     * invalid executor.
     */
    public SchedulerMechanicalAdapterExecutor(long requestId, List<? extends Route> attemptRoutes, TerminalActions listener) {
        this.requestId = requestId;
        this.terminalActions = listener;
        candidates = new CandidateHandles(requestId);
        // Up to 256 routes are accepted; a zero request id, a missing listener or an empty route
        // list leaves the executor invalid without calling the listener.
        if (requestId == 0L || attemptRoutes == null || attemptRoutes.isEmpty() || attemptRoutes.size() > 256 || listener == null) {
            valid = false;
            return;
        }
        for (Route route : attemptRoutes) {
            // A null route, a non-positive key or a repeated key (put returns the earlier route)
            // clears every route gathered so far and leaves the executor invalid.
            if (route == null || route.routeKey() <= 0 || routes.put((long) route.routeKey(), route) != null) {
                valid = false;
                routes.clear();
                return;
            }
        }
    }

    public byte[] registerCandidates(int handleEpoch, List<DirichletAd> orderedCandidates, byte[] signalSnapshot) {
        if (!valid) {
            return null;
        }
        return candidates.register(handleEpoch, orderedCandidates, signalSnapshot);
    }

    /**
     * Returns true when the batch ran (or replayed) and settled, or when it held no commands;
     * returns false after invalidating on any decode, claim, command or settlement failure.
     */
    public boolean execute(byte[] trace) {
        if (!valid) {
            return false;
        }
        DecodedBatch batch = decode(trace);
        if (batch == null) {
            invalidate("decode_failed");
            return false;
        }
        // An empty trace is accepted without claiming, settling or delivering a terminal outcome.
        if (batch.commands.isEmpty()) {
            return true;
        }
        int claim;
        try {
            claim = SchedulerNativeBridge.claimExecution(requestId, trace);
        } catch (Throwable error) {
            invalidate(describeFailure("claim_failed", error));
            return false;
        }
        if (claim != CLAIM_EXECUTE && claim != CLAIM_REPLAY) {
            invalidate(CoreMessageFormatter.format("claim_rejected:", claim));
            return false;
        }
        // A replay skips every command and only delivers the terminal outcome if one has not been
        // delivered yet.
        if (claim == CLAIM_REPLAY) {
            deliverTerminal(batch.terminalFilled);
            return valid;
        }
        // Counts commands that finished, so a failure can report to the native side how far the
        // batch got.
        int completed = 0;
        try {
            for (Command command : batch.commands) {
                AdapterEnvelope frame = command.frame;
                switch (frame.getOpcode()) {
                    case 2:
                        route(command.routeKey).load(frame.getAttemptId(), command.deadlineMs);
                        break;
                    case 3:
                        route(command.routeKey).cancel(frame.getAttemptId());
                        break;
                    // Destroys before unlinking the handle; if remove throws because the handle
                    // now maps elsewhere, the batch fails as a command failure.
                    case 5: {
                        DirichletAd candidate = candidates.get(frame.getAdHandle());
                        if (candidate == null) {
                            throw new IllegalStateException("missing destroy candidate");
                        }
                        candidate.destroy();
                        candidates.remove(frame.getAdHandle(), candidate);
                        break;
                    }
                    case 6:
                    case 7: {
                        DirichletAd candidate = candidates.get(frame.getAdHandle());
                        Settlement settlement = command.settlement;
                        if (candidate == null || settlement == null) {
                            throw new IllegalStateException("missing scheduler candidate");
                        }
                        applySettlement(candidate, settlement);
                        break;
                    }
                    case 8: {
                        DirichletAd candidate = candidates.get(frame.getAdHandle());
                        if (candidate == null) {
                            throw new IllegalStateException("missing transfer candidate");
                        }
                        // A transfer's i64 at offset 16 is the lease expiry on the wall clock.
                        long leaseHandle = MediationShowAdmissionBridge.stageTransfer(
                                requestId, trace, command.deadlineMs, frame.getAdFormat());
                        // A zero handle from staging means no lease exists, so the candidate is
                        // not bound or moved.
                        if (leaseHandle == 0L) {
                            throw new IllegalStateException("show lease stage failed");
                        }
                        MediationShowAdmissionBridge.bindTransferred(
                                candidate, leaseHandle, frame.getAdFormat());
                        // The candidate leaves the handle table and joins the transferred list, so
                        // candidates.close no longer destroys it.
                        candidates.remove(frame.getAdHandle(), candidate);
                        transferredCandidates.add(candidate);
                        break;
                    }
                    // The terminal frame carries no action here; its outcome was read during
                    // decode and is applied after settlement.
                    case 9:
                        break;
                    default:
                        throw new IllegalStateException("unknown scheduler command");
                }
                completed++;
            }
            // Settles with success only after every command ran; a false answer invalidates even
            // though all commands took effect.
            if (!settle(trace, completed, true)) {
                invalidate("settlement_rejected");
                return false;
            }
        } catch (Throwable error) {
            // Reports the partial count with success false; the result is ignored because the
            // executor is invalidated anyway.
            settle(trace, completed, false);
            invalidate(describeFailure("command_failed", error));
            return false;
        }
        // Reached only after a successful settlement, so a terminal outcome never precedes the
        // native side's acceptance.
        deliverTerminal(batch.terminalFilled);
        return true;
    }

    public void fail(String reason) {
        invalidate(reason);
    }

    /**
     * Returns counts taken before handle-table candidates are destroyed; transferred candidates
     * still held are destroyed too.
     */
    public CandidateSummary closeCandidates() {
        CandidateSummary summary = candidates.close();
        transferredCandidates.close();
        return summary;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The shared core must accept the fill/win update first; only then is the same settlement
     * copied onto the candidate, so a rejection leaves the candidate untouched.
     */
    private static void applySettlement(DirichletAd candidate, Settlement settlement) {
        if (!MediationRuntimeCoreBridge.updateFillWin(
                candidate.getTrackId(),
                settlement.win,
                settlement.selectionRank,
                settlement.adjustedPrice,
                settlement.clearingPrice)) {
            throw new IllegalStateException("shared Rust rejected candidate settlement");
        }
        candidate.applySchedulerSettlement(
                settlement.win,
                settlement.adjustedPrice,
                settlement.originalPrice,
                settlement.clearingPrice,
                settlement.counterpartyProvider);
    }

    /**
     * Returns null on any malformed frame, wrong payload length or unknown opcode, so a trace is
     * applied entirely or not at all.
     */
    private static DecodedBatch decode(byte[] bytes) {
        List<AdapterEnvelope> frames;
        try {
            frames = AdapterEnvelope.decodeTrace(bytes);
        } catch (Throwable error) {
            return null;
        }
        List<Command> commands = new ArrayList<>(frames.size());
        // Stays null when no opcode 9 frame exists, meaning no terminal outcome; if several exist,
        // the last one wins.
        Boolean terminal = null;
        for (AdapterEnvelope frame : frames) {
            int opcode = frame.getOpcode();
            byte[] payload = frame.getPayload();
            // Load, cancel, transfer and destroy share one 24-byte layout: route key as u32 at
            // offset 8 and a deadline i64 at offset 16.
            if (opcode == 2 || opcode == 3 || opcode == 8 || opcode == 5) {
                if (payload.length != COMMAND_PAYLOAD_BYTES) {
                    return null;
                }
                commands.add(new Command(
                        frame,
                        readU32(payload, 8),
                        readI64(payload, 16),
                        null));
                continue;
            }
            if (opcode == 6 || opcode == 7) {
                if (payload.length != SETTLEMENT_PAYLOAD_BYTES) {
                    return null;
                }
                // Settlement layout in the 52-byte payload: selection rank u32 at 16, adjusted
                // price at 20, original price at 28, clearing price at 36 (i64 each) and
                // counterparty provider u16 at 44. Opcode 6 marks a win and opcode 7 a loss.
                commands.add(new Command(
                        frame,
                        readU32(payload, 8),
                        0L,
                        new Settlement(
                                opcode == 6,
                                readU32(payload, 16),
                                readI64(payload, 20),
                                readI64(payload, 28),
                                readI64(payload, 36),
                                readU16(payload, 44))));
                continue;
            }
            if (opcode == 9) {
                if (payload.length != TERMINAL_PAYLOAD_BYTES) {
                    return null;
                }
                // A u16 of 1 at offset 6 means filled; any other value means not filled.
                terminal = readU16(payload, 6) == 1;
                commands.add(new Command(frame, 0L, 0L, null));
                continue;
            }
            return null;
        }
        return new DecodedBatch(commands, terminal);
    }

    private Route route(long routeKey) {
        Route route = routes.get(routeKey);
        if (route == null) {
            throw new IllegalStateException("missing scheduler route");
        }
        return route;
    }

    /**
     * A null outcome delivers nothing. If complete throws, or the outcome is not a fill, the taken
     * candidates are destroyed here; the flag is set before the callback, so a throwing listener
     * is not retried.
     */
    private void deliverTerminal(Boolean filled) {
        if (filled != null && !terminalDelivered) {
            terminalDelivered = true;
            List<DirichletAd> transferred = transferredCandidates.take();
            boolean delivered = false;
            try {
                terminalActions.complete(filled, transferred);
                // Candidates are only handed off when the terminal outcome is a fill.
                delivered = filled;
            } catch (Throwable ignored) {
            }
            if (!delivered) {
                destroyCandidates(transferred);
            }
        }
    }

    /**
     * A thrown bridge error is treated like a rejection and yields false.
     */
    private boolean settle(byte[] trace, int completedCount, boolean success) {
        try {
            return SchedulerNativeBridge.settleExecution(
                    requestId, trace, completedCount, success);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Always marks the executor invalid, but sends fail only if neither complete nor fail was sent
     * before; an empty or null reason becomes "scheduler_failed".
     */
    private void invalidate(String reason) {
        boolean deliver = !terminalDelivered;
        valid = false;
        if (deliver) {
            terminalDelivered = true;
            try {
                terminalActions.fail(reason == null || reason.isEmpty() ? "scheduler_failed" : reason);
            } catch (Throwable ignored) {
            }
        }
    }

    private static long readI64(byte[] payload, int offset) {
        return ByteBuffer.wrap(payload)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getLong(offset);
    }

    private static int readU16(byte[] payload, int offset) {
        return ByteBuffer.wrap(payload)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort(offset) & 0xffff;
    }

    /**
     * Masks the sign bits; bytes ff ff ff ff read as int -1 and come back as 4294967295.
     */
    private static long readU32(byte[] payload, int offset) {
        return ByteBuffer.wrap(payload)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt(offset) & 0xffffffffL;
    }

    /**
     * The decoded commands in trace order plus the terminal outcome, which is null when the trace
     * has no opcode 9 frame.
     */
    public static final class DecodedBatch {
        final List<Command> commands;
        final Boolean terminalFilled;

        public DecodedBatch(List<Command> commands, Boolean terminalFilled) {
            this.commands = commands;
            this.terminalFilled = terminalFilled;
        }
    }

    /**
     * Route key and deadline are zero for settlement and terminal frames; settlement is null for
     * all other opcodes.
     */
    public static final class Command {
        final AdapterEnvelope frame;
        final long routeKey;
        final long deadlineMs;
        final Settlement settlement;

        public Command(AdapterEnvelope frame, long routeKey, long deadlineMs, Settlement settlement) {
            this.frame = frame;
            this.routeKey = routeKey;
            this.deadlineMs = deadlineMs;
            this.settlement = settlement;
        }
    }

    public static final class Settlement {
        final boolean win;
        final long selectionRank;
        final long adjustedPrice;
        final long originalPrice;
        final long clearingPrice;
        final int counterpartyProvider;

        public Settlement(boolean win, long selectionRank, long adjustedPrice, long originalPrice,
                  long clearingPrice, int counterpartyProvider) {
            this.win = win;
            this.selectionRank = selectionRank;
            this.adjustedPrice = adjustedPrice;
            this.originalPrice = originalPrice;
            this.clearingPrice = clearingPrice;
            this.counterpartyProvider = counterpartyProvider;
        }
    }

    /**
     * take hands the listener an unmodifiable copy and empties the list, so a later close cannot
     * destroy candidates the listener already received.
     */
    public static final class TransferredCandidates {
        private final List<DirichletAd> candidates = new ArrayList<>();

        public void add(DirichletAd candidate) {
            if (candidate != null) {
                candidates.add(candidate);
            }
        }

        public List<DirichletAd> take() {
            List<DirichletAd> owned = Collections.unmodifiableList(new ArrayList<>(candidates));
            candidates.clear();
            return owned;
        }

        public void close() {
            destroyCandidates(candidates);
            candidates.clear();
        }
    }

    /**
     * Null entries are skipped and each destroy failure is swallowed, so one bad candidate does
     * not stop the rest being destroyed.
     */
    private static void destroyCandidates(List<DirichletAd> candidates) {
        for (DirichletAd candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            try {
                candidate.destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds prefix:ExceptionSimpleName[:trimmed message], cut to 256 characters; for example, a
     * thrown IllegalStateException("boom") under "claim_failed" gives
     * "claim_failed:IllegalStateException:boom".
     */
    public static String describeFailure(String prefix, Throwable error) {
        if (error == null) {
            return prefix;
        }
        String detail = prefix + ":" + error.getClass().getSimpleName();
        String message = error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            detail += ":" + message.trim();
        }
        return detail.length() <= 256 ? detail : detail.substring(0, 256);
    }

    public interface TerminalActions {
        void complete(boolean filled, List<DirichletAd> transferredCandidates);

        void fail(String reason);
    }

    public interface Route {
        int routeKey();

        void load(long attemptId, long deadlineElapsedMillis);

        void cancel(long attemptId);
    }

    /**
     * Maps generated string handles to candidates both ways; the identity map catches a candidate
     * registered twice even when equals would treat two candidates as the same.
     */
    public static final class CandidateHandles {
        private static final int MAX_CANDIDATES = 1024;
        private static final int HEADER_BYTES = 32;
        private static final int MAX_INGRESS_BYTES = 1_056_000;

        private final long requestId;
        private final Map<String, DirichletAd> byHandle = new LinkedHashMap<>();
        private final IdentityHashMap<DirichletAd, String> byCandidate = new IdentityHashMap<>();
        /**
         * Handle numbers grow across calls and are never reused, even after removal.
         */
        private int nextHandle;
        /**
         * Cumulative count that remove never lowers, so MAX_CANDIDATES caps all registrations over
         * this object's life.
         */
        private int registered;

        public CandidateHandles(long requestId) {
            this.requestId = requestId;
        }

        /**
         * Every check runs before any map is changed, so a null return leaves earlier
         * registrations intact. Returns a 32-byte header followed by one entry per handle and then
         * the raw signal bytes.
         */
        public byte[] register(
                int handleEpoch, List<DirichletAd> ordered, byte[] signals) {
            if (requestId == 0L || handleEpoch <= 0 || ordered == null || ordered.isEmpty()
                    || registered + ordered.size() > MAX_CANDIDATES) {
                return null;
            }
            byte[] signalBytes = signals == null ? new byte[0] : signals;
            if (signalBytes.length > MAX_INGRESS_BYTES) {
                return null;
            }
            List<String> handles = new ArrayList<>(ordered.size());
            long handleBytes = 0L;
            IdentityHashMap<DirichletAd, Boolean> batchIdentity = new IdentityHashMap<>();
            for (int index = 0; index < ordered.size(); index++) {
                DirichletAd candidate = ordered.get(index);
                // Rejects a candidate that is already registered, or one listed twice in the same
                // call.
                if (candidate == null || byCandidate.containsKey(candidate)
                        || batchIdentity.put(candidate, Boolean.TRUE) != null) {
                    return null;
                }
                // For request id 0x1a and handle number 3 this gives
                // "candidate-000000000000001a-0003", 31 UTF-8 bytes, which costs 35 bytes with its
                // 4-byte entry prefix.
                String handle = String.format(
                        Locale.US, "candidate-%016x-%04x", requestId, nextHandle + index);
                int encoded = handle.getBytes(StandardCharsets.UTF_8).length;
                handles.add(handle);
                handleBytes += 4L + encoded;
            }
            // For two such candidates and no signals: 32 + 2 × 35 = 102 bytes.
            long required = HEADER_BYTES + handleBytes + signalBytes.length;
            if (required > MAX_INGRESS_BYTES || required > Integer.MAX_VALUE) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocate((int) required)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Header layout: four fixed magic bytes, version 1, a flag set to 1 only when signals
            // are present, request id, epoch, handle count, a zero pad, total handle-entry bytes
            // and signal length.
            buffer.put((byte) 0x44).put((byte) 0x52).put((byte) 0x43).put((byte) 0x49);
            buffer.putShort((short) 1);
            buffer.putShort((short) (signalBytes.length == 0 ? 0 : 1));
            buffer.putLong(requestId);
            buffer.putInt(handleEpoch);
            buffer.putShort((short) handles.size());
            buffer.putShort((short) 0);
            buffer.putInt((int) handleBytes);
            buffer.putInt(signalBytes.length);
            for (int index = 0; index < handles.size(); index++) {
                String handle = handles.get(index);
                DirichletAd candidate = ordered.get(index);
                byte[] encoded = handle.getBytes(StandardCharsets.UTF_8);
                // Each handle entry is its u16 byte length, a u16 zero pad, then the UTF-8 bytes.
                buffer.putShort((short) encoded.length);
                buffer.putShort((short) 0);
                buffer.put(encoded);
                byHandle.put(handle, candidate);
                byCandidate.put(candidate, handle);
            }
            buffer.put(signalBytes);
            nextHandle += handles.size();
            registered += handles.size();
            return buffer.array();
        }

        public DirichletAd get(String handle) {
            return handle == null ? null : byHandle.get(handle);
        }

        /**
         * Throws unless the handle still maps to this exact candidate instance, which catches a
         * handle reused for another candidate within one batch.
         */
        public void remove(String handle, DirichletAd candidate) {
            if (handle == null || byHandle.get(handle) != candidate) {
                throw new IllegalStateException("candidate handle changed");
            }
            byHandle.remove(handle);
            byCandidate.remove(candidate);
        }

        /**
         * Live is the number still in the table before clearing; both maps are cleared before
         * destroy runs, so a throwing destroy cannot leave stale entries behind.
         */
        public CandidateSummary close() {
            CandidateSummary summary = new CandidateSummary(registered, byHandle.size());
            List<DirichletAd> remaining = new ArrayList<>(byHandle.values());
            byHandle.clear();
            byCandidate.clear();
            for (DirichletAd candidate : remaining) {
                if (candidate == null) {
                    continue;
                }
                try {
                    candidate.destroy();
                } catch (Throwable ignored) {
                }
            }
            return summary;
        }
    }

    /**
     * The registered count is cumulative, and the live count covers candidates neither destroyed
     * nor transferred by commands.
     */
    public static final class CandidateSummary {
        final int registered;
        final int live;

        public CandidateSummary(int registered, int live) {
            this.registered = registered;
            this.live = live;
        }
    }
}
