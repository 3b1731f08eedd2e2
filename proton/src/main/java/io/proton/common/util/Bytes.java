/*
 * Converts ints and longs to and from big-endian byte arrays, and strings to and from UTF-8. The
 * readers work in place on the caller's array with no checks of their own; checkOverflow is the
 * separate range check.
 */
package io.proton.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Big-endian conversions between primitives and bytes.
 */
public class Bytes {

    private Bytes() {
    }

    public static byte[] toBytes(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static byte[] toBytes(long v) {
        byte[] b = new byte[8];
        // Fills from the last byte backwards, eight bits per step, so b[0] holds the top byte:
        // 258L gives six zeros, then 1, then 2.
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static int toInt(byte[] b, int off) {
        // Masking with 0xFF stops sign extension, so byte 0x80 adds 128 rather than setting every
        // high bit.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static long toLong(byte[] b, int off) {
        return (toInt(b, off) & 0xFFFFFFFFL) << 32 | (toInt(b, off + 4) & 0xFFFFFFFFL);
    }

    public static byte toByte(byte[] b, int off) {
        return b[off];
    }

    public static String toString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    /**
     * Throws NullPointerException for a null buffer and IndexOutOfBoundsException when
     * [off, off+len) is not within it.
     */
    public static void checkOverflow(byte[] buf, int off, int len) {
        Objects.checkFromIndexSize(off, len, Objects.requireNonNull(buf, "buf").length);
    }
}
