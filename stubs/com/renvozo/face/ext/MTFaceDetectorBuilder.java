// Stand-in for the face SDK's MTFaceDetectorBuilder (native face detection library, not served):
// makes the stand-in detectors; there are no models to load.
package com.renvozo.face.ext;

import android.content.Context;

import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.feature.MTAttributeDetector;

/**
 * Creates detectors with their models loaded from the application.
 */
public class MTFaceDetectorBuilder {

    public static MTFaceDetector createMTFaceDetectorWithLoader(Context context) {
        return new MTFaceDetector();
    }

    public static MTAttributeDetector createMTAttributeDetectorWithLoader(Context context,
                                                                       MTAttributeDetector.MTAttributeType type) {
        return new MTAttributeDetector(type);
    }
}
