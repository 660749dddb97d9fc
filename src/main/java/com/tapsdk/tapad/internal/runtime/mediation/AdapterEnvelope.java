/*
 * Parses a whole adapter trace into immutable frames in one pass. decodeTrace checks the magic and
 * frame count, then reads each frame's fixed 26-byte header followed by its handle and payload. It
 * rejects over-long counts, truncated input and trailing bytes with IllegalArgumentException. Each
 * AdapterEnvelope only holds one frame's decoded fields.
 */
package com.tapsdk.tapad.internal.runtime.mediation;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One adapter command frame of a scheduler trace. A trace (little-endian) is the magic "DRAT", a
 * u32 frame count, then per frame: u16 opcode, u16 ad format, i64 attempt id, i64 sequence number,
 * u16 handle length, u32 payload length, the UTF-8 ad handle and the payload.
 */
public final class AdapterEnvelope {
    /**
     * The declared count is capped before the list is pre-sized, so a large u32 count cannot force
     * a huge allocation.
     */
    private static final int MAX_FRAMES = 4096;

    private final int opcode;
    private final int adFormat;
    private final long attemptId;
    private final long sequenceNo;
    private final String adHandle;
    private final byte[] payload;

    private AdapterEnvelope(int opcode, int adFormat, long attemptId, long sequenceNo, String adHandle, byte[] payload) {
        this.opcode = opcode;
        this.adFormat = adFormat;
        this.attemptId = attemptId;
        this.sequenceNo = sequenceNo;
        this.adHandle = adHandle;
        this.payload = payload;
    }

    /** Throws IllegalArgumentException for any malformed trace, so a bad trace is never half read. */
    public static List<AdapterEnvelope> decodeTrace(byte[] trace) {
        // Eight bytes is the minimum: four magic bytes plus the count. A trace of exactly those 8
        // bytes with count 0 yields an empty list.
        if (trace == null || trace.length < 8 || trace[0] != 'D' || trace[1] != 'R' || trace[2] != 'A' || trace[3] != 'T') {
            throw new IllegalArgumentException("not an adapter trace");
        }
        ByteBuffer in = ByteBuffer.wrap(trace).order(ByteOrder.LITTLE_ENDIAN);
        in.position(4);
        // Masked to read the u32 as unsigned; otherwise a count of 2^31 or more would turn
        // negative and slip past the limit check.
        long count = in.getInt() & 0xffffffffL;
        if (count > MAX_FRAMES) {
            throw new IllegalArgumentException("too many frames");
        }
        try {
            List<AdapterEnvelope> frames = new ArrayList<>((int) count);
            // A frame with a 3-byte handle and a 10-byte payload takes 2+2+8+8+2+4 header bytes
            // plus 3+10, which is 39 bytes.
            for (int i = 0; i < count; i++) {
                // getShort is signed, so the u16 fields are masked to 0..65535.
                int opcode = in.getShort() & 0xffff;
                int adFormat = in.getShort() & 0xffff;
                long attemptId = in.getLong();
                long sequenceNo = in.getLong();
                // The handle array is at most 65535 bytes. A handle longer than the bytes left
                // surfaces as BufferUnderflowException from the bulk get.
                byte[] handle = new byte[in.getShort() & 0xffff];
                long payloadLength = in.getInt() & 0xffffffffL;
                // Checked before allocation so an oversized u32 never reaches the int cast. The
                // remaining count still includes the unread handle bytes, so a payload that fits
                // only without the handle is caught by the bulk get instead.
                if (payloadLength > in.remaining()) {
                    throw new IllegalArgumentException("truncated frame");
                }
                byte[] payload = new byte[(int) payloadLength];
                // Handle bytes precede the payload within a frame.
                in.get(handle).get(payload);
                frames.add(new AdapterEnvelope(opcode, adFormat, attemptId, sequenceNo,
                        new String(handle, StandardCharsets.UTF_8), payload));
            }
            // The trace must end exactly after its last frame.
            if (in.hasRemaining()) {
                throw new IllegalArgumentException("trailing bytes");
            }
            return Collections.unmodifiableList(frames);
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("truncated trace");
        }
    }

    public int getOpcode() {
        return opcode;
    }

    public int getAdFormat() {
        return adFormat;
    }

    public long getAttemptId() {
        return attemptId;
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    public String getAdHandle() {
        return adHandle;
    }

    /**
     * Returns the internal array itself, so a caller's writes show through this envelope.
     */
    public byte[] getPayload() {
        return payload;
    }
}
