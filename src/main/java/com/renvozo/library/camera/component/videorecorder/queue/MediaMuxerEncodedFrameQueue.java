/*
 * Passes each encoded frame from the base EncodedFrameQueue to a MediaMuxer on one track. That
 * track is chosen by setTrackIndex and defaults to 0 until it is set. A frame the muxer rejects
 * with IllegalStateException is dropped and not retried.
 */
package com.renvozo.library.camera.component.videorecorder.queue;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaMuxer;

import com.renvozo.library.camera.util.DebugLog;

import java.nio.ByteBuffer;

/**
 * <p>
 * Media Muxer分离音视频复用的队列。
 *
 */
@TargetApi(18)
public class MediaMuxerEncodedFrameQueue extends EncodedFrameQueue<MediaMuxer> {

    private int trackIndex;

    public MediaMuxerEncodedFrameQueue(int bufferCount) {
        super(bufferCount);
    }

    /**
     * 设置写出音频时指定的音轨
     *
     * @param trackIndex 音轨索引
     */
    public void setTrackIndex(int trackIndex) {
        // Should be the index the muxer returned when the track was added, and it should be set
        // before frames are written.
        this.trackIndex = trackIndex;
    }

    /**
     * @param out        复用器
     * @param buffer     音频数据
     * @param bufferInfo 音频帧信息
     */
    @Override
    protected void write(MediaMuxer out, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        try {
            // If the muxer throws IllegalStateException, for example when it is not started or
            // already stopped, the frame is discarded and a warning is logged when debug logging
            // is on.
            out.writeSampleData(trackIndex, buffer, bufferInfo);
        } catch (IllegalStateException e) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("MediaMuxerEncodedFrameQueue", "discard some encoded packet");
            }
            e.printStackTrace();
        }
    }
}
