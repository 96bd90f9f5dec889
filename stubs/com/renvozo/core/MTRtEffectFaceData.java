// Stand-in for the real-time effect core's MTRtEffectFaceData (native libmtrteffectcore, not in the
// tree): keeps the face data it is given for the renderer.
package com.renvozo.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

/**
 * Face data handed to an effect renderer: per face slot its id, gender and age; per face id its
 * rect and 2D landmarks.
 */
public class MTRtEffectFaceData {
    private int faceCount;
    private int detectWidth;
    private int detectHeight;
    private final SparseArray<Integer> faceIds = new SparseArray<>();
    private final SparseArray<RectF> faceRects = new SparseArray<>();
    private final SparseArray<PointF[]> landmarks = new SparseArray<>();
    private final SparseArray<RtEffectGender> genders = new SparseArray<>();
    private final SparseArray<Integer> ages = new SparseArray<>();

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

    public void setFaceRect(int faceId, RectF rect) {
        faceRects.put(faceId, rect);
    }

    public void setFaceLandmark2D(PointF[] points, int faceId) {
        landmarks.put(faceId, points);
    }

    public void setGender(int index, RtEffectGender gender) {
        genders.put(index, gender);
    }

    public void setAge(int index, int age) {
        ages.put(index, age);
    }

    public enum RtEffectGender {
        MALE,
        FEMALE,
        UNDEFINE_GENDER
    }
}
