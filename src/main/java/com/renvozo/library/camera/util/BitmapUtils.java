/*
 * Camera and bitmap helpers that read the hardware support level of the first camera, rotate or
 * uniformly scale bitmaps through a Matrix, and open this app's system settings page. The two
 * bitmap methods follow one pattern. They reject a null or recycled source and return the source
 * itself when there is nothing to do. Otherwise they build a new bitmap, recycle the source if
 * asked, and time the work through DebugLog. Both return null when allocation fails with
 * OutOfMemoryError, so callers must handle a null result.
 */
package com.renvozo.library.camera.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;

public class BitmapUtils {
    /**
     * Returns -1 below API 21, when there are no camera ids, or on any exception; otherwise it
     * returns the level of the first listed camera only.
     */
    public static int getHardwareLevel(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                CameraManager manager = (CameraManager) context.getSystemService("camera");
                String[] cameraIdList = manager.getCameraIdList();
                if (cameraIdList != null && cameraIdList.length > 0) {
                    return ((Integer) manager.getCameraCharacteristics(cameraIdList[0]).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)).intValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Nullable
    public static Bitmap rotateBitmap(Bitmap srcBitmap, float rotation, boolean recycleSrcBitmap) {
        if (srcBitmap == null || srcBitmap.isRecycled()) {
            return null;
        }
        // An exact zero returns the same instance, so recycleSrcBitmap is ignored here and the
        // caller still owns one bitmap.
        if (rotation == 0.0f) {
            return srcBitmap;
        }
        long startTime = System.currentTimeMillis();
        Bitmap newBitmap = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            newBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            // Recycling only when the result is a distinct object keeps the returned bitmap valid;
            // on OutOfMemoryError this line is never reached, so the source stays alive.
            if (recycleSrcBitmap && newBitmap != srcBitmap) {
                srcBitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow("MTCameraUtils", "Failed to rotate bitmap: " + e.getMessage());
            }
        } finally {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("MTCameraUtils", "Rotate bitmap: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
        return newBitmap;
    }

    @Nullable
    public static Bitmap scaleBitmap(Bitmap srcBitmap, int destWidth, int destHeight, boolean recycleSrcBitmap) {
        if (srcBitmap == null || srcBitmap.isRecycled()) {
            return null;
        }
        if (destWidth == 0 && destHeight == 0) {
            return srcBitmap;
        }
        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();
        // Scales only when the aspect ratios match exactly as floats. For 1920x1080 to 960x540
        // both sides give 1.777... and the scale is 0.5, while 1920x1080 to 1000x540 returns the
        // source unchanged. A zero destHeight alone gives an infinite ratio and also returns the
        // source.
        if ((((float) bitmapWidth) * 1.0f) / ((float) bitmapHeight) != (((float) destWidth) * 1.0f) / ((float) destHeight)) {
            return srcBitmap;
        }
        // One factor serves both axes, which holds because the ratios were checked equal above.
        float scale = (((float) destWidth) * 1.0f) / ((float) bitmapWidth);
        long startTime = System.currentTimeMillis();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap newBitmap = null;
        try {
            newBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            if (recycleSrcBitmap && newBitmap != srcBitmap) {
                srcBitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow("MTCameraUtils", "Failed to scale bitmap: " + e.getMessage());
            }
        } finally {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("MTCameraUtils", "scale bitmap: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
        return newBitmap;
    }

    public static void openAppSettings(Activity context) {
        // Points the settings intent at this app through its "package:" URI.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
