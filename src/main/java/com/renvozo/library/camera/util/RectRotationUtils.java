package com.renvozo.library.camera.util;

import android.graphics.RectF;

public class RectRotationUtils {
    /**
     * Coordinates are normalized to 0..1, and 90 and 270 share one mapping. Example at 90:
     * (0.1,0.2,0.3,0.4) becomes (0.6,0.1,0.8,0.3).
     */
    public static void rotateRect(int rotationDegree, RectF srcRect, RectF destRect) {
        switch (rotationDegree) {
            case 90:
            case 270:
                destRect.set(1.0f - srcRect.bottom, srcRect.left, 1.0f - srcRect.top, srcRect.right);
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
