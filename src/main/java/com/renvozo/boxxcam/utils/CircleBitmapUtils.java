package com.renvozo.boxxcam.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * 圆形图片裁剪
 */
public class CircleBitmapUtils {

    /**
     * Scales the centre square of the bitmap to a circle of the given radius on a transparent
     * square of side 2 * radius; the source is recycled when asked.
     */
    public static Bitmap cropCircle(Bitmap source, int radius, boolean recycle) {
        int diameter = radius * 2;
        int side = Math.min(source.getWidth(), source.getHeight());
        // Example: a 200x100 source with radius 40 gives diameter 80 and side 100, so the scale is
        // 0.8. The translate of (-50, 0) moves the centre square to the origin, and the scale then
        // maps it onto 0..80.
        float scale = diameter * 1f / side;
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
        // postScale applies after the translate, so the shift is in source pixels and is not
        // scaled.
        matrix.postScale(scale, scale);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Bitmap result = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawCircle(radius, radius, radius, paint);
        if (recycle && result != source) {
            source.recycle();
        }
        return result;
    }
}
