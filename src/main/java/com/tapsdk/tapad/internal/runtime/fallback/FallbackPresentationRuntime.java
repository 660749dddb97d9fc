/*
 * Turns controller events into native calls and parses the fixed-size, little-endian binary reply
 * into an EffectBatch. start and each event method give the native side a fresh 64-byte output
 * buffer. decodeResult checks the byte count it returns, and decode validates the header, the
 * effect records and their allowed order before any batch reaches the controller. Any native
 * throwable, bad count or malformed reply becomes a DispatchException. The class keeps no state
 * between calls.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import com.tapsdk.tapad.CoreMessageFormatter;

import java.util.Arrays;

/**
 * Stateless boundary to the Rust fallback presentation state machine.
 */
final class FallbackPresentationRuntime {

    /**
     * State codes carried in the batch header, shared with the controller's State mapping.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_PRESENTING = 1;
    static final int STATE_TERMINAL = 2;

    /**
     * Effect opcodes; decode accepts only these three, each with a 4-byte payload.
     */
    static final int EFFECT_ARM_WATCHDOG = 1;
    static final int EFFECT_RENDER_BUILTIN = 2;
    static final int EFFECT_TERMINATE = 3;

    /**
     * Terminal reason codes 1 through 6. validTerminalReason relies on them being contiguous.
     */
    static final int TERMINAL_CLOSED = 1;
    static final int TERMINAL_WATCHDOG = 2;
    static final int TERMINAL_INVALID_SPEC = 3;
    static final int TERMINAL_ASSET_UNAVAILABLE = 4;
    static final int TERMINAL_RENDERER_FAILED = 5;
    static final int TERMINAL_DESTROYED = 6;

    public static final class Effect {
        final int opcode;
        final int value;

        public Effect(int opcode, int value) {
            this.opcode = opcode;
            this.value = value;
        }
    }

    /**
     * The effects array is copied on construction, so later changes to the caller's array do not
     * reach the batch. Effect itself is immutable.
     */
    public static final class EffectBatch {
        final int state;
        final Effect[] effects;

        public EffectBatch(int state, Effect[] effects) {
            this.state = state;
            this.effects = java.util.Arrays.copyOf(effects, effects.length);
        }
    }

    /**
     * status is -1 for failures found on the Java side; otherwise it is the non-positive count
     * returned by the native call.
     */
    public static final class DispatchException extends Exception {
        final int status;

        public DispatchException(int status) {
            super(CoreMessageFormatter.format("fallback Rust dispatch failed: ", status));
            this.status = status;
        }

        public DispatchException(int status, Throwable cause) {
            super(CoreMessageFormatter.format("fallback Rust dispatch failed: ", status), cause);
            this.status = status;
        }
    }

    private FallbackPresentationRuntime() {}

    /**
     * Rejects a null or empty spec before touching native code. The native side gets its own copy
     * of the spec and writes into a fresh 64-byte buffer. The reply must also pass
     * validStartBatch.
     */
    public static EffectBatch start(
            int instanceId,
            int surfaceId,
            long startWallMs,
            byte[] specBytes
    ) throws DispatchException {
        if (specBytes == null || specBytes.length == 0) {
            throw new DispatchException(-1);
        }
        byte[] output = new byte[64];
        int written;
        try {
            written = nativeStart(
                    instanceId,
                    surfaceId,
                    startWallMs,
                    java.util.Arrays.copyOf(specBytes, specBytes.length),
                    output
            );
        } catch (Throwable throwable) {
            throw new DispatchException(
                    -1,
                    throwable
            );
        }
        return decodeResult(written, output, true);
    }

    /**
     * Each event method passes its own fixed event code to the shared native entry point. Only
     * close sends a value: the visible time in milliseconds.
     */
    public static EffectBatch watchdog(int instanceId, int surfaceId)
            throws DispatchException {
        return event(instanceId, surfaceId, 4, 0);
    }

    public static EffectBatch close(int instanceId, int surfaceId, int visibleElapsedMs)
            throws DispatchException {
        return event(instanceId, surfaceId, 2, visibleElapsedMs);
    }

    public static EffectBatch rendererFailed(int instanceId, int surfaceId)
            throws DispatchException {
        return event(instanceId, surfaceId, 3, 0);
    }

    public static EffectBatch destroy(int instanceId, int surfaceId)
            throws DispatchException {
        return event(instanceId, surfaceId, 5, 0);
    }

    /**
     * Any Throwable from the native call, including Errors, is wrapped, so callers only ever see
     * DispatchException.
     */
    private static EffectBatch event(
            int instanceId,
            int surfaceId,
            int opcode,
            int value
    ) throws DispatchException {
        byte[] output = new byte[64];
        int written;
        try {
            written = nativeEvent(instanceId, surfaceId, opcode, value, output);
        } catch (Throwable throwable) {
            throw new DispatchException(
                    -1,
                    throwable
            );
        }
        return decodeResult(written, output, false);
    }

    /**
     * written is the number of reply bytes. Zero or a negative count becomes the exception status,
     * and a count beyond the 64-byte buffer is rejected. Only the written prefix is decoded, and
     * decode's IllegalArgumentException is rewrapped as a DispatchException.
     */
    private static EffectBatch decodeResult(
            int written,
            byte[] output,
            boolean requireInitialBatch
    ) throws DispatchException {
        if (written <= 0) throw new DispatchException(written);
        if (
                written > output.length
                        || written > 64
        ) {
            throw new DispatchException(-1);
        }
        try {
            EffectBatch batch = decode(java.util.Arrays.copyOf(output, written));
            if (requireInitialBatch && !validStartBatch(batch)) {
                throw malformed();
            }
            return batch;
        } catch (IllegalArgumentException throwable) {
            throw new DispatchException(
                    -1,
                    throwable
            );
        }
    }

