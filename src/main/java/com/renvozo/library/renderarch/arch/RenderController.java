package com.renvozo.library.renderarch.arch;

/**
 * Switches the camera input's rendering: while stopped, camera frames are taken off the surface
 * texture but not rendered, so the outputs keep the last frame.
 */
public class RenderController {
    /**
     * volatile, so a change is seen by a thread that reads isStopped without a lock.
     */
    private volatile boolean stopped;

    public void resumeRender() {
        stopped = false;
    }

    public void stopRender() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
