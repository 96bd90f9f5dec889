/*
 * Holds a string as its UTF-8 bytes together with the original text, so a writer can take the
 * bytes while CharSequence calls work on the text. Equality and hashing use the bytes, while
 * charAt, length and subSequence go through toString and so count UTF-16 chars, not bytes. The
 * UTF-8 codec is chosen once, when the class loads.
 */
package com.renvozo.library.analytics.sdk.codec.wire;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ByteString implements CharSequence, Comparable {

    private static final byte[] EMPTY = {};
    private static final Charset UTF_8 = Charset.forName("UTF-8");


    private static abstract class StringCodec {
        public abstract String decode(byte[] buffer, int len);

        public abstract byte[] encode(String buffer);
    }

    private static final StringCodec CODEC;

    static {
        // On a runtime whose version starts with 1.6 the charset-name overloads are used, and
        // their checked UnsupportedEncodingException is wrapped in RuntimeException; other
        // runtimes use the Charset overloads, which declare no checked exception.
        if (System.getProperty("java.version").startsWith("1.6.")) {
            CODEC = new StringCodec() {
                @Override
                public String decode(byte[] buffer, int len) {
                    try {
                        return new String(buffer, 0, len, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public byte[] encode(String buffer) {
                    try {
                        return buffer.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        } else {
            CODEC = new StringCodec() {
                @Override
                public String decode(byte[] buffer, int len) {
                    return new String(buffer, 0, len, UTF_8);
                }

                @Override
                public byte[] encode(String buffer) {
                    return buffer.getBytes(UTF_8);
                }
            };
        }
    }


    public static final byte[] encodeUtf8(String buffer) {
        return CODEC.encode(buffer);
    }

    public int compareBytes(ByteString other) {
        return 0;
    }


    private byte[] bytes;
    private int size;
    private String string;

    public byte[] getBytes() {
        return bytes;
    }

    public int size() {
        return size;
    }

    {
        // Instance initializers run before the constructor body, so bytes starts as the shared
        // empty array until the constructor replaces it.
        bytes = EMPTY;
    }

    public ByteString(String string) {
        this.bytes = encodeUtf8(string);
        // size always equals the encoded array's length; equals and hashCode read only the first
        // size bytes.
        size = bytes.length;
        this.string = string;
    }

    @Override
    public char charAt(int index) {

        return toString().charAt(index);
    }

    @Override
    public int compareTo(Object o) {
        return compareBytes((ByteString) o);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ByteString)) {
            return false;
        }
        ByteString other = (ByteString) o;
        if (size != other.size) {
            return false;
        }
        byte[] mystr = bytes;
        byte[] otherstr = other.bytes;
        for (int i = 0; i < size; i++) {
            if (mystr[i] != otherstr[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < size; i++) {
            // Bytes are signed, so a byte 0xFF adds -1; for bytes {1, 2} the hash is 31*1+2 = 33.
            h = 31 * h + bytes[i];
        }
        return h;
    }

    @Override
    public int length() {
        return toString().length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }

    @Override
    public String toString() {
        // An empty ByteString returns "" without using the codec; otherwise the text is decoded
        // only when string is not already held, and is then cached.
        if (size == 0) {
            return "";
        }
        if (string == null) {
            string = CODEC.decode(bytes, size);
        }
        return string;
    }
}
