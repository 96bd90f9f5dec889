package com.renvozo.library.renderarch.util;

/**
 * Limit the render frame rate that goes through it.
 */

public class FrameRateLimiter {
    private int maxFps; //How many frames are permitted in 1 second;

    private int frameCount = 0;
    private long windowStartMs = 0;

    public FrameRateLimiter(int maxFrameRate) {
        maxFps = maxFrameRate;
    }

    public void setMaxFps(int maxFrameRate) {
        maxFps = maxFrameRate;
    }

    /**
     * A limit of 0 or less blocks every frame rather than disabling the limit.
     */
    public boolean shouldRender() {
        if (maxFps <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (frameCount == 0) {
            windowStartMs = now;
        }

        // With fewer than two recorded frames there is no meaningful average, so a huge interval
        // is used and rendering is allowed.
        long averageFrameInterval = 100000L;
        if (frameCount > 1) {
            averageFrameInterval = (now - windowStartMs) / frameCount;
        }

        // Integer division: at maxFps 30 the target is 33 ms, so rendering is allowed when frames
        // average at least 33 ms apart.
        return averageFrameInterval >= (1000 / maxFps);
    }

    public void recordFrame() {
        if (maxFps <= 0) {
            return;
        }

        frameCount++;

        // The count restarts after 2×maxFps frames, which starts a new averaging window on the
        // next shouldRender call.
        if (frameCount > maxFps * 2) {
            frameCount = 0;
        }
    }
}
