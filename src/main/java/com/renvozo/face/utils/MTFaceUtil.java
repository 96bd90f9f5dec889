/*
 * Converts face-detection results between image frames: rescaling and upright rotation of whole
 * feature lists go to native routines, while EXIF orientation remapping of points and bounding
 * rectangles is done in Java. Each native list method fills a fresh output list. On missing input
 * or a non-zero native code, the caller's own list comes back instead.
 * rotateFaceDataByExifOrientation applies rotateFAPointByExifOrientation to every landmark. It
 * then passes the bounds to rotateFDRectByExifOrientation, which maps the two corners with the
 * same point routine and reorders them into a well-formed rectangle.
 */
package com.renvozo.face.utils;

import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.support.annotation.Keep;

import com.renvozo.face.bean.ImageSize;
import com.renvozo.face.bean.MTFaceFeature;

import java.util.ArrayList;

/**
 * 人脸工具类，实现人脸数据的顺时针旋转，缩放，水平翻转
 */
@Keep
public class MTFaceUtil {
    private static final String TAG = MTFaceUtil.class.getSimpleName();

    public static final int RESULT_INT_SUCCESS = 1;
    public static final int RESULT_INT_FAIL = 0;

    public static final boolean RESULT_BOOLEAN_SUCCESS = true;
    public static final boolean RESULT_BOOLEAN_FAIL = false;

    /**
     * 镜像翻转人脸点
     */
    static native int nativeMirrorFacePoints2D(final PointF[] oldFacePoints, PointF[] newFacePoints);

    /**
     * 缩放人脸数据
     */
    static native int nativeResizeFaceFeature
    (final ArrayList<MTFaceFeature> oldFaceFeatures, ArrayList<MTFaceFeature> newFaceFeatures, int oldWidth, int oldHeight, int newWidth, int newHeight);

    /**
     * 旋转人脸数据至正面人脸（缩放至最终临时图片尺寸）
     */
    static native int nativeRotateFaceFeature
    (final ArrayList<MTFaceFeature> oldFaceFeatures, ArrayList<MTFaceFeature> newFaceFeatures, int imgWidth, int imgHeight, int tmpImgWidth, int tmpImgHeight);

    /**
     * 缩放人脸检测数据
     *
     * @param tempFeature   缩放之前的人脸检测数据
     * @param tempImgSize   缩放之前的图像尺寸
     * @param targetImgSize 目标图像尺寸
     */
    public static ArrayList<MTFaceFeature> resizeFaceFeature(ArrayList<MTFaceFeature> tempFeature, ImageSize tempImgSize, ImageSize targetImgSize) {
        // A missing image size counts like empty input: the caller's list instance is returned, so
        // the caller cannot tell whether any scaling took place.
        if (tempFeature == null || tempFeature.isEmpty() || tempImgSize == null || targetImgSize == null) {
            return tempFeature;
        }

        // A new list receives the native output, so the input list stays untouched whichever
        // branch is returned.
        ArrayList<MTFaceFeature> resultFeature = new ArrayList<>();
        int result = nativeResizeFaceFeature(tempFeature, resultFeature, tempImgSize.getWidth(), tempImgSize.getHeight(), targetImgSize.getWidth(), targetImgSize.getHeight());

        // a non-zero native result keeps the input list
        return result != 0 ? tempFeature : resultFeature;
    }

    /**
     * Mutates faceData in place: each landmark slot gets a new PointF and faceBounds gets a new or
     * the same rectangle. width and height are the source image size before reorientation, and
     * faceData, its points array and its bounds must be non-null.
     */
    public static void rotateFaceDataByExifOrientation(MTFaceFeature faceData, int width, int height, int exifOrientation) {
        final int mMTFacePointsNum = faceData.facePoints.length;
        for (int i = 0; i < mMTFacePointsNum; i++) {
            faceData.facePoints[i] = rotateFAPointByExifOrientation(faceData.facePoints[i], width, height, exifOrientation);
        }

        faceData.faceBounds = rotateFDRectByExifOrientation(faceData.faceBounds, width, height, exifOrientation);
    }

    public static PointF rotateFAPointByExifOrientation(final PointF point, int width, int height, int exifOrientation) {
        // The result starts as a copy of the input, so ORIENTATION_UNDEFINED or any unlisted value
        // yields an unchanged new point rather than the caller's instance.
        PointF resultPt = new PointF(point.x, point.y);

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                resultPt.x = point.x;
                resultPt.y = point.y;
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                resultPt.x = width - point.x;
                resultPt.y = point.y;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                resultPt.x = width - point.x;
                resultPt.y = height - point.y;
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                resultPt.x = point.x;
                resultPt.y = height - point.y;
                break;

            // Transpose, rotate 90, transverse and rotate 270 swap the axes, so their output lies
            // in a frame height wide and width high.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                resultPt.x = point.y;
                resultPt.y = point.x;
                break;

            // Example: width 100, height 50, point (10,20) gives x = 50 - 20 = 30 and y = 10, so
            // (30,10).
            case ExifInterface.ORIENTATION_ROTATE_90:
                resultPt.x = height - point.y;
                resultPt.y = point.x;
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                resultPt.x = height - point.y;
                resultPt.y = width - point.x;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                resultPt.x = point.y;
                resultPt.y = width - point.x;
                break;
        }

