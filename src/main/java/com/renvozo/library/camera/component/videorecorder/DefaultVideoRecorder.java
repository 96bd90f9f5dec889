package com.renvozo.library.camera.component.videorecorder;

/**
 * Recorder type 0. This build has one way to record, the render pipeline's encoder, so the
 * default recorder records as {@link CustomVideoRecorder} does.
 */
public class DefaultVideoRecorder extends CustomVideoRecorder {

    /**
     * Package-private, so instances are made only through RecorderBuilder in this package.
     */
    DefaultVideoRecorder(RecorderBuilder builder) {
        super(builder);
    }
}
