/*
 * Groups one frame's data, in byte-array and ByteBuffer form, with its bounds, size, mirroring, a
 * caller tag and timings. reset clears only the two frames and the tag, and the other fields keep
 * their values.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.frame.TimingRecorder;

public class FrameRecord {
    public boolean ready;
    public final ByteArrayFrame byteFrame = new ByteArrayFrame();
    public final BufferFrame bufferFrame = new BufferFrame();

    public final RectF bounds = new RectF();
    public int width;
    public int height;
    public boolean mirrored;

    public Object tag;
    public TimingRecorder timings;

    public void reset() {
        byteFrame.reset();
        bufferFrame.reset();
        tag = null;
    }

}
