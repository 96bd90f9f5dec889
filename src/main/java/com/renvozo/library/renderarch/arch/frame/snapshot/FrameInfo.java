/*
 * Carries two per-frame flags, whether the frame changed and whether it came from the front
 * camera; copyFrom copies both from another FrameInfo.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot;

public class FrameInfo extends FrameStateBase<FrameInfo> {
    public boolean dirty;
    public boolean isFrontCamera;

    public void reset() {

    }

    public void copyFrom(FrameInfo frameInfo) {
        this.dirty = frameInfo.dirty;
        this.isFrontCamera = frameInfo.isFrontCamera;
    }
}
