/*
 * Bundles a surface, the frame setup, the target view state and a TimingRecorder owned by this
 * bundle. reset clears all three nested parts, though the timings clear only while
 * TimingRecorder.enabled is true. surface stays set.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot.state;

import com.renvozo.library.renderarch.arch.frame.TimingRecorder;
import com.renvozo.library.renderarch.gles.surface.GlSurface;

public class RenderBundle {
    public GlSurface surface;
    public final FrameSetup setup = new FrameSetup();
    public final RenderTargetState viewState = new RenderTargetState();
    public final TimingRecorder timings = new TimingRecorder();
    public void reset() {
        timings.reset();
        setup.reset();
        viewState.reset();
    }
}
