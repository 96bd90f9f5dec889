// Stand-in for the face SDK's MTAttributeDetector (native face detection library, not served): an
// attribute detector of one kind that the face detector runs on new faces.
package com.renvozo.face.detect.feature;

/**
 * Detects one attribute (race, gender or age) of a face.
 */
public class MTAttributeDetector {
    private final MTAttributeType type;

    public MTAttributeDetector(MTAttributeType type) {
        this.type = type;
    }

    public enum MTAttributeType {
        RACE,
        GENDER,
        AGE
    }
}
