// Stand-in for the face SDK's MTFaceDetector (native face detection library, not served). It keeps
// the settings it is given and detects no face in any image: every detect call returns an empty
// list.
package com.renvozo.face.detect;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.feature.MTAttributeDetector;

import java.util.ArrayList;

/**
 * Finds faces in camera frames and tracks them from frame to frame.
 */
public class MTFaceDetector {
    private MTFaceDetectMode detectMode;
    private ArrayList<MTAttributeDetector> attributeDetectors = new ArrayList<>();
    private int faceLimit;
    private float scoreThreshold;
    private int detectInterval;
    private float smoothThreshold;

    /**
     * Detects faces in image, using detectImage (a grey copy of it) for the search.
     */
    public ArrayList<MTFaceFeature> detect(MTImage image, MTImage detectImage, Object options) {
        return new ArrayList<>();
    }

    public ArrayList<MTFaceFeature> detect(MTImage image, Object options) {
        return new ArrayList<>();
    }

    /**
     * The attribute detectors run when a face with a new id appears.
     */
    public void setAttrDetectorsWorkWhenFaceIdChanged(ArrayList<MTAttributeDetector> detectors) {
        attributeDetectors = detectors;
    }

    public void setDetectMode(MTFaceDetectMode mode) {
        detectMode = mode;
    }

    /**
     * Forgets the tracked faces.
     */
    public void reset() {
    }

    public void setFaceLimit(int limit) {
        faceLimit = limit;
    }

    public void setScoreThreshold(float threshold) {
        scoreThreshold = threshold;
    }

    public void setDetectInterval(int interval) {
        detectInterval = interval;
    }

    public void setSmoothThreshold(float threshold) {
        smoothThreshold = threshold;
    }

    public enum MTFaceDetectMode {
        MTFACE_MODE_VIDEO_FD_FA_NORMAL
    }
}
