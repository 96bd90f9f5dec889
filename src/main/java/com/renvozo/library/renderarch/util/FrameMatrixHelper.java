/*
 * Maps orientation angles in degrees to rotation matrices held in ArchConstants.
 * getOrientationMatrix picks an ORIENTATION matrix for the source angle, while getDeviceMatrix
 * picks a ROTATION matrix for the device angle, shifted by a quarter turn when useBackCamera is 2.
 * Only the exact values 0, 90, 180 and 270 are accepted; any other value yields null and logs an
 * error when debug logging is on, so callers must check the result for null.
 */
package com.renvozo.library.renderarch.util;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.ArchConstants;

/**
 * provide OesToRgb matrices that operate lower-left based Texture.
 *
 * 图片矩阵变换函数
 */
public class FrameMatrixHelper {
    /**
     * return OesToRgb matrices that operate lower-left based Texture.
     */
    public static float[] getOrientationMatrix(int srcOrientation) {
        float[] matrix;
        // The returned array is the ArchConstants field itself, so writing into it would change it
        // for every caller.
        switch (srcOrientation) {
            case 0:
                matrix = ArchConstants.ORIENTATION_0_MATRIX;
                break;
            case 90:
                matrix = ArchConstants.ORIENTATION_90_MATRIX;
                break;
            case 180:
                matrix = ArchConstants.ORIENTATION_180_MATRIX;
                break;
            case 270:
                matrix = ArchConstants.ORIENTATION_270_MATRIX;
                break;
            // Angles are not normalized, so values such as -90 or 360 land here and give null.
            default:
                matrix = null;
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow("FrameMatrixHelper", "invalid orientation");
                }
        }
        return matrix;
    }

    /**
     * return OesToRgb matrices that operate lower-left based Texture.
     */
    public static float[] getDeviceMatrix(int useBackCamera, int deviceOrientation) {
        float[] matrix;
        // In this branch the mapping is offset by a quarter turn: device 0 gives the 90 matrix, 90
        // gives 180, 180 gives 270, and 270 wraps round to 0.
        if (useBackCamera == 2) //一般不可能进入该分支, CameraInfo.CAMERA_FACING_FRONT的值为1
        {
            switch (deviceOrientation) {
                case 0:
                    matrix = ArchConstants.ROTATION_90_MATRIX;
                    break;
                case 90:
                    matrix = ArchConstants.ROTATION_180_MATRIX;
                    break;
                case 180:
                    matrix = ArchConstants.ROTATION_270_MATRIX;
                    break;
                case 270:
                    matrix = ArchConstants.ROTATION_0_MATRIX;
                    break;
                default:
                    matrix = null;
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow("FrameMatrixHelper", "invalid deviceOrientation");
                    }
            }
        } else {
            // Any other useBackCamera value, 0 and 1 included, maps each device angle to the
            // rotation matrix of the same angle.
            switch (deviceOrientation) {
                case 0:
                    matrix = ArchConstants.ROTATION_0_MATRIX;
                    break;
                case 90:
                    matrix = ArchConstants.ROTATION_90_MATRIX;
                    break;
                case 180:
                    matrix = ArchConstants.ROTATION_180_MATRIX;
                    break;
                case 270:
                    matrix = ArchConstants.ROTATION_270_MATRIX;
                    break;
                default:
                    matrix = null;
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow("FrameMatrixHelper", "invalid deviceOrientation");
                    }
            }
        }
        return matrix;
    }
}
