/*
 * Plain holder for one frame slot: sequence, index, active flag, timestamp, id, frame flags and
 * the frame in both data forms.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot;

public class FrameSlot {
    public int sequence;

    public int index;

    public boolean active;

    public long timestampMs;

    public int frameId;

    public final FrameInfo info = new FrameInfo();

    public final ByteArrayFrame byteFrame = new ByteArrayFrame();
    public final BufferFrame bufferFrame = new BufferFrame();

}
