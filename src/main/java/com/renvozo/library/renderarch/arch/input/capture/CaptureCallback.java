package com.renvozo.library.renderarch.arch.input.capture;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

/**
 * Receives the pictures a capture reads from the render thread. The bitmap is null when reading
 * failed; rotation is the device orientation in degrees at capture time.
 */
public abstract class CaptureCallback {

    /**
     * The camera frame as it came in, before the effect renderers; sent only when asked for.
     */
    public abstract void onOriginalCaptured(@Nullable Bitmap bitmap, int rotation, CaptureInfo info);

    /**
     * The frame after every effect renderer, as the preview shows it.
     */
    public abstract void onEffectCaptured(@Nullable Bitmap bitmap, int rotation, CaptureInfo info);
}
