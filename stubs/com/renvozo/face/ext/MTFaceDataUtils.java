// Stand-in for the face SDK's MTFaceDataUtils (native face detection library, not served): the
// brightness measure is done in Java on the frame given.
package com.renvozo.face.ext;

import android.graphics.RectF;

/**
 * Helpers on camera frames for face data.
 */
public class MTFaceDataUtils {

    /**
     * Average luma (0-255) of the Y plane of an NV21/grey frame over rect (in pixels, clipped to
     * the frame); rows are stride bytes apart. 0 when the rect holds no pixel of the frame.
     */
    public static int calculateAvgBrightness(byte[] data, int width, int height, int stride, RectF rect) {
        int left = Math.max(0, (int) rect.left);
        int top = Math.max(0, (int) rect.top);
        int right = Math.min(width, (int) Math.ceil(rect.right));
        int bottom = Math.min(height, (int) Math.ceil(rect.bottom));
        long sum = 0;
        long count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                sum += data[y * stride + x] & 0xff;
                count++;
            }
        }
        return count == 0 ? 0 : (int) (sum / count);
    }
}
