package com.renvozo.library.camera;

import android.support.annotation.NonNull;

/**
 * The back camera with a 640x480 preview and its first picture size; the preview params as given.
 */
public class BackCameraStrategy extends MTCamera.CameraStrategy {
    @Override
    protected MTCamera.PreviewParams configurePreviewParams(@NonNull MTCamera.PreviewParams params) {
        // Returns the params unchanged, so the aspect ratio stays at its default.
        return params;
    }

    @Override
    protected String selectFacing(boolean isScreenLandscape, boolean isCameraRotationSupported) {
        return "BACK_FACING";
    }

    @Override
    protected MTCamera.PreviewSize selectPreviewSize(@NonNull MTCamera.CameraInfo info, MTCamera.PictureSize pictureSize) {
        return new MTCamera.PreviewSize(640, 480);
    }

    @Override
    protected MTCamera.PictureSize selectPictureSize(@NonNull MTCamera.CameraInfo info) {
        // Takes the first supported size; an empty list throws IndexOutOfBoundsException.
        // MTCameraTest takes the last one.
        return info.getSupportedPictureSizes().get(0);
    }
}
