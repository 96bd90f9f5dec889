package com.renvozo.library.camera.component.videorecorder;

/**
 * What a finished recording reports through {@link BaseVideoRecorder.RecordListener#onSkipTime}:
 * the file it was written to.
 */
public class SkipTimeInfo {
    /**
     * Set once at construction; the path is neither checked nor resolved here.
     */
    private final String outputPath;

    public SkipTimeInfo(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