    /**
     * A start must either begin presenting with exactly arm-watchdog then render, or end at once
     * with a single terminate. IDLE or empty batches fail.
     */
    public static boolean validStartBatch(EffectBatch batch) {
        if (batch == null) return false;
        if (batch.state == STATE_PRESENTING) {
            return batch.effects.length == 2
                    && batch.effects[0].opcode == EFFECT_ARM_WATCHDOG
                    && batch.effects[1].opcode == EFFECT_RENDER_BUILTIN;
        }
        if (batch.state == STATE_TERMINAL) {
            return batch.effects.length == 1
                    && batch.effects[0].opcode == EFFECT_TERMINATE;
        }
        return false;
    }

    /**
     * Layout, little-endian: a fixed u32 marker, a u16 equal to 1, u8 state, u8 zero, u16 effect
     * count (at most 2), u16 zero, and a u32 total length equal to the array length. Each effect
     * follows as u16 opcode, u16 zero, u32 payload length, then the payload. A present-and-render
     * reply is 16 + 2 × 12 = 40 bytes, with 40 in its length field. Trailing bytes or a wrong
     * effect order are rejected.
     */
    public static EffectBatch decode(byte[] bytes) {
        if (bytes == null || bytes.length < 16 || bytes.length > 64) throw malformed();
        Reader reader = new Reader(bytes);
        if (reader.u32() != 1481003588L || reader.u16() != 1) throw malformed();
        int state = reader.u8();
        if (!validState(state) || reader.u8() != 0) throw malformed();
        int count = reader.u16();
        if (count > 2 || reader.u16() != 0) throw malformed();
        long length = reader.u32();
        if (length != bytes.length) throw malformed();
        Effect[] effects = new Effect[count];
        for (int index = 0; index < count; index++) {
            int opcode = reader.u16();
            if (reader.u16() != 0) throw malformed();
            long payloadLength = reader.u32();
            if (payloadLength > Integer.MAX_VALUE) throw malformed();
            byte[] payload = reader.bytes((int) payloadLength);
            // Watchdog delays must lie between 1 and Integer.MAX_VALUE. A zero delay is rejected,
            // while a render duration of 0 is allowed.
            if (opcode == EFFECT_ARM_WATCHDOG && payload.length == 4) {
                long value = readU32(payload, 0);
                if (value == 0 || value > Integer.MAX_VALUE) throw malformed();
                effects[index] = new Effect(opcode, (int) value);
            } else if (opcode == EFFECT_RENDER_BUILTIN && payload.length == 4) {
                long value = readU32(payload, 0);
                if (value > Integer.MAX_VALUE) throw malformed();
                effects[index] = new Effect(opcode, (int) value);
            } else if (opcode == EFFECT_TERMINATE && payload.length == 4) {
                // The reason sits in the first byte and the other three bytes must be zero, so
                // only values 1 to 6 pass.
                if (payload[1] != 0 || payload[2] != 0 || payload[3] != 0
                        || !validTerminalReason(payload[0] & 0xff)
                ) throw malformed();
                effects[index] = new Effect(opcode, payload[0] & 0xff);
            } else {
                throw malformed();
            }
        }
        if (!reader.finished() || !validGrammar(state, effects)) throw malformed();
        return new EffectBatch(state, effects);
    }

    /**
     * PRESENTING and TERMINAL may come back with no effects, as on later events, while IDLE never
     * carries effects.
     */
    private static boolean validGrammar(int state, Effect[] effects) {
        if (state == STATE_IDLE) return effects.length == 0;
        if (state == STATE_PRESENTING) {
            return effects.length == 0 || effects.length == 2
                    && effects[0].opcode == EFFECT_ARM_WATCHDOG
                    && effects[1].opcode == EFFECT_RENDER_BUILTIN;
        }
        return effects.length == 0 || effects.length == 1
                && effects[0].opcode == EFFECT_TERMINATE;
    }

    private static boolean validState(int state) {
        return state == STATE_IDLE || state == STATE_PRESENTING || state == STATE_TERMINAL;
    }

    private static boolean validTerminalReason(int reason) {
        return reason >= TERMINAL_CLOSED && reason <= TERMINAL_DESTROYED;
    }

    /**
     * Builds the value low byte first: bytes 0x10, 0x00, 0x00, 0x00 give 16. Masking with 0xffL
     * keeps sign bits out, so the result always falls in 0 to 2^32−1.
     */
    private static long readU32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    private static IllegalArgumentException malformed() {
        return new IllegalArgumentException("malformed fallback effect batch");
    }

    private static native int nativeStart(
            int instanceId,
            int surfaceId,
            long startWallMs,
            byte[] specBytes,
            byte[] output
    );

    private static native int nativeEvent(
            int instanceId,
            int surfaceId,
            int opcode,
            int value,
            byte[] output
    );

    /**
     * Sequential cursor over the reply; every read returns a copy and advances offset.
     */
    public static final class Reader {
        private final byte[] bytes;
        private int offset;

        public Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        public int u8() {
            return bytes(1)[0] & 0xff;
        }

        public int u16() {
            byte[] value = bytes(2);
            return (value[0] & 0xff) | ((value[1] & 0xff) << 8);
        }

        public long u32() {
            return readU32(bytes(4), 0);
        }

        public byte[] bytes(int length) {
            // Comparing against bytes.length - length avoids overflow in offset + length. A
            // negative or overlong read throws the malformed error.
            if (length < 0 || offset > bytes.length - length) throw malformed();
            byte[] value = java.util.Arrays.copyOfRange(bytes, offset, offset + length);
            offset += length;
            return value;
        }

        public boolean finished() {
            return offset == bytes.length;
        }
    }
}
