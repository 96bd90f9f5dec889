/*
 * Encodes doubles and zigzag varints into a caller's byte array at an offset and returns how many
 * bytes were written. The caller must leave room for 8 bytes for a double, 5 for a 32-bit varint
 * and 10 for a 64-bit one.
 */
package com.renvozo.library.analytics.sdk.codec.wire;

/**
 * 本地编码.
 */
public class WireEncoder {

    private static final int BITS_LONG_TO_INT = 32;
    private static final int BITS_PER_BYTE = 8;
    private static final int BITS_CONTINUATION = 7;

    /**
     * @param v      double value
     * @param dest   write to byte array
     * @param offset offset
     */
    public static int writeDouble(double v, byte[] dest, int offset) {
        // The low 32-bit word is written first and each word lowest byte first, which gives
        // little-endian order; the result is always 8. Example: 1.0 has bits 0x3FF0000000000000
        // and writes 00 00 00 00 00 00 F0 3F.
        long l = Double.doubleToRawLongBits(v);
        int k = 0;
        int lc = (int) l;
        int mc = (int) (l >>> BITS_LONG_TO_INT);
        dest[offset + k++] = (byte) (lc & 0xFF);// 取低位字节
        lc = lc >>> BITS_PER_BYTE;
        dest[offset + k++] = (byte) (lc & 0xFF);
        lc = lc >>> BITS_PER_BYTE;
        dest[offset + k++] = (byte) (lc & 0xFF);
        lc = lc >>> BITS_PER_BYTE;
        dest[offset + k++] = (byte) (lc & 0xFF);// 取最高位字节
        dest[offset + k++] = (byte) (mc & 0xFF);
        mc = mc >>> BITS_PER_BYTE;
        dest[offset + k++] = (byte) (mc & 0xFF);
        mc = mc >>> BITS_PER_BYTE;
        dest[offset + k++] = (byte) (mc & 0xFF);
        mc = mc >>> BITS_PER_BYTE;
        dest[offset + k++] = (byte) (mc & 0xFF);
        return k;
    }

    /**
     * @param v      int value needs to be encoded
     * @param offset offset
     * @return write bytes number
     */
    public static int writeVarint32(int v, byte[] buffer, int offset) {
        // Zigzag maps small negatives to small positives (0→0, -1→1, 1→2, -2→3), so they stay
        // short.
        v = (v << 1) ^ (v >> 31); // encoding as zig-zag
        int i = offset;
        // Each byte carries seven bits and sets its high bit when more bytes follow; after an
        // unsigned shift v is never negative, so the signed test against 0x7F is enough. Example:
        // 300 zigzags to 600, which writes 0xD8 (88 | 0x80), then 4, and returns 2.
        if ((v & ~0x7F) != 0) {
            buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
            v >>>= BITS_CONTINUATION;
            if (v > 0x7F) {
                buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                v >>>= BITS_CONTINUATION;
                if (v > 0x7F) {
                    buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                    v >>>= BITS_CONTINUATION;
                    if (v > 0x7F) {
                        buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                        v >>>= BITS_CONTINUATION;
                    }
                }
            }
        }
        // The last byte has its high bit clear, which ends the varint; the nesting allows four
        // continuation bytes plus this one, the five that 32 bits need.
        buffer[i++] = (byte) v;
        return i - offset;
    }

    /**
     * @param v      long value needs to be encoded
     * @param offset offset
     * @return write bytes number
     */
    public static int writeVarint64(long v, byte[] buffer, int offset) {
        v = (v << 1) ^ (v >> 63); // encoding as zig-zag
        int i = offset;
        // Same scheme as writeVarint32 on a long: eight levels of continuation plus the final byte
        // give at most ten bytes, enough for 64 bits after zigzag.
        if ((v & ~0x7FL) != 0) {
            buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
            v >>>= BITS_CONTINUATION;
            if (v > 0x7F) {
                buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                v >>>= BITS_CONTINUATION;
                if (v > 0x7F) {
                    buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                    v >>>= BITS_CONTINUATION;
                    if (v > 0x7F) {
                        buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                        v >>>= BITS_CONTINUATION;
                        if (v > 0x7F) {
                            buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                            v >>>= BITS_CONTINUATION;
                            if (v > 0x7F) {
                                buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                                v >>>= BITS_CONTINUATION;
                                if (v > 0x7F) {
                                    buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                                    v >>>= BITS_CONTINUATION;
                                    if (v > 0x7F) {
                                        buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                                        v >>>= BITS_CONTINUATION;
                                        if (v > 0x7F) {
                                            buffer[i++] = (byte) (((v & 0x7f) | 0x80) & 0xFF);
                                            v >>>= BITS_CONTINUATION;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        buffer[i++] = (byte) v;
        return i - offset;
    }
}
