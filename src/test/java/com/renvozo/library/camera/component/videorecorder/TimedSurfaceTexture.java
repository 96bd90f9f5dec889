package com.renvozo.library.camera.component.videorecorder;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * ShadowSurfaceTexture whose frames carry the monotonic clock time they were latched at, as a
 * camera's frames do (Robolectric's stay at 0).
 */
@Implements(SurfaceTexture.class)
public class TimedSurfaceTexture extends ShadowSurfaceTexture {
    private long timestampNs;

    @Implementation
    protected void nativeUpdateTexImage() {
        // System.nanoTime is monotonic, so each latched frame carries a later timestamp than the
        // one before, never 0.
        timestampNs = System.nanoTime();
    }

    @Implementation
    protected long nativeGetTimestamp() {
        // Until the first latch this returns 0, as Robolectric's does.
        return timestampNs;
    }
}
