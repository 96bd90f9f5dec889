/*
 * Fixed zoom defaults: a ratio of 0.1225, and a step count of 1000 × 0.1225 truncated to 122.
 */
package com.renvozo.library.camera.basecamera.v2;

public class ZoomDefaults {
    private static final float ZOOM_RATIO_DEFAULT = 0.1225f;
    private static final int   BASE_ZOOM_STEP     = 1000;

    public static float getZoomRatio() {
        return ZOOM_RATIO_DEFAULT;
    }

    public static int getZoomSteps() {
        return (int) (0 + BASE_ZOOM_STEP * ZOOM_RATIO_DEFAULT);
    }
}
