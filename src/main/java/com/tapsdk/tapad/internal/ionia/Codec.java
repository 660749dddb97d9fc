/*
 * Little-endian binary encoding for length-prefixed messages. It handles u32, u64, byte arrays
 * with a u32 length prefix, and UTF-8 strings stored as such byte arrays. parseEnvelope strips an
 * 8-byte status/length header from a server body and exposes the payload through a Reader. Writer
 * builds messages in the same layout. Reader throws CodecException on short or inconsistent data,
 * whereas parseEnvelope returns null.
 */
package com.tapsdk.tapad.internal.ionia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class Codec {

    public static final class CodecException extends RuntimeException {
        public CodecException(String msg) {
            super(msg);
        }
    }

    /**
     * 服务端返回的外层信封：[u32 status][u32 len][payload..]
     */
    public static final class Envelope {
        final int status;
        final byte[] payload; // len bytes

        public Envelope(int status, byte[] payload) {
            this.status = status;
            this.payload = payload;
        }

        public Reader reader() {
            return new Reader(payload);
        }
    }

    /**
     * 解析外层信封
     */
    public static Envelope parseEnvelope(byte[] body) {
        // The length is read as a signed int, so a prefix at or above 2^31 looks negative and is
        // rejected. Bytes past len are ignored; for example, a 14-byte body with len 4 yields a
        // 4-byte payload.
        if (body == null || body.length < 8) return null;
        ByteBuffer bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int status = bb.getInt();
        int len = bb.getInt();
        if (len < 0 || len > bb.remaining()) return null;
        byte[] payload = new byte[len];
        bb.get(payload);
        return new Envelope(status, payload);
    }

    public static final class Writer {
        private byte[] buf;
        private int pos;

        public Writer() {
            this(64);
        }

        public Writer(int initialCapacity) {
            // The buffer is never smaller than 16 bytes, so the doubling in ensure always makes
            // progress.
            int cap = Math.max(16, initialCapacity);
            buf = new byte[cap];
            pos = 0;
        }

        /**
         * Grows to at least double the current size or to the exact need, whichever is larger. For
         * example, with a 16-byte buffer, pos 14 and add 8, need is 22 and the new capacity is
         * max(32, 22) = 32.
         */
        private void ensure(int add) {
            int need = pos + add;
            if (need <= buf.length) return;
            int newCap = Math.max(buf.length * 2, need);
            byte[] n = new byte[newCap];
            System.arraycopy(buf, 0, n, 0, pos);
            buf = n;
        }

        /**
         * Writes the low 32 bits least significant first, so 0x01020304 becomes 04 03 02 01, and a
         * negative int writes the same bits as its unsigned value.
         */
        public Writer writeU32(int v) {
            ensure(4);
            buf[pos++] = (byte) (v & 0xFF);
            buf[pos++] = (byte) ((v >>> 8) & 0xFF);
            buf[pos++] = (byte) ((v >>> 16) & 0xFF);
            buf[pos++] = (byte) ((v >>> 24) & 0xFF);
            return this;
        }

        public Writer writeU64(long v) {
            ensure(8);
            buf[pos++] = (byte) (v & 0xFF);
            buf[pos++] = (byte) ((v >>> 8) & 0xFF);
            buf[pos++] = (byte) ((v >>> 16) & 0xFF);
            buf[pos++] = (byte) ((v >>> 24) & 0xFF);
            buf[pos++] = (byte) ((v >>> 32) & 0xFF);
            buf[pos++] = (byte) ((v >>> 40) & 0xFF);
            buf[pos++] = (byte) ((v >>> 48) & 0xFF);
            buf[pos++] = (byte) ((v >>> 56) & 0xFF);
            return this;
        }

        /**
         * Null is written as a zero length, so a reader gets back an empty array, never null.
         */
        public Writer writeBytes(byte[] b) {
            byte[] data = (b != null) ? b : new byte[0];
            writeU32(data.length);
            ensure(data.length);
            System.arraycopy(data, 0, buf, pos, data.length);
            pos += data.length;
            return this;
        }

        public Writer writeStr(String s) {
            String t = (s != null) ? s : "";
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            return writeBytes(b);
        }

        /**
         * Returns a trimmed copy and leaves pos untouched, so further writes extend the same
         * message.
         */
        public byte[] finish() {
            byte[] out = new byte[pos];
            System.arraycopy(buf, 0, out, 0, pos);
            return out;
        }
    }

    public static final class Reader {
        private final ByteBuffer buf;

        public Reader(byte[] data) {
            if (data == null) throw new CodecException("data is null");
            buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        public int remaining() {
            return buf.remaining();
        }

        /**
         * The value comes back signed, so stored values above 2^31-1 read as negative numbers.
         */
        public int readU32() {
            if (buf.remaining() < 4) throw new CodecException("u32 underrun");
            return buf.getInt(); // LE
        }

        public long readU64() {
            if (buf.remaining() < 8) throw new CodecException("u64 underrun");
            return buf.getLong(); // LE
        }

        public byte[] readBytes() {
            int n = readU32();
            // Needed because readU32 is signed; a huge length prefix would otherwise reach the
            // array allocation.
            if (n < 0) throw new CodecException("negative length: " + n);
            if (n > buf.remaining()) {
                throw new CodecException("length " + n + " > remaining " + buf.remaining());
            }
            byte[] out = new byte[n];
            buf.get(out);
            return out;
        }

        /**
         * Bytes that are not valid UTF-8 are replaced with U+FFFD by the String constructor
         * instead of raising an error.
         */
        public String readStr() {
            byte[] b = readBytes();
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    private Codec() {
    }
}
