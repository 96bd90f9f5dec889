/*
 * Declares the callbacks a face-driven focus component receives: a face point in view coordinates
 * with its window rect and rotated size, either plain or split into focus and metering, plus
 * attachment to a camera delegate.
 */
package com.renvozo.library.camera.focus;

import android.graphics.Rect;

import com.renvozo.library.camera.node.Node;

public interface FaceFocusListener extends Node {
    void onFaceFocusArea(int viewX, int viewY, Rect transform,
                         int rotateWidth, int rotateHeight, boolean meteringOnly);

    void onFaceFocusAreaWithMetering(int viewX, int viewY,
                                     Rect transform, int rotateWidth,
                                     int rotateHeight, boolean focus, boolean metering);

    /**
     * The first argument is the camera API version, 1 or 2.
     */
    void attach(int apiVersion, CameraDelegate delegate);


}
