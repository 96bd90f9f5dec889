/*
 * Records an H.264 video track from frames drawn on a codec input surface, and an optional AAC
 * track from PCM pushed through onAudioData, into one MP4 file written by MediaMuxer. Calls run
 * prepare, then start, then notifyFrame for each frame and onAudioData for each audio buffer, then
 * stop; prepare creates the codecs, surface and muxer, and stop releases them. Each notifyFrame or
 * onAudioData drains its codec while holding one shared lock. Encoded samples pass through a
 * bounded queue that holds them until every track's format is known and the muxer starts, and
 * after that the queue is flushed on each sample.
 */
package com.renvozo.library.camera.component.videorecorder.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.renvozo.library.camera.component.videorecorder.AudioRecordProcessor;
import com.renvozo.library.camera.component.videorecorder.queue.MediaMuxerEncodedFrameQueue;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.Size2;

import java.nio.ByteBuffer;

/**
 * Encodes the frames drawn on its input surface (H.264) and the PCM the audio processor hands it
 * (AAC) into an MP4 file. Frames that come before the muxer can start wait in encoded-frame
 * queues.
 */
@TargetApi(18)
public class VideoEncoder implements AudioRecordProcessor.AudioDataListener {
    private static final String TAG = "VideoEncoder";
    /**
     * Each queue holds at most 64 encoded frames while the muxer waits; past that the oldest are
     * dropped, so a long wait for the other track's format loses the start of a stream.
     */
    private static final int QUEUE_SIZE = 64;

    /**
     * Guards the codecs, queues, formats and muxer state, which the frame thread (notifyFrame),
     * the audio thread (onAudioData) and the callers of start and stop all touch.
     */
    private final Object lock = new Object();
    private final MediaMuxerEncodedFrameQueue videoQueue = new MediaMuxerEncodedFrameQueue(QUEUE_SIZE);
    private final MediaMuxerEncodedFrameQueue audioQueue = new MediaMuxerEncodedFrameQueue(QUEUE_SIZE);
    /**
     * Shared by every drain call, all of which run while holding lock.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private RecordListener recordListener;
    private StateListener stateListener;
    private boolean enabled;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private final Size2 videoSize = new Size2();
    private int frameRate = 30;
    private int sampleRate;
    private int channelCount;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * False until startMuxerWhenReady adds the tracks and starts the muxer; until then drain only
     * queues samples.
     */
    private boolean muxerStarted;
    /**
     * Volatile so notifyFrame and onAudioData can check it before taking the lock; they check
     * again inside because stop may clear it in between.
     */
    private volatile boolean recording;
    /**
     * PCM bytes queued to the audio codec since start; the audio timestamps are derived from it.
     */
    private long audioBytes;
    private volatile long recordedUs;

