/*
 * Turns pinch-scale gestures into camera zoom changes, gated by the camera lifecycle. Camera
 * callbacks keep the opened camera and its capability info, and they toggle a lock: opening the
 * camera clears it, while closing or a failed open sets it. isTouchEnabled reports whether zoom
 * gestures apply and, when they do, fires onZoomStart. onScale multiplies the incoming scale
 * factors and, once the product moves far enough from 1, turns it into a clamped zoom step that it
 * applies and reports. onTouchReset fires onZoomEnd, and most other callbacks do nothing or
 * decline the event by returning false.
 */
package com.renvozo.library.camera.component;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.TouchListener;

public class ZoomComponent implements CameraListener, TouchListener {

    private ZoomListener zoomListener;
    /**
     * Running product of the pinch scale factors since the last zoom step; 1.0 means nothing is
     * pending. It is reset after each step and on a camera switch.
     */
    private float zoomScale = 1.0f;
    /**
     * True from closing or a failed open until the next open. While it is true, onScale still uses
     * up the accumulated scale but never calls setZoom.
     */
    private boolean zoomLocked = false;
    private boolean enabled = true;
    /**
     * When false, isTouchEnabled refuses gestures if the camera's facing is FRONT_FACING; the
     * shorter constructors pass false.
     */
    private boolean allowFrontFacing;

    private MTCamera camera;
    /**
     * Null until the first open; while it is null, onScale ignores gestures and isTouchEnabled
     * returns false.
     */
    private MTCamera.CameraInfo zoomCapability;
    private NodesServer nodesServer;

    public ZoomComponent() {
        this(null, false);
    }

    public ZoomComponent(ZoomListener zoomListener) {
        this(zoomListener, false);
    }

