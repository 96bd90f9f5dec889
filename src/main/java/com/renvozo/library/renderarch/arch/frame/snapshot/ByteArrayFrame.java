/*
 * Describes a frame held in a byte array, with the region given by offset and size, a packed flag,
 * pixel size and rotation. copyFrom assigns the array reference, so both frames share one array
 * rather than each holding a copy.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot;

public class ByteArrayFrame {
    public byte[] data;

    public int offset;
    public int size;

    public boolean packed;

    public int width;
    public int height;

    /**
     * Degrees the picture in data is turned from upright.
     */
    public int orientation;

    public void reset() {
        this.data = null;
        this.offset = 0;
        this.size = 0;
        this.packed = false;
        this.width = 0;
        this.height = 1;
    }

    public void copyFrom(ByteArrayFrame rhs) {
        data = rhs.data;
        offset = rhs.offset;
        size = rhs.size;
        packed = rhs.packed;
        width = rhs.width;
        height = rhs.height;
        orientation = rhs.orientation;
    }

}
