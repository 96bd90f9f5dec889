/*
 * Maps PackWriter's typed writes onto raw varints and length-prefixed byte runs, and leaves the
 * actual sink to subclasses through the raw methods and writeNull. The lifecycle hooks do nothing,
 * except finish and flushBuffer, which each emit one null marker.
 */
package com.renvozo.library.analytics.sdk.codec.wire;

import java.io.IOException;

/**
 * 本地编码输出.
 */
public abstract class AbstractCodedOutput extends PackWriter {

    @Override
    public void release() {

    }

    @Override
    public void flushBuffer() throws IOException {
        writeNull();
    }

    @Override
    public void clear() {
    }

    @Override
    public void finish() throws IOException {
        writeNull();
    }

    @Override
    public void reset() {
    }

    @Override
    public void writeInt32(int value) throws IOException {
        writeRawVarint32(value);
    }

    @Override
    public void writeInt64(long value) throws IOException {
        writeRawVarint64(value);
    }

    @Override
    public void writeBytes(ByteString value) throws IOException {
        writeByteArray(value.getBytes(), 0, value.size());
    }

    @Override
    public void writeString(String s) throws IOException {
        int length = s.length();
        // An empty string writes only the null marker instead of a zero length; in
        // StreamCodedOutput that marker is the byte 0, the same byte a zigzag length of 0
        // produces.
        if (length == 0) {
            writeNull();
            return;
        }
        // The prefix is the UTF-8 byte count, not the char count: "é" writes length 2 followed by
        // two bytes.
        byte[] bytes = s.getBytes("UTF-8");
        writeRawVarint32(bytes.length);
        writeRawBytes(bytes, 0, bytes.length);
    }

    public void writeByteArray(byte[] value, int offset, int length) throws IOException {
        if (length == 0) {
            writeNull();
            return;
        }
        writeRawVarint32(length);
        writeRawBytes(value, offset, length);
    }

    protected abstract void writeNull() throws IOException;

}