    public void initialize() {
        videoSize.set(0, 0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRecordListener(RecordListener listener) {
        this.recordListener = listener;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public Size2 getVideoSize() {
        return videoSize;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /** Recorded time in microseconds of wall time, as the frames report it. */
    public long getRecordedUs() {
        return recordedUs;
    }

    /**
     * Sets up the encoders and the muxer; {@link RecordListener#onRecordPrepare} gets 0 on
     * success and -1 on failure. With a sample rate of 0 no audio track is made.
     */
    public void prepare(String outputPath, int width, int height, int videoBitrate, int orientationHint,
                        int sampleRate, int channelCount, int audioBitrate) {
        // Stays 0 unless a step below throws.
        int result = 0;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only after configure and before start.
            inputSurface = videoCodec.createInputSurface();
            videoSize.set(width, height);
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            // A sample rate of 0 or less leaves audioCodec null, which makes stop, onAudioData and
            // startMuxerWhenReady treat the recording as video only.
            if (sampleRate > 0) {
                MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
                audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audio.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            // The muxer gets its tracks later, once the encoders report their output formats.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientationHint);
        } catch (Exception e) {
            DebugLog.logError(TAG, "prepare failed", e);
            // Frees whatever was already created, so a failed prepare leaves no codec, surface or
            // muxer open.
            release();
            result = -1;
        }
        if (recordListener != null) {
            recordListener.onRecordPrepare(result);
        }
    }

    /** Starts encoding and asks the frame source to start drawing. */
    public void start() {
        synchronized (lock) {
            // Needs a successful prepare: a failed one leaves videoCodec null.
            videoCodec.start();
            if (audioCodec != null) {
                audioCodec.start();
            }
            // Reset on each start so a new recording waits for fresh formats.
            videoFormat = null;
            audioFormat = null;
            muxerStarted = false;
            audioBytes = 0;
            recordedUs = 0;
            recording = true;
        }
        if (recordListener != null) {
            recordListener.onRecordStart(0);
        }
        if (enabled && stateListener != null) {
            stateListener.onVideoShouldStart();
        }
    }

    /**
     * Called for each frame the source handles: a drawn frame carries its presentation time, a
     * dropped one -1. Both report the wall time recorded so far.
     */
    public void notifyFrame(long presentationTimeUs, long realTimeUs) {
        if (!recording) {
            return;
        }
        // Math.max keeps the recorded time from going back if a frame reports an earlier wall
        // time.
        recordedUs = Math.max(recordedUs, realTimeUs);
        // A dropped frame (-1) skips the drain but still updates recordedUs and reports progress.
        if (presentationTimeUs >= 0) {
            synchronized (lock) {
                if (!recording) {
                    return;
                }
                drain(videoCodec, videoQueue, true, false);
            }
        }
        if (recordListener != null) {
            // Both values go out in milliseconds: 1,500,000 µs is reported as 1500.
            recordListener.onRecordProgress(realTimeUs / 1000, recordedUs / 1000);
        }
    }

    /** Stops the frame source, ends both streams and closes the file. */
    public void stop() {
        if (!recording) {
            return;
        }
        if (stateListener != null) {
            // The frame source is told to stop before the lock is taken, so no new frames reach
            // the surface while the end of stream is signalled.
            stateListener.onVideoShouldStop();
        }
        int result = 0;
        synchronized (lock) {
            // Cleared inside the lock, so a notifyFrame or onAudioData waiting on it sees false
            // and returns instead of using codecs that release is about to free.
            recording = false;
            try {
                videoCodec.signalEndOfInputStream();
                // Waits up to 10 ms per pass, for at most 100 passes, for the buffer flagged end
                // of stream.
                drain(videoCodec, videoQueue, true, true);
                if (audioCodec != null) {
                    // The audio end is marked by an empty input buffer flagged END_OF_STREAM,
                    // timed after the last audio sent; if no input buffer frees within 10 ms no
                    // end flag is queued, and the drain ends only after its 100 passes.
                    int index = audioCodec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        audioCodec.queueInputBuffer(index, 0, 0, audioPresentationUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    drain(audioCodec, audioQueue, false, true);
                }
                // MediaMuxer.stop throws if the muxer never started, which happens when a format
                // never arrived.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, "stop failed", e);
                result = -1;
            }
            // Runs on both the normal and the failed path, so the codecs, surface and muxer are
            // freed either way.
            release();
        }
        if (recordListener != null) {
            // onRecordStop gets 0 or -1; onRecordFinish follows in both cases.
            recordListener.onRecordStop(result);
            recordListener.onRecordFinish();
        }
    }

    @Override
    public void onAudioData(byte[] buffer, int bufferLength, int sampleSize) {
        // These checks come before the lock: empty buffers and video-only recordings are ignored.
        if (!recording || audioCodec == null || bufferLength <= 0) {
            return;
        }
        synchronized (lock) {
            if (!recording) {
                return;
            }
            // Waits up to 10 ms for an input buffer; if none frees, this PCM is dropped and
            // audioBytes is not advanced, so the next timestamp carries on with no gap.
            int index = audioCodec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = audioCodec.getInputBuffer(index);
                input.clear();
                // PCM beyond the input buffer's room is cut off and not counted in audioBytes.
                int length = Math.min(bufferLength, input.remaining());
                input.put(buffer, 0, length);
                audioCodec.queueInputBuffer(index, 0, length, audioPresentationUs(), 0);
                audioBytes += length;
            }
            // Non-blocking: takes whatever audio output is ready and returns.
            drain(audioCodec, audioQueue, false, false);
        }
    }

    @Override
    public void onRecordStart() {
    }

    @Override
    public void onRecordError() {
    }

    @Override
    public void onRecordStop() {
    }

    private long audioPresentationUs() {
        // Counts 2 bytes per sample: 88200 bytes at 44100 Hz mono give 88200 * 1000000 / (2 *
        // 44100 * 1) = 1,000,000 µs.
        return audioBytes * 1000000L / (2L * sampleRate * channelCount);
    }

    /**
     * Moves what the codec has encoded to the muxer, or to the queue while the muxer waits for
     * the other track's format. With {@code untilEnd} it keeps going until the end of the stream.
     */
    private void drain(MediaCodec codec, MediaMuxerEncodedFrameQueue queue, boolean video, boolean untilEnd) {
        // Capped at 100 passes, so a codec that never reaches end of stream cannot hold the lock
        // indefinitely; at 10 ms per empty wait this is about one second.
        for (int tries = 0; tries < 100; tries++) {
            // Timeout 0 for the per-frame drains, so they never block; 10 ms when draining to the
            // end.
            int index = codec.dequeueOutputBuffer(bufferInfo, untilEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (video) {
                    videoFormat = codec.getOutputFormat();
                } else {
                    audioFormat = codec.getOutputFormat();
                }
                startMuxerWhenReady();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // Codec config buffers are skipped because their data is already in the format
                // given to addTrack; empty buffers carry nothing to write.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    // Every sample goes through the queue, so samples written after the muxer
                    // starts stay in order behind those held before it.
                    queue.enqueue(output, bufferInfo);
                    if (muxerStarted) {
                        queue.flush(muxer);
                    }
                }
                // Given back to the codec only after enqueue has copied the data.
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxerWhenReady() {
        // Tracks can't be added after the muxer starts, so it waits for the video format and, when
        // there is an audio codec, the audio format too.
        if (muxerStarted || videoFormat == null || (audioCodec != null && audioFormat == null)) {
            return;
        }
        videoQueue.setTrackIndex(muxer.addTrack(videoFormat));
        if (audioFormat != null) {
            audioQueue.setTrackIndex(muxer.addTrack(audioFormat));
        }
        muxer.start();
        muxerStarted = true;
        // Writes the samples held while the formats were pending, video first, then audio.
        videoQueue.flush(muxer);
        audioQueue.flush(muxer);
    }

    private void release() {
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            try {
                muxer.release();
            } catch (IllegalStateException e) {
                DebugLog.logError(TAG, "muxer release failed", e);
            }
            muxer = null;
        }
    }

    /** Recording progress and results. */
    public interface RecordListener {
        void onRecordPrepare(int result);

        void onRecordProgress(long progress, long duration);

        void onRecordFinish();

        void onRecordStart(int result);

        void onRecordStop(int result);
    }

    /** Tells the frame source when to draw into the input surface. */
    public interface StateListener {
        void onVideoShouldStart();

        void onVideoShouldStop();
    }
}
