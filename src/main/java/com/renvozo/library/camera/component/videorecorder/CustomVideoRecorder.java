package com.renvozo.library.camera.component.videorecorder;

import android.graphics.Bitmap;
import android.media.AudioFormat;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.component.videorecorder.encoder.EncodeTextureOutputReceiver;
import com.renvozo.library.camera.component.videorecorder.encoder.VideoEncoder;
import com.renvozo.library.camera.listener.BaseListener;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.arch.frame.WaterMarkInfo;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;

/**
 * Recorder type 1: records what the render pipeline outputs. The {@link CameraInput} among the
 * same camera's nodes draws each rendered frame into the encoder's surface through an
 * {@link EncodeTextureOutputReceiver}; the {@link AudioRecordProcessor} hands the encoder its
 * sound. Progress is reported every 100 ms, and the recording stops by itself at its maximum
 * duration.
 */
public class CustomVideoRecorder extends BaseVideoRecorder {
    private static final String TAG = "CustomVideoRecorder";
    private static final int PROGRESS_INTERVAL_MS = 100;
    private static final int DEFAULT_AUDIO_BITRATE = 128000;

    private final RecordListener listener;
    private EncodeTextureOutputReceiver receiver;
    private VideoEncoder encoder;
    private RecordParams params;
    private String outputPath;
    private boolean recording;

    /**
     * Runs on the main thread every 100 ms while recording. It ends the recording at the first
     * tick at or past the maximum, e.g. the tick at 15000 ms for a 15000 ms maximum.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            long duration = getRecordedDuration();
            if (listener != null) {
                listener.onRecordProgress(duration);
            }
            if (duration >= params.getMaxDuration()) {
                stopRecording();
            } else {
                postToMainThreadDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    CustomVideoRecorder(RecorderBuilder builder) {
        this.listener = builder.listener;
    }

    private CameraInput findCameraInput() {
        for (BaseListener node : getNodesServer().getCameraNodes()) {
            if (node instanceof CameraInput) {
                return (CameraInput) node;
            }
        }
        return null;
    }

    @Override
    public void prepare() {
        // Runs only once per recorder. Without a nodes server or a CameraInput no receiver is
        // made, and canRecord stays false.
        if (receiver != null || getNodesServer() == null) {
            return;
        }
        CameraInput cameraInput = findCameraInput();
        if (cameraInput == null) {
            return;
        }
        receiver = new EncodeTextureOutputReceiver();
        receiver.setCameraInput(cameraInput);
        encoder = receiver.getEncoder();
    }

    @Override
    public boolean canRecord() {
        prepare();
        return receiver != null && camera != null && findCameraInput().getPreviewSize() != null;
    }

    @Override
    public void startRecording(RecordParams recordParams) {
        if (recording) {
            return;
        }
        if (!canRecord()) {
            if (listener != null) {
                listener.onRecordMessage("camera not ready for recording");
            }
            return;
        }
        params = recordParams;
        MTCamera.Size previewSize = findCameraInput().getPreviewSize();
        // The frames come upright for the natural (portrait) hold, turned by the device's
        // orientation; the receiver turns them by its rotation minus the device's. A negative
        // orientation records as the device is held now, so a sideways hold gives a landscape video.
        int recordOrientation = params.getOrientation() >= 0 ? params.getOrientation() : orientation;
        boolean landscape = recordOrientation % 180 != 0;
        // Clearing the low bit makes each side even, e.g. 1081 becomes 1080. A 1920x1080 preview
        // gives 1080x1920 for portrait and 1920x1080 for landscape.
        int shortSide = Math.min(previewSize.width, previewSize.height) & ~1;
        int longSide = Math.max(previewSize.width, previewSize.height) & ~1;
        int width = landscape ? longSide : shortSide;
        int height = landscape ? shortSide : longSide;
        // Adding 360 keeps the value positive, e.g. device 0 and record 270 give (0 - 270 + 360) %
        // 360 = 90. A negative record orientation gives 0.
        receiver.setRotation((orientation - recordOrientation + 360) % 360);
        // The default is 3 bits per pixel, e.g. 1080 x 1920 x 3 = 6,220,800 bit/s.
        int videoBitrate = params.getVideoBitrate() > 0 ? params.getVideoBitrate() : width * height * 3;
        // Stays 0, with one channel, when no sound is recorded.
        int sampleRate = 0;
        int channelCount = 1;
        if (params.isRecordAudio() && audioRecorder != null) {
            // The microphone stops when the screen pauses; a recording starts it again. Without the
            // audio permission it stays off and the video is recorded without sound.
            if (!audioRecorder.isRecording()) {
                audioRecorder.startRecord();
            }
            if (audioRecorder.isRecording()) {
                sampleRate = audioRecorder.getSampleRate();
                channelCount = audioRecorder.getChannelConfig() == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
                audioRecorder.addDataListener(encoder);
            }
        }
        int audioBitrate = params.getAudioBitrate() > 0 ? params.getAudioBitrate() : DEFAULT_AUDIO_BITRATE;
        Bitmap watermark = params.getWatermark();
        receiver.setWatermarkEnabled(watermark != null);
        if (watermark != null) {
            receiver.setWatermark(new WaterMarkInfo(watermark,
                    new Size2(params.getWatermarkWidth(), params.getWatermarkHeight()), params.getWatermarkPosition()));
        }
        // The camera input already mirrors front camera frames as the preview shows them; without
        // auto mirror the recorder turns them back.
        receiver.setFlipped(cameraParams != null && "FRONT_FACING".equals(cameraParams.getFacing()) && !params.isAutoMirror());
        outputPath = buildOutputPath(params.getVideoDir(), params.getVideoName());
        encoder.prepare(outputPath, width, height, videoBitrate, 0, sampleRate, channelCount, audioBitrate);
        // A null input surface means the encoder could not be prepared. The recording does not
        // start, and only the listener hears of it.
        if (encoder.getInputSurface() == null) {
            if (listener != null) {
                listener.onRecordMessage("video encoder prepare failed");
            }
            return;
        }
        encoder.start();
        recording = true;
        if (listener != null) {
            listener.onRecordStart();
        }
        // The first progress tick comes 100 ms after the start.
        postToMainThreadDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared first, so a tick already queued returns without reporting or stopping again.
        recording = false;
        removeMainThreadCallbacks(progressRunnable);
        final long duration = getRecordedDuration();
        encoder.stop();
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "recorded " + duration + " ms to " + outputPath);
        }
        if (listener != null) {
            listener.onSkipTime(new SkipTimeInfo(outputPath));
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public long getRecordedDuration() {
        // The encoder counts microseconds, e.g. 2,500,000 us is 2500 ms. The value is 0 before
        // prepare.
        return encoder == null ? 0 : encoder.getRecordedUs() / 1000;
    }
}
