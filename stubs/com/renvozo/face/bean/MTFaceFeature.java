// Stand-in for the face SDK's MTFaceFeature (native face detection library, not served): the plain
// data of one detected face.
package com.renvozo.face.bean;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Map;

/**
 * One detected face: its tracking id, its bounds and landmarks in image pixels, and the scores of
 * the attribute detectors keyed by attribute name (MTFACE_ATTR_GENDER_male, MTFACE_ATTR_AGE, ...).
 */
public class MTFaceFeature {
    public int ID;

    public RectF faceBounds;

    public PointF[] facePoints;

    public Map<String, Float> attributes;
}
