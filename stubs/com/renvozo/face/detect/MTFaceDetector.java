// Stand-in for com.renvozo.face.detect.MTFaceDetector, the native face detector, which is not in the
// tree: it detects no face (an empty list for every image).
package com.renvozo.face.detect;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.feature.MTAttributeDetector;

import java.util.ArrayList;

/**
 * Finds the faces in an image.
 */
public class MTFaceDetector {

    private ArrayList<MTAttributeDetector> attributeDetectors = new ArrayList<>();

    /**
     * @param image      the image the face points refer to
     * @param detectImage the image detection runs on
     */
    public ArrayList<MTFaceFeature> detect(MTImage image, MTImage detectImage, Object options) {
        return new ArrayList<>();
    }

    public ArrayList<MTFaceFeature> detect(MTImage image, Object options) {
        return new ArrayList<>();
    }

    /**
     * The attribute detectors run again whenever the id of a tracked face changes.
     */
    public void setAttrDetectorsWorkWhenFaceIdChanged(ArrayList<MTAttributeDetector> detectors) {
        attributeDetectors = detectors;
    }
}
