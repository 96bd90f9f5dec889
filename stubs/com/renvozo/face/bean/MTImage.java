// Stand-in for the face SDK's MTImage (native face detection library, not served): keeps the pixels
// and their layout as given.
package com.renvozo.face.bean;

import java.nio.ByteBuffer;

/**
 * An image handed to the face detector.
 */
public class MTImage {
    private final int width;
    private final int height;
    private final Object pixels;
    private final PixelFormat format;
    private final int orientation;
    private final int stride;

    private MTImage(int width, int height, Object pixels, PixelFormat format, int orientation, int stride) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.format = format;
        this.orientation = orientation;
        this.stride = stride;
    }

    public static MTImage createImageFromFormatByteBuffer(int width, int height, ByteBuffer data,
                                                          PixelFormat format, int orientation, int stride) {
        return new MTImage(width, height, data, format, orientation, stride);
    }

    public static MTImage createImageFromFormatByteArray(int width, int height, byte[] data,
                                                         PixelFormat format, int orientation, int stride) {
        return new MTImage(width, height, data, format, orientation, stride);
    }

    public enum PixelFormat {
        RGBA,
        GRAY,
        NV21
    }
}
