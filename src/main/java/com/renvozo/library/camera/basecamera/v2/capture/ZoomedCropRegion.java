/*
 * Computes a centred crop rectangle for a zoom factor and supplies it as a value source. The zoom
 * is clamped to the range from 1 to maxZoom. Each side of the active area is divided by the zoom
 * factor, which keeps the aspect ratio.
 */
package com.renvozo.library.camera.basecamera.v2.capture;

import android.graphics.Rect;

import com.renvozo.library.camera.util.DebugLog;

public class ZoomedCropRegion implements com.renvozo.library.camera.basecamera.v2.util.ValueSource<Rect> {

    private Rect cropRegion;
    private final Rect activeRect;
    private float maxZoom;

    public ZoomedCropRegion(Rect activeRect, float maxZoom) {
        this.activeRect = activeRect;
        this.maxZoom = maxZoom;
        setZoom(1.0f);
    }

    /**
     * Returns the clamped zoom actually applied; with maxZoom 4, an input of 6 yields 4 and an
     * input of 0.5 yields 1.
     */
    public float setZoom(float valueIn) {
        float value = valueIn;

        if (value > maxZoom) {
            value = maxZoom;
        }
        if (value < 1.0f) {
            value = 1.0f;
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ZoomedCropRegion", "setZoom Value : " + value);
        }

        // Only the width and height of activeRect are used, so the crop is relative to (0,0). For
        // example, 4000x3000 at zoom 2 gives centre (2000,1500), half sizes 1000 and 750, and a
        // crop of (1000,750,3000,2250).
        int centerX = activeRect.width() / 2;
        int centerY = activeRect.height() / 2;
        int deltaXHalf = (int) (0.5f * activeRect.width() / value);
        int deltaYHalf = (int) (0.5f * activeRect.height() / value);
        int maxX = centerX + deltaXHalf;
        int minX = centerX - deltaXHalf;
        int maxY = centerY + deltaYHalf;
        int minY = centerY - deltaYHalf;
        cropRegion = new Rect(minX, minY, maxX, maxY);
        return value;
    }

    @Override
    public Rect getValue() {
        return getCropRegion();
    }

    public Rect getCropRegion() {
        return cropRegion;
    }
}
