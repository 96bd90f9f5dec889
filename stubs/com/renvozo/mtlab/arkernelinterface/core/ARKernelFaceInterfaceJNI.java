// Stand-in for the AR kernel's face data holder (native ARKernel library, not served): keeps the
// face data written into it.
package com.renvozo.mtlab.arkernelinterface.core;

import android.graphics.RectF;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Face data for the AR kernel, per face index.
 */
public class ARKernelFaceInterfaceJNI {
    private int faceCount;
    private int detectWidth;
    private int detectHeight;
    private final SparseIntArray faceIds = new SparseIntArray();
    private final SparseArray<RectF> faceRects = new SparseArray<>();
    private final SparseIntArray pointCounts = new SparseIntArray();
    private final SparseArray<float[]> landmarks = new SparseArray<>();
    private final SparseIntArray genders = new SparseIntArray();
    private final SparseIntArray ages = new SparseIntArray();
    private final SparseIntArray races = new SparseIntArray();

    public void setFaceCount(int count) {
        faceCount = count;
    }

    public void setDetectSize(int width, int height) {
        detectWidth = width;
        detectHeight = height;
    }

    public void setFaceID(int index, int faceId) {
        faceIds.put(index, faceId);
    }

    public void setFaceRect(int index, float left, float top, float width, float height) {
        faceRects.put(index, new RectF(left, top, left + width, top + height));
    }

    public void setPointCount2D(int index, int count) {
        pointCounts.put(index, count);
    }

    /**
     * The points (x0, y0, x1, y1, ...) are copied: callers reuse the array.
     */
    public void setFacialLandmark2D(int index, float[] points) {
        landmarks.put(index, points.clone());
    }

    public void setGender(int index, int gender) {
        genders.put(index, gender);
    }

    public void setAge(int index, int age) {
        ages.put(index, age);
    }

    public void setRace(int index, int race) {
        races.put(index, race);
    }
}
