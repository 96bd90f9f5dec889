/*
 * Describes a frame held in a ByteBuffer: the region given by offset and size, its pixel size,
 * format, rotation and row stride. copyFrom assigns every field from another frame, including the
 * buffer reference, so both frames then point at the same ByteBuffer object.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot;

import java.nio.ByteBuffer;

public class BufferFrame {
    public ByteBuffer data;

    public int offset;
    public int size;

    public int width;
    public int height;

    public int pixelFormat;

    /**
     * Degrees the picture in data is turned from upright.
     */
    public int orientation;
    /**
     * Bytes per row of data.
     */
    public int stride;

    /**
     * Drops the buffer reference and zeroes the region and size so the object can describe a new
     * frame.
     */
    public void reset() {
        this.data = null;
        this.offset = 0;
        this.size = 0;
        this.width = 0;
        this.height = 0;
        this.pixelFormat = 1;
    }


    public void copyFrom(BufferFrame rhs) {
        data = rhs.data;
        offset = rhs.offset;
        size = rhs.size;
        width = rhs.width;
        height = rhs.height;
        pixelFormat = rhs.pixelFormat;
        orientation = rhs.orientation;
        stride = rhs.stride;
    }

}
