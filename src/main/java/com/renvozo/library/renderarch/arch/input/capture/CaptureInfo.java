package com.renvozo.library.renderarch.arch.input.capture;

/**
 * What a captured picture was taken with.
 */
public class CaptureInfo {
    /**
     * True when the picture comes from the front camera.
     */
    public boolean isFrontCamera;
    /**
     * Time of the camera frame the picture was read from, in milliseconds.
     */
    public long timestampMs;
}