        return resultPt;
    }

    /**
     * Maps both corners, then reorders them so left <= right and top <= bottom after mirroring.
     * Example: FLIP_HORIZONTAL, width 100, rect (10,0,30,5) gives corner x values 90 and 70, so
     * the result is (70,0,90,5). NORMAL and any unlisted orientation return the same rect
     * instance.
     */
    public static RectF rotateFDRectByExifOrientation(RectF rect, int width, int height, int exifOrientation) {
        RectF resultRect = null;

        // Both corners are mapped even for NORMAL and unlisted orientations, whose results are
        // then ignored in favour of the original rect.
        PointF leftTop = new PointF(rect.left, rect.top);
        PointF rightBottomPt = new PointF(rect.right, rect.bottom);

        PointF leftTopResult = rotateFAPointByExifOrientation(leftTop, width, height, exifOrientation);
        PointF rightBottomResult = rotateFAPointByExifOrientation(rightBottomPt, width, height, exifOrientation);

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                resultRect = rect;
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                resultRect = new RectF(rightBottomResult.x, leftTopResult.y, leftTopResult.x, rightBottomResult.y);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                resultRect = new RectF(rightBottomResult.x, rightBottomResult.y, leftTopResult.x, leftTopResult.y);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                resultRect = new RectF(leftTopResult.x, rightBottomResult.y, rightBottomResult.x, leftTopResult.y);
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                resultRect = new RectF(leftTopResult.x, leftTopResult.y, rightBottomResult.x, rightBottomResult.y);
                break;

            // Example: width 100, height 50, rect (10,5,30,15) maps left-top to (45,10) and
            // right-bottom to (35,30), so the corners are swapped in x to give (35,10,45,30).
            case ExifInterface.ORIENTATION_ROTATE_90:
                resultRect = new RectF(rightBottomResult.x, leftTopResult.y, leftTopResult.x, rightBottomResult.y);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                resultRect = new RectF(rightBottomResult.x, rightBottomResult.y, leftTopResult.x, leftTopResult.y);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                resultRect = new RectF(leftTopResult.x, rightBottomResult.y, rightBottomResult.x, leftTopResult.y);
                break;

            default:
                resultRect = rect;
                break;

        }
        return resultRect;
    }


    /**
     * 旋转（缩放）人脸检测数据至正面
     *
     * @param tempFeature          旋转之前的检测到的所有人的人脸检测数据
     * @param tempImgWidth         旋转之前的图像宽度
     * @param tempImgHeight        旋转之前的图像高度
     * @param targetImgWidth          目标图像的宽度
     * @param targetImgHeight         目标图像的高度
     */
    public static ArrayList<MTFaceFeature> rotateFaceFeature(ArrayList<MTFaceFeature> tempFeature,
                                                             int tempImgWidth, int tempImgHeight,
                                                             int targetImgWidth, int targetImgHeight) {//用于调整所有人脸的点使人脸正面朝上

        // Null or empty input is returned as is, without a native call; the image sizes are not
        // checked here.
        if (null == tempFeature || tempFeature.isEmpty()) {
            return tempFeature;
        }

        ArrayList<MTFaceFeature> result = new ArrayList<MTFaceFeature>();
        int resultCode = nativeRotateFaceFeature(tempFeature, result, tempImgWidth, tempImgHeight, targetImgWidth, targetImgHeight);

        // a non-zero native result keeps the input list
        return resultCode != 0 ? tempFeature : result;
    }

    /**
     * Returns RESULT_INT_FAIL (0) without calling native code unless both arrays are non-null,
     * non-empty and of equal length. newFacePoints is the output array handed to the native mirror
     * routine.
     */
    public static int mirrorFacePoints2D(PointF[] oldFacePoints, PointF[] newFacePoints) {
        if (oldFacePoints == null || oldFacePoints.length <= 0 ||
                newFacePoints == null || newFacePoints.length <= 0) {
            return MTFaceUtil.RESULT_INT_FAIL;
        }
        if (oldFacePoints.length != newFacePoints.length) {
            return MTFaceUtil.RESULT_INT_FAIL;
        }
        nativeMirrorFacePoints2D(oldFacePoints, newFacePoints);

        return MTFaceUtil.RESULT_INT_SUCCESS;
    }
}
