/*
 * Delegates YUV frame conversion to YuvUtils.convert, passing every argument through unchanged and
 * in the same order.
 */
package com.renvozo.library.renderarch.util;

import android.support.annotation.RestrictTo;

import com.renvozo.library.camera.yuvutil.YuvUtils;

/**
 * the converter for yuv
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class YuvConverter {

    public static void convertYuv(byte[] src_y, byte[] src_uv, int srcStride, int dstStride, int rotation, int width, int height, boolean mirror, boolean flip, byte[] dst) {
        YuvUtils.convert(src_y, src_uv, srcStride, dstStride, rotation, width, height, mirror, flip, dst);
    }
}
