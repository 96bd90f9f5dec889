/*
 * Binds the preview manager to camera events. It keeps the camera while it is open and clears it
 * on close, error or a failed open. It uses that camera to report the first rendered frame through
 * the listener it gives the renderer. The remaining camera callbacks do nothing.
 */
package com.renvozo.library.camera.component.preview;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.input.output.OutputListener;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;

public class CameraPreviewManager extends BasePreviewManager implements CameraListener {
    @NonNull
    private final Handler mainHandler;//主线程的Handler对象
    /**
     * Null whenever no camera is open; a first frame rendered while it is null is not reported.
     */
    protected MTCamera mtCamera;
    private OutputListener renderConfig;

    public CameraPreviewManager(CameraPreviewBuilder cameraPreviewBuilder) {
        super(cameraPreviewBuilder);
        mainHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void onCameraOpened(MTCamera camera, MTCamera.CameraInfo info) {
        mtCamera = camera;
    }

    @Override
    public void onCameraError(String error) {
        mtCamera = null;
    }

    @Override
    public void onCameraOpenFailed(String error) {
        mtCamera = null;
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onCameraClosed() {
        mtCamera = null;
    }

    @Override
    protected String getLogTag() {
        return "MTCameraPreviewManager";
    }

    /**
     * Called from the base constructor before this class's constructor body runs. renderConfig has
     * no initializer, so the value set here survives, and every call returns the same listener.
     */
    @Override
    protected OutputListener createRenderConfig() {
        if (renderConfig == null) {
            renderConfig = new FirstFrameCallback();
        }
        return this.renderConfig;
    }

    @Override
    public void onPreviewStarting() {
    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after) {
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onPreviewStopping() {

    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onCameraSwitching() {

    }

    @Override
    public void onCameraSwitched() {

    }

    @Override
    public void onFirstFrameAvailable() {

    }

    @Override
    public void onCameraInfoChanged(MTCamera.CameraInfo info) {

    }

    @Override
    public void onCameraClosing() {

    }


    /**
     * Attached to the renderer in the base constructor; it forwards the first-frame event to the
     * camera only if one is open at that moment.
     */
    private final class FirstFrameCallback implements OutputListener {
        @Override
        public void onFirstFrameRendered() {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("MTCameraPreviewManager", "FirstFrameRenderCallback onFirstFrameRendered ");
            }
            if (mtCamera != null) {
                mtCamera.notifyFirstFrameRendered();
            }
        }
    }

    /**
     * Fixes the base builder's type parameter to this class, so the inherited setFpsEnabled
     * returns it and build() can follow in one chain.
     */
    public static class CameraPreviewBuilder extends BasePreviewManager.Builder<CameraPreviewBuilder> {
        public CameraPreviewBuilder(Object obj, int layoutId, CameraInput mtCameraInput) {
            super(obj, layoutId, mtCameraInput);
        }

        public CameraPreviewManager build() {
            return new CameraPreviewManager(this);
        }
    }

}
