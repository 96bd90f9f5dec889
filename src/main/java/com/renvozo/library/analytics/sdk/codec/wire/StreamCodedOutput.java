/*
 * Writes the encoder's values straight to an OutputStream: varints in zigzag form, doubles as
 * eight little-endian bytes and raw bytes unchanged. Short varints are written inline, and longer
 * ones are built in a scratch buffer that all calls on the instance share.
 */
package com.renvozo.library.analytics.sdk.codec.wire;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 流式编码.
 */
public class StreamCodedOutput extends AbstractCodedOutput {

    private OutputStream out;
    /**
     * Twelve bytes hold the ten that WireEncoder can write for a 64-bit varint.
     */
    private final byte[] buffer = new byte[12];

    StreamCodedOutput(OutputStream out) {
        setOutput(out);
    }

    StreamCodedOutput setOutput(OutputStream out) {
        if (out == null) {
            throw new NullPointerException("OutputStream cannot be null!");
        }
        this.out = out;
        return this;
    }

    @Override
    public void writeDouble(double value) throws IOException {
        byte[] buffer = new byte[8];
        int len = WireEncoder.writeDouble(value, buffer, 0);
        out.write(buffer, 0, len);
    }

    @Override
    protected void writeNull() throws IOException {
        out.write(0);
    }

    @Override
    public void writeRawVarint32(int value) throws IOException {
        // Example: 100 zigzags to 200, which needs two bytes; out.write keeps the low eight bits,
        // so it writes 0xC8 and then 1. For -1, zigzag gives 1, which is written as the single
        // byte 1.
        int encoded = (value << 1) ^ (value >> 31); // encode as zigzag
        if ((encoded & ~0x7F) == 0) {
            out.write(encoded);
        } else {
            if ((encoded & ~0x3FFF) == 0) {
                out.write(encoded | 0x80);
                out.write(encoded >>> 7);
            } else {
                // The unencoded value is passed because WireEncoder applies zigzag itself.
                int len = WireEncoder.writeVarint32(value, buffer, 0);
                out.write(buffer, 0, len);
            }
        }
    }

    @Override
    public void writeRawVarint64(long value) throws IOException {
        long encoded = (value << 1) ^ (value >> 63); // encode as zigzag
        // The inline loop runs only when the zigzag value fits in 31 bits, so an int is enough and
        // at most five bytes are written.
        if ((encoded & ~0x7FFFFFFFL) == 0) {
            int intEncoded = (int) encoded;
            while ((intEncoded & ~0x7F) != 0) {
                out.write((byte) ((intEncoded | 0x80) & 0xFF));
                intEncoded = intEncoded >>> 7;
            }
            out.write((byte) intEncoded);
        } else {
            int len = WireEncoder.writeVarint64(value, buffer, 0);
            out.write(buffer, 0, len);
        }
    }

    @Override
    public void writeRawBytes(byte[] value, int offset, int length) throws IOException {
        out.write(value, offset, length);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
