package com.renvozo.library.camera.component.videorecorder;

/**
 * What a finished recording reports through {@link BaseVideoRecorder.RecordListener#onSkipTime}:
 * the file it was written to and how long it is.
 */
public class SkipTimeInfo {
    private final String outputPath;
    private final long durationMs;

    public SkipTimeInfo(String outputPath, long durationMs) {
        this.outputPath = outputPath;
        this.durationMs = durationMs;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
