/*
 * Holds the state of one render target: a renderer context, frame data in both forms, size,
 * bounds, parameters, start and end times, four status flags, an opaque userData object and frame
 * flags. reset clears only the nested frames, parameters and flags. renderer, size, bounds, times,
 * the booleans and userData keep their values, so a caller reusing the object must set those
 * itself.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot.state;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.frame.snapshot.BufferFrame;
import com.renvozo.library.renderarch.arch.frame.snapshot.ByteArrayFrame;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameInfo;

public class RenderTargetState {
    public FrameContext renderer;
    public final ByteArrayFrame byteFrame = new ByteArrayFrame();
    public final BufferFrame bufferFrame = new BufferFrame();
    public int width;
    public int height;

    public final RectF bounds = new RectF();
    public final ParamState paramState = new ParamState();
    public long startTime;
    public long endTime;

    public boolean dirty;
    public boolean visible;
    public boolean attached;
    public boolean cleared;


    public Object userData;
    public final FrameInfo frameInfo = new FrameInfo();

    public void reset() {
        byteFrame.reset();
        bufferFrame.reset();
        paramState.reset();
        frameInfo.reset();
    }
}
