/*
 * Holds per-frame setup: size, timestamp, geometry buffers, parameters, frame flags and bounds.
 * reset clears the prepared flag and the nested parameter and flag state. Width, height,
 * timestamp, vertexBuffers and bounds keep their values.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot.state;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.frame.snapshot.FrameInfo;

public class FrameSetup {
    public int width;
    public int height;
    public long timestamp;
    public final VertexBuffers vertexBuffers = new VertexBuffers();
    public final ParamState paramState = new ParamState();
    public final FrameInfo frameInfo = new FrameInfo();
    public final RectF bounds = new RectF();
    public boolean prepared;

    public void reset() {
        prepared = false;
        paramState.reset();
        frameInfo.reset();
    }
}
