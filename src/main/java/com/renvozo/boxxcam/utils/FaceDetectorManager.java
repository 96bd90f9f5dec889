/*
 * Holds one process-wide face detector and its attribute detectors, all created together on the
 * first getInstance call with the application context. The tracker settings are applied once in
 * the constructor, so every caller shares the same configured detector and the same attribute
 * list.
 */
package com.renvozo.boxxcam.utils;

import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.feature.MTAttributeDetector;
import com.renvozo.face.ext.MTFaceDetectorBuilder;
import com.renvozo.library.application.BaseApplication;

import java.util.ArrayList;

public class FaceDetectorManager {

    private static final String tag = FaceDetectorManager.class.getSimpleName();
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile FaceDetectorManager instance;
    private MTFaceDetector faceDetector;
    /**
     * Filled once in the constructor with race, gender and age detectors, in that order.
     */
    private ArrayList<MTAttributeDetector> attributeDetectors = new ArrayList<>();


    private FaceDetectorManager() {
        faceDetector = MTFaceDetectorBuilder.createMTFaceDetectorWithLoader(BaseApplication.getApplication());
        attributeDetectors.add(MTFaceDetectorBuilder.createMTAttributeDetectorWithLoader(BaseApplication.getApplication(), MTAttributeDetector.MTAttributeType.RACE));
        attributeDetectors.add(MTFaceDetectorBuilder.createMTAttributeDetectorWithLoader(BaseApplication.getApplication(), MTAttributeDetector.MTAttributeType.GENDER));
        attributeDetectors.add(MTFaceDetectorBuilder.createMTAttributeDetectorWithLoader(BaseApplication.getApplication(), MTAttributeDetector.MTAttributeType.AGE));
        // -- for attribute detection

        // tracker params
        faceDetector.setFaceLimit(5);
        // These settings belong to the shared detector, so changing them affects every user of the
        // singleton.
        faceDetector.setScoreThreshold(0.5f);
        faceDetector.setDetectInterval(30);
        faceDetector.setSmoothThreshold(0.8f);
    }

    public static FaceDetectorManager getInstance() {
        // The first null check avoids taking the lock once the instance exists; the second, under
        // the class lock, stops two threads from both constructing one.
        if (instance == null) {
            synchronized (FaceDetectorManager.class) {
                if (instance == null) {
                    instance = new FaceDetectorManager();
                }
            }
        }
        return instance;
    }

    public MTFaceDetector getFaceDetector() {
        return faceDetector;
    }

    public ArrayList<MTAttributeDetector> getAttributeDetectors() {
        // Returns the live list, not a copy, so a change made by one caller is seen by all.
        return attributeDetectors;
    }
}
