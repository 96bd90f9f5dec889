package com.renvozo.library.camera.component.videorecorder.queue;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Holds encoded frames that come before their output can take them (a muxer starts only once every
 * track's format is known), then writes them in order. At most {@code bufferCount} frames are held;
 * past that the oldest is dropped.
 *
 * @param <T> the output the frames are written to
 */
public abstract class EncodedFrameQueue<T> {

    private final int bufferCount;
    private final ArrayDeque<ByteBuffer> frames = new ArrayDeque<>();
    /**
     * Paired with frames by position; both are always added and polled together.
     */
    private final ArrayDeque<MediaCodec.BufferInfo> infos = new ArrayDeque<>();

    public EncodedFrameQueue(int bufferCount) {
        this.bufferCount = bufferCount;
    }

    /**
     * Copies the valid range of an encoder output buffer to be written later.
     */
    public synchronized void enqueue(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // When full, the oldest frame goes to make room, so the newest bufferCount frames are
        // kept.
        if (frames.size() >= bufferCount) {
            frames.poll();
            infos.poll();
        }
        ByteBuffer copy = ByteBuffer.allocate(bufferInfo.size);
        // Moves the source buffer's position and limit to the valid range; the caller sees them
        // changed.
        buffer.position(bufferInfo.offset);
        buffer.limit(bufferInfo.offset + bufferInfo.size);
        copy.put(buffer);
        copy.flip();
        // The copy starts at offset 0, so the held info records offset 0.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        frames.add(copy);
        infos.add(info);
    }

    /**
     * Writes every held frame to {@code out}, oldest first, and empties the queue.
     */
    public synchronized void flush(T out) {
        while (!frames.isEmpty()) {
            write(out, frames.poll(), infos.poll());
        }
    }

    /**
     * Writes one encoded frame to the output.
     */
    protected abstract void write(T out, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
}
