/*
 * Implements CameraListener by appending a short label for each lifecycle callback to a list the
 * caller supplies, so a test can assert the exact order MTCamera reports open, preview, switch,
 * aspect-ratio, error and close events in. The nodes-server and camera-info callbacks do nothing
 * and leave no entry.
 */
package com.renvozo.library.camera;

import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;

import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.CameraListener;

import java.util.List;

/**
 * Records what MTCamera tells its nodes, and sets the preview texture on open as the camera
 * input does.
 */
public class CameraEventRecorder implements CameraListener {
    /**
     * The caller's own list, appended to in callback order and read back by the test.
     */
    private final List<String> events;

    public CameraEventRecorder(List<String> events) {
        this.events = events;
    }

    @Override
    public void setNodesServer(NodesServer server) {
    }

    @Override
    public void onCameraOpened(@NonNull MTCamera camera, @NonNull MTCamera.CameraInfo info) {
        events.add("opened");
        // Every open sets a new SurfaceTexture created with texture name 0.
        camera.setPreviewTexture(new SurfaceTexture(0));
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio) {
        // Entries read "ratio " plus the ratio's toString; a change is written as "ratio <before>
        // -> <after>".
        events.add("ratio " + aspectRatio);
    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after) {
        events.add("ratio " + before + " -> " + after);
    }

    @Override
    public void onCameraInfoChanged(@NonNull MTCamera.CameraInfo info) {
    }

    @Override
    public void onCameraError(@NonNull String error) {
        // Errors and open failures carry the camera's message after a fixed prefix, so a test can
        // tell the two apart.
        events.add("error " + error);
    }

    @Override
    public void onCameraOpenFailed(@NonNull String error) {
        events.add("open failed " + error);
    }

    @Override
    public void onCameraClosed() {
        events.add("closed");
    }

    @Override
    public void onPreviewStarted() {
        events.add("started");
    }

    @Override
    public void onFirstFrameAvailable() {
        events.add("first frame");
    }

    @Override
    public void onPreviewStopping() {
        events.add("stopping");
    }

    @Override
    public void onPreviewStopped() {
        events.add("stopped");
    }

    @Override
    public void onCameraSwitching() {
        events.add("switching");
    }

    @Override
    public void onCameraSwitched() {
        events.add("switched");
    }

    @Override
    public void onCameraClosing() {
        events.add("closing");
    }

    @Override
    public void onPreviewStarting() {
        events.add("starting");
    }
}