    public ZoomComponent(ZoomListener zoomListener, boolean allowFrontFacing) {
        this.zoomListener = zoomListener;
        this.allowFrontFacing = allowFrontFacing;
    }

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        this.nodesServer = nodesServer;
    }

    @Override
    public void onCameraError(String error) {
    }

    @Override
    public void onCameraOpenFailed(String error) {
        zoomLocked = true;
    }

    @Override
    public void onCameraOpened(MTCamera camera, MTCamera.CameraInfo zoomCapability) {
        this.camera = camera;
        this.zoomCapability = zoomCapability;
        // Each open replaces the camera and capability and unlocks zoom.
        zoomLocked = false;
    }

    @Override
    public void onCameraInfoChanged(MTCamera.CameraInfo zoomCapability) {

    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after) {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraClosing() {
        zoomLocked = true;
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onScale(float scaleFactor) {
        // Copies the fields into locals so that every check and use in this call sees the same
        // camera and capability.
        MTCamera theCamera = camera;
        MTCamera.CameraInfo theCapability = zoomCapability;
        if (theCapability != null && theCapability.isZoomSupported()) {
            float maxZoom = theCapability.getMaxZoom();
            float zoomFactor = theCapability.getCurrentZoom();
            // With maxZoom 10 the threshold is 0.1, so the product must move more than 0.1 away
            // from 1 before any zoom is tried, which absorbs small jitter.
            final float minScaleDiff = 1.0f / theCapability.getMaxZoom();
            float minZoom = theCapability.getMinZoom();
            // accumulate zoom factor
            zoomScale *= scaleFactor;
            float scaleDiff = 1.0f * zoomScale - 1.0f;
            // Once past the threshold, the accumulated scale is reset to 1 even if the zoom is
            // then refused (locked, or setZoom returns false), so that part of the gesture is
            // dropped rather than carried over.
            if (Math.abs(scaleDiff) > minScaleDiff) {
                // try to set zoom only when accumulative zoom factor is larger than minScaleDiff
                zoomScale = 1.0f;
                // Example with maxZoom 10 and current zoom 2: two factors of 1.05 give about
                // 1.1025; the first (0.05) stayed under 0.1, but the second passes, so the zoom
                // becomes 2 + 0.1025 × 10 ≈ 3.03 before clamping into [minZoom, maxZoom].
                zoomFactor = zoomFactor + scaleDiff * maxZoom;
                zoomFactor = Math.min(maxZoom, zoomFactor);
                zoomFactor = Math.max(minZoom, zoomFactor);

                // The listener hears only about values that the camera accepted while unlocked.
                if (!zoomLocked && theCamera.setZoom(zoomFactor)) {
                    if (zoomListener != null) {
                        zoomListener.onZoomChanged(zoomFactor);
                    }
                }
            }
        }
    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onPreviewStarting() {

    }

    @Override
    public void onPreviewStopping() {

    }

    @Override
    public void onCameraSwitched() {

    }

    @Override
    public void onCameraSwitching() {
        // Each camera starts from a neutral scale so the previous camera's leftover does not carry
        // over.
        zoomScale = 1.0f;
    }

    @Override
    public void onFirstFrameAvailable() {

    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isTouchEnabled() {
        MTCamera.CameraInfo theCapability = zoomCapability;
        // Refused when disabled, before any camera has opened, or when zoom is unsupported.
        if (!isEnabled() || theCapability == null || !theCapability.isZoomSupported()) {
            return false;
        }
        if ("FRONT_FACING".equals(theCapability.getFacing()) && !allowFrontFacing) {
            return false;
        }

        // Every call that reaches this point fires onZoomStart, so this query also serves as the
        // start-of-gesture signal.
        if (zoomListener != null) {
            zoomListener.onZoomStart();
        }

        return true;
    }

    @Override
    public boolean onTouchStart(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onSingleTap(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev1, MotionEvent ev2) {
        return false;
    }

    @Override
    public boolean onTouchDown(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onPinchX(MotionEvent ev1, MotionEvent ev2, float pinchX, float velocityX) {
        return false;
    }

    @Override
    public boolean onPinchY(MotionEvent ev1, MotionEvent ev2, float pinchY, float velocityY) {
        return false;
    }

    @Override
    public boolean onDoubleTapUp(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onFlingX(MotionEvent ev1, MotionEvent ev2, float velocityX, float xPixelsPerInchX) {
        return false;
    }

    @Override
    public boolean onFlingY(MotionEvent ev1, MotionEvent ev2, float velocityY, float yPixelsPerInchY) {
        return false;
    }

    @Override
    public boolean onScrollX(MotionEvent ev1, MotionEvent ev2, float distanceX, float xPixelsPerInchX) {
        return false;
    }

    @Override
    public boolean onScrollY(MotionEvent ev1, MotionEvent ev2, float distanceY, float yPixelsPerInchY) {
        return false;
    }

    @Override
    public boolean onRotate(MotionEvent ev1, MotionEvent ev2, float angle, float focusX) {
        return false;
    }

    @Override
    public void onTouchReset() {
        // Sent on every reset, even when isTouchEnabled returned false and no onZoomStart was
        // fired.
        if (zoomListener != null) {
            zoomListener.onZoomEnd();
        }
    }

    @Override
    public void onPointClick(PointF point, MotionEvent ev) {

    }

    @Override
    public boolean onTouchUp(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchMove(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchSequence(MotionEvent firstDown, MotionEvent secondDown, MotionEvent secondUp) {
        return false;
    }

    @Override
    public void onTouchMoveEnd(MotionEvent firstDown, MotionEvent lastUp, boolean isLongPress) {

    }

    @Override
    public boolean onShowPress(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent ev) {
        return false;
    }

    @Override
    public void onTouchCancel(MotionEvent ev) {
    }

    /**
     * The value passed to onZoomChanged is already clamped and was accepted by the camera.
     */
    public interface ZoomListener {

        void onZoomStart();

        void onZoomChanged(float zoomFactor);

        void onZoomEnd();

    }

}
