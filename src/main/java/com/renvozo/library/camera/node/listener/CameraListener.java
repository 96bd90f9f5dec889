package com.renvozo.library.camera.node.listener;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.listener.BaseListener;

/**
 * Camera events, told by MTCamera on the main thread in the order they happen: open, preview
 * start, first frame, preview stop, close; a switch brackets a close and the next open.
 */
public interface CameraListener extends BaseListener {

    /**
     * The current aspect ratio: the one the camera opens with, and the new one after a change.
     */
    void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio);

    /**
     * Both ratios are given so a listener can tell what changed; onAspectRatioSet reports the new
     * one.
     */
    void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after);

    /**
     * Sizes, flash or exposure of the opened camera changed.
     */
    void onCameraInfoChanged(@NonNull MTCamera.CameraInfo info);

    /**
     * The first event in the order above; info describes the camera just opened.
     */
    void onCameraOpened(@NonNull MTCamera camera, @NonNull MTCamera.CameraInfo info);

    void onCameraError(@NonNull String error);

    void onCameraOpenFailed(@NonNull String error);

    void onCameraClosed();

    void onPreviewStarted();

    /**
     * Follows onPreviewStarted once a frame has come from the camera.
     */
    void onFirstFrameAvailable();

    void onPreviewStopping();

    void onPreviewStopped();

    /**
     * A switch to the other facing begins; the current camera is about to close.
     */
    void onCameraSwitching();

    /**
     * The camera of the other facing is open.
     */
    void onCameraSwitched();

    void onCameraClosing();

    void onPreviewStarting();
}
