// Stand-in for com.renvozo.face.detect.feature.MTAttributeDetector, a face attribute (age, gender)
// detector of the native face SDK, which is not in the tree.
package com.renvozo.face.detect.feature;

/**
 * Detects attributes of the faces the face detector finds.
 */
public class MTAttributeDetector {
}
