/*
 * Rotates a normalized rectangle by a multiple of a quarter turn and writes the result into a
 * destination RectF.
 */
package com.renvozo.library.camera.util;

import android.graphics.RectF;

public class RectRotationUtils {
    /**
     * Coordinates are normalized to 0..1. Example at 90: (0.1,0.2,0.3,0.4) becomes
     * (0.6,0.1,0.8,0.3); at 270 it becomes (0.2,0.7,0.4,0.9).
     */
    public static void rotateRect(int rotationDegree, RectF srcRect, RectF destRect) {
        // All arguments to set are read before it writes, so srcRect and destRect may be the same
        // object; 0 or any angle not listed copies the rectangle unchanged.
        switch (rotationDegree) {
            case 90:
                destRect.set(1.0f - srcRect.bottom, srcRect.left, 1.0f - srcRect.top, srcRect.right);
                return;
            case 270:
                destRect.set(srcRect.top, 1.0f - srcRect.right, srcRect.bottom, 1.0f - srcRect.left);
                return;
            case 180:
                destRect.set(1.0f - srcRect.right, 1.0f - srcRect.bottom, 1.0f - srcRect.left, 1.0f - srcRect.top);
                return;
            default:
                destRect.set(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
                return;
        }
    }
}
