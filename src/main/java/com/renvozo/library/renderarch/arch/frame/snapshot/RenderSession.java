package com.renvozo.library.renderarch.arch.frame.snapshot;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.frame.TimingRecorder;
import com.renvozo.library.renderarch.gles.surface.GlSurface;

/**
 * Per-render state; its flags are set outside this class.
 */
public class RenderSession {
    public final BufferFrame bufferFrame = new BufferFrame();
    public final ByteArrayFrame byteFrame = new ByteArrayFrame();
    public int viewWidth;
    public int viewHeight;
    public final RectF viewport = new RectF();
    public final FrameInfo frameInfo = new FrameInfo();
    public FrameContext renderer;
    public GlSurface surface;
    public boolean active;
    public boolean ready;
    public boolean rendering;
    public boolean paused;

    public long startTime;
    public long endTime;

    public TimingRecorder timings;

    public long timestampMs;
    public int frameId;
    /**
     * The stream the frame came from; the dispatcher only passes on frames of its target stream.
     */
    public int streamId;
    /**
     * Device orientation in degrees when the frame was taken.
     */
    public int orientation;
    /**
     * Degrees the frame's content is turned from upright.
     */
    public int frameRotation;

    /**
     * Only ready is cleared; active, rendering, paused, the renderer and the times keep their
     * values.
     */
    public void reset() {
        surface = null;
        byteFrame.reset();
        bufferFrame.reset();
        frameInfo.reset();
        ready = false;
    }

}
