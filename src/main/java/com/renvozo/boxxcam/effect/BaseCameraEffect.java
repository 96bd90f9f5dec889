/*
 * Turns camera, crop and activity lifecycle callbacks into a small state holder for effect
 * renderers: the open camera, its facing, and a scale type derived from the aspect ratio. Opening
 * the camera or setting a new aspect ratio resolves the scale type and hands it to the subclass
 * through applyScaleType. A finished camera switch re-reads the facing and asks the subclass to
 * refreshEffect. Every other callback is an empty default, so a subclass overrides only the ones
 * it needs.
 */
package com.renvozo.boxxcam.effect;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renvozo.boxxcam.utils.DeviceUtil;
import com.renvozo.core.MTRtEffectRender;
import com.renvozo.library.camera.CameraContext;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.ActivityCallbacks;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;

public abstract class BaseCameraEffect implements CameraListener, CropRegionChangeListener, ActivityCallbacks {
    /**
     * Set when the camera opens and cleared on close; onCameraSwitched acts only while it is
     * non-null, so a switch reported after close is ignored.
     */
    private MTCamera camera;

    /**
     * Facing read on open and after each switch; subclasses read it through isFrontCamera to pick
     * front or back effect configs.
     */
    private boolean frontCamera;

    private MTRtEffectRender.MTFilterScaleType scaleType;

    /**
     * 1:1 and 4:3 map directly, and 16:9 maps to 16:9, as does any other ratio on a device that is
     * not a long screen. Full screen is returned only for a ratio outside these three on a
     * long-screen device; for example, a full-screen ratio on a non-long screen resolves to 16:9.
     */
    private MTRtEffectRender.MTFilterScaleType resolveScaleType(MTCamera.AspectRatio ratio) {
        MTRtEffectRender.MTFilterScaleType scaleType = MTRtEffectRender.MTFilterScaleType.Filter_Scale_FullScreen;
        if (ratio == MTCamera.AspectRatios.RATIO_1_1) {
            scaleType = MTRtEffectRender.MTFilterScaleType.Filter_Scale_1_1;
        } else if (ratio == MTCamera.AspectRatios.RATIO_4_3) {
            scaleType = MTRtEffectRender.MTFilterScaleType.Filter_Scale_4_3;
        } else if (ratio == MTCamera.AspectRatios.RATIO_16_9 || !DeviceUtil.isLongScreen()) {
            scaleType = MTRtEffectRender.MTFilterScaleType.Filter_Scale_16_9;
        }
        return scaleType;
    }

    @Override
    public void onCameraOpened(MTCamera mtCamera, MTCamera.CameraInfo cameraConfig) {
        camera = mtCamera;
        // Stored before applyScaleType runs, so getScaleType already returns the new value while
        // the subclass handles it.
        scaleType = resolveScaleType(cameraConfig.getCurrentAspectRatio());
        frontCamera = mtCamera.isFrontFacing();
        applyScaleType(scaleType);
    }

    @Override
    public void onCameraInfoChanged(MTCamera.CameraInfo cameraConfig) {
        /*no-op*/
    }

    @Override
    public void onPreviewStarted() {
        /*no-op*/
    }

    @Override
    public void onPreviewStopped() {
        /*no-op*/
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio newSize) {
        // Only this callback re-resolves the scale type after open; onAspectRatioChanged stays
        // empty.
        scaleType = resolveScaleType(newSize);
        applyScaleType(scaleType);
    }

    /**
     * Receives the freshly resolved scale type on camera open and on every onAspectRatioSet.
     */
    protected abstract void applyScaleType(MTRtEffectRender.MTFilterScaleType scaleType);

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio previewSize, @NonNull MTCamera.AspectRatio pictureSize) {
        /*no-op*/
    }

    @Override
    public void onCameraClosed() {
        camera = null;
    }

    @Override
    public void onCameraError(String error) {
        /*no-op*/
    }

    @Override
    public void onCameraOpenFailed(String error) {
        /*no-op*/
    }

    @Override
    public void onFirstFrameAvailable() {
        /*no-op*/
    }

    @Override
    public void onPreviewStopping() {
        /*no-op*/
    }

    @Override
    public void onCameraSwitching() {
        /*no-op*/
    }

    @Override
    public void onCameraSwitched() {
        if (camera != null) {
            // The facing is re-read after a switch so effects with a back-camera variant reload the
            // right one.
            frontCamera = camera.isFrontFacing();
            refreshEffect();
        }
    }

    /**
     * Called after a camera switch, once the facing has been updated, so the subclass reloads its
     * effect for the new camera.
     */
    protected abstract void refreshEffect();

    @Override
    public void setNodesServer(NodesServer server) {
        /*no-op*/
    }

    @Override
    public void onActivityCreate(CameraContext context) {
        /*no-op*/
    }

    @Override
    public void onActivityCreateWithState(CameraContext context, Bundle savedInstanceState) {
        /*no-op*/
    }

    @Override
    public void onActivityStart(CameraContext context) {
        /*no-op*/
    }

    @Override
    public void onActivitySaveState(CameraContext context, Bundle outState) {
        /*no-op*/
    }

    @Override
    public void onActivityResume(CameraContext context) {
        /*no-op*/
    }

    @Override
    public void onActivityRestoreState(CameraContext context, Bundle savedInstanceState) {
        /*no-op*/
    }

    @Override
    public void onActivityPause(CameraContext context) {
        /*no-op*/
    }

    @Override
    public void onActivityDestroy(CameraContext context) {
        /*no-op*/
    }

    @Override
    public void onCropChanged(RectF surfaceExtraWindowRect, boolean surfaceChanged, Rect previewRect, boolean previewChanged, Rect pictureRect) {
        /*no-op*/
    }

    @Override
    public void onCameraClosing() {
        /*no-op*/
    }

    @Override
    public void onPreviewStarting() {
        /*no-op*/
    }

    /**
     * Reflects the last open or switch; false before the camera has opened.
     */
    protected boolean isFrontCamera() {
        return frontCamera;
    }

    protected MTRtEffectRender.MTFilterScaleType getScaleType() {
        return scaleType;
    }
}
