/*
 * Stand-in for the camera SDK's native YUV utility library, which is not served for this host. It
 * keeps the one member the code calls and does the conversion in Java.
 */
package com.renvozo.library.camera.yuvutil;

public class YuvUtils {

    /**
     * Copies an NV21 picture (a Y plane and an interleaved VU plane, rows srcStride bytes apart)
     * into dst as NV21 with rows dstStride bytes apart, turned clockwise by rotation degrees
     * (0, 90, 180 or 270), then mirrored left to right and/or flipped top to bottom.
     */
    public static void convert(byte[] srcY, byte[] srcUv, int srcStride, int dstStride, int rotation,
                               int width, int height, boolean mirror, boolean flip, byte[] dst) {
        boolean swap = rotation == 90 || rotation == 270;
        int dstWidth = swap ? height : width;
        int dstHeight = swap ? width : height;
        int dstUvStart = dstStride * dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int dx = mirror ? dstWidth - 1 - x : x;
                int dy = flip ? dstHeight - 1 - y : y;
                int sx;
                int sy;
                switch (rotation) {
                    case 90:
                        sx = dy;
                        sy = height - 1 - dx;
                        break;
                    case 180:
                        sx = width - 1 - dx;
                        sy = height - 1 - dy;
                        break;
                    case 270:
                        sx = width - 1 - dy;
                        sy = dx;
                        break;
                    default:
                        sx = dx;
                        sy = dy;
                }
                dst[y * dstStride + x] = srcY[sy * srcStride + sx];
                // One VU pair covers 2x2 pixels: write it once, from the block's top-left pixel.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int srcUvIndex = (sy / 2) * srcStride + (sx / 2) * 2;
                    int dstUvIndex = dstUvStart + (y / 2) * dstStride + x;
                    dst[dstUvIndex] = srcUv[srcUvIndex];
                    dst[dstUvIndex + 1] = srcUv[srcUvIndex + 1];
                }
            }
        }
    }
}
