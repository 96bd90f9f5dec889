/*
 * Writes encoded audio frames to a FileChannel as a raw ADTS stream, putting a 7-byte header
 * before each frame's payload. The base EncodedFrameQueue calls write for each queued frame, and
 * write hands the frame to writeFrame. Frames that are empty, or whose timestamp is not later than
 * the last one written, are dropped. lastPresentationTimeUs carries the last written timestamp
 * from one call to the next.
 */
package com.renvozo.library.camera.component.videorecorder.queue;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.renvozo.library.camera.component.videorecorder.encoder.audio.AdtsHeaderWriter;
import com.renvozo.library.camera.util.DebugLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <p>
 * {@link FileChannel}分离音视频复用的队列。
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class IOStreamEncodedFrameQueue extends EncodedFrameQueue<FileChannel> {

    // ADTS头长度为7字节
    private final byte[] adtsHeader = new byte[7];
    /**
     * Wraps adtsHeader, so the bytes the header writer puts into the array are the bytes this
     * buffer sends to the channel.
     */
    private final ByteBuffer headerBuffer = ByteBuffer.wrap(adtsHeader);
    /**
     * Starts at 0, so a frame with a presentation time of 0 or less is never written.
     */
    private long lastPresentationTimeUs;

    public IOStreamEncodedFrameQueue(int bufferCount) {
        super(bufferCount);
    }

    /**
     * 开放{@link EncodedFrameQueue}写帧方法，ADTS格式要每帧添加ADTS头。
     *
     * @param out            输出IO
     * @param buffer         音频数据
     * @param bufferInfo     音频帧信息
     */
    @Override
    protected void write(FileChannel out, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        writeFrame(out, buffer, bufferInfo);
    }

    /**
     * 向文件中添加每一帧音频。ADTS写入前要在每帧前添加<b>ADTS头</b>。
     *
     * @param out        输出IO
     * @param buffer     音频数据
     * @param bufferInfo 音频帧信息
     */
    private void writeFrame(FileChannel out, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // Drops empty frames and any frame not strictly later than the last written one, such as a
        // repeated timestamp, so output timestamps only increase.
        if (bufferInfo.size == 0 || lastPresentationTimeUs >= bufferInfo.presentationTimeUs) {
            return;
        }
        // The ADTS frame length counts the header too, so a 300-byte payload gives 307.
        int length = 7 + bufferInfo.size;
        // The previous write left the position at 7, so position and limit are reset here. Without
        // this, the next header write would send no bytes.
        headerBuffer.rewind();
        headerBuffer.position(0);
        headerBuffer.limit(adtsHeader.length);
        AdtsHeaderWriter.writeAdtsHeader(adtsHeader, length, 2, 4, 1);
        try {
            out.write(headerBuffer);
            // Limits the codec buffer to the frame's valid byte range, so only the payload is
            // written after the header.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            out.write(buffer);
            // Resets position and limit so the buffer can be used again for the next frame.
            buffer.clear();
            // Updated only after both writes succeed. After an IOException it keeps the old value,
            // so a later frame with the same timestamp can still be written.
            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
        } catch (IOException e) {
            // The failure is logged and swallowed, so the caller does not learn that the frame was
            // lost.
            DebugLog.logError("IOStreamEncodedFrameQueue", e.getMessage(), e);
            e.printStackTrace();
        }
    }
}
