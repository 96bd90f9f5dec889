// Stand-in for com.renvozo.face.bean.MTFaceFeature, a face found by the native face SDK, which is
// not in the tree. The stand-in detector finds no face, so none is ever made.
package com.renvozo.face.bean;

/**
 * One detected face.
 */
public class MTFaceFeature {
}
