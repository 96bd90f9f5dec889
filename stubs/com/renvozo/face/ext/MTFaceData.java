// Stand-in for the face SDK's MTFaceData (native face detection library, not served): the faces
// found in one image, as given.
package com.renvozo.face.ext;

import android.graphics.RectF;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The faces detected in one image and the size of the image they were detected in.
 */
public class MTFaceData {
    private final MTImage image;
    private final ArrayList<MTFaceFeature> faceFeatures;
    private int detectWidth;
    private int detectHeight;

    public MTFaceData(MTImage image, ArrayList<MTFaceFeature> faceFeatures) {
        this.image = image;
        this.faceFeatures = faceFeatures;
    }

    public void setDetectWidth(int width) {
        detectWidth = width;
    }

    public void setDetectHeight(int height) {
        detectHeight = height;
    }

    public int getDetectWidth() {
        return detectWidth;
    }

    public int getDetectHeight() {
        return detectHeight;
    }

    public int getFaceCounts() {
        return faceFeatures == null ? 0 : faceFeatures.size();
    }

    public ArrayList<MTFaceFeature> getFaceFeautures() {
        return faceFeatures;
    }

    /**
     * The faces as the detector gave them, bounds and points in pixels of the detect image.
     */
    public ArrayList<MTFaceFeature> getFaceFeaturesOriginal() {
        return faceFeatures;
    }

    /**
     * Each face's bounds as fractions (0 to 1) of the detect width and height.
     */
    public List<RectF> getFaceRects() {
        List<RectF> rects = new ArrayList<>();
        for (int i = 0; i < getFaceCounts(); i++) {
            RectF bounds = faceFeatures.get(i).faceBounds;
            rects.add(new RectF(bounds.left / detectWidth, bounds.top / detectHeight,
                    bounds.right / detectWidth, bounds.bottom / detectHeight));
        }
        return rects;
    }
}
