package com.renvozo.library.analytics.sdk.codec.wire;

import java.io.Flushable;
import java.io.IOException;

/**
 * 输出接口.
 */
public abstract class PackWriter implements Flushable {
    public abstract void writeDouble(double value) throws IOException;

    public abstract void writeInt32(int value) throws IOException;

    public abstract void writeInt64(long value) throws IOException;

    public abstract void writeBytes(ByteString value) throws IOException;

    public void writeString(CharSequence value) throws IOException {
        // A ByteString keeps its encoded bytes. Other CharSequences go through toString and the
        // String overload, which subclasses may replace. A null value throws NullPointerException.
        if (value instanceof ByteString) {
            writeBytes((ByteString) value);
        } else {
            writeString(value.toString());
        }
    }

    public void writeString(String value) throws IOException {
        // Encodes to UTF-8 through ByteString, then writes through writeBytes.
        ByteString str = new ByteString(value);
        writeBytes(str);
    }

    public abstract void writeRawVarint32(int value) throws IOException;

    public abstract void writeRawVarint64(long value) throws IOException;

    public abstract void writeRawBytes(byte[] value, int offset, int length) throws IOException;

    public abstract void finish() throws IOException;

    public abstract void reset();

    public abstract void release();

    public abstract void clear();

    public abstract void flushBuffer() throws IOException;

    /**
     * Writes the branch index of a nullable value: 0 for absent, 1 for present.
     */
    public void writeFlag(int index) throws IOException {
        writeInt32(index);
    }

    /**
     * Starts an array; the item count follows through writeLength.
     */
    public void beginArray() {
    }

    /**
     * Starts a map; the entry count follows through writeLength.
     */
    public void beginMap() {
    }

    /**
     * Starts one item of an array or map.
     */
    public void beginEntry() {
    }

    /**
     * Writes the count of the block of items that follows; an empty block writes nothing.
     */
    public void writeLength(int count) throws IOException {
        // Zero or negative counts write nothing, so a block never begins with the zero that
        // endArray and endMap use as terminator.
        if (count > 0) {
            // The count goes through writeInt64 while the terminator goes through writeInt32. In
            // AbstractCodedOutput both become the same zigzag varint for small values.
            writeInt64(count);
        }
    }

    /**
     * Ends an array with a zero count.
     */
    public void endArray() throws IOException {
        writeInt32(0);
    }

    /**
     * Ends a map with a zero count.
     */
    public void endMap() throws IOException {
        writeInt32(0);
    }
}
