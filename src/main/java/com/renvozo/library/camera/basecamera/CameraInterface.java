/*
 * Defines what a camera backend offers: opening, closing and releasing the device, attaching a
 * preview surface, starting and stopping preview, flash, orientation, capability queries and a
 * chained parameter setter. Callers register listeners through the add methods, and the backend
 * reports events back through the nested callback interfaces, whose thread annotations mark where
 * each one is delivered. StateCamera in this package implements it as a wrapper that queues calls
 * and follows these callbacks to track a state.
 */
package com.renvozo.library.camera.basecamera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.support.annotation.WorkerThread;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.focus.CameraDelegate;

public interface CameraInterface {
    /**
     * Registration methods are marked for the main thread; StateCamera hands each of them straight
     * to the camera it wraps.
     */
    @MainThread
    void addFocusListener(FocusListener focusListener);

    void cancelAutoFocus();

    @MainThread
    void addErrorCallback(ErrorCallback errorCallback);

    void setDisplayOrientation(int displayOrientation);

    @MainThread
    void addStateListener(CameraStateListener cameraStateListener);

    void setPreviewTexture(SurfaceTexture surfaceTexture);

    @MainThread
    void addWorkerCallback(WorkerCallback workerCallback);

    void openCamera(String cameraId, long id);

    @MainThread
    void addPreviewListener(PreviewListener previewListener);

    void setPreviewDisplay(SurfaceHolder surfaceHolder);

    void cancelCapture();

    /**
     * Flash is set here as an int but read back as a String from getCurrentFlashMode, and
     * WorkerCallback also reports changes as a String.
     */
    void setFlashMode(int flashMode);

    @MainThread
    void setPreviewCallback(PreviewCallback previewCallback);

    /**
     * StateCamera posts its queued actions to this handler and queues nothing when it returns
     * null.
     */
    Handler getHandler();

    @MainThread
    boolean removePreviewCallback(PreviewCallback previewCallback);

    void setPictureOrientation(int pictureOrientation);

    @Nullable
    String getCameraId();

    @Nullable
    String getCurrentFlashMode();

    boolean isFlashSupported();

    boolean isFocusSupported();

    boolean isZoomSupported();

    boolean isVideoSupported();

    boolean isCameraOpened();

    /**
     * Restricted to the library group by the annotation; StateCamera runs this only while preview
     * or focus is active.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void tryOpenPreviewCallbackWithBuffer();

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void tryClosePreviewCallbackWithBuffer();

    CameraDelegate getCameraDelegate();

    int getCameraIndex();

    void closeCamera();

    void releaseCamera();

    void startPreview();

    void stopPreview();

    ParamSetter getParameterSetter();

    /**
     * StateCamera moves its state on the opened, prepared, ready, preview started, preview
     * stopped, closed and error events.
     */
    @WorkerThread
    public interface CameraStateListener {
        void onCameraClosed(CameraInterface cameraInterface);

        void onCameraError(CameraInterface cameraInterface, @NonNull String message);

        void onCameraOpened(CameraInterface cameraInterface, @NonNull MTCamera.CameraInfo cameraInfo);

        void onCameraPaused(CameraInterface cameraInterface);

        void onCameraPrepared(CameraInterface cameraInterface);

        void onCameraReady();

        void onFocusWarning(@NonNull String message);

        void onPictureSizeChanged(@NonNull MTCamera.PictureSize pictureSize);

        void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize previewSize);

        void onPreviewStarted(CameraInterface cameraInterface);

        void onPreviewStopped(CameraInterface cameraInterface);

        void onPreviewStopping(CameraInterface cameraInterface);

        void onWarning(@NonNull String message);
    }

    /**
     * Errors arrive as string ids; StateCamera acts on START_PREVIEW_ERROR and STOP_PREVIEW_ERROR
     * and ignores the rest.
     */
    @AnyThread
    public interface ErrorCallback {
        void onError(String errorId);
    }

    /**
     * In StateCamera, onFocusStart enters FOCUSING and any of the other three returns to
     * PREVIEWING.
     */
    @MainThread
    public interface FocusListener {
        void onAutoFocusComplete();

        void onFocusFailed();

        void onFocusStart();

        void onFocusSuccess();
    }

    /**
     * Every setter returns a ParamSetter, so several values can be set in one chained expression.
     */
    public interface ParamSetter {
        boolean isValid();

        ParamSetter setEnabled(boolean enabled);

        ParamSetter setFlag(Boolean flag);

        ParamSetter setFloatValue(float value);

        ParamSetter setIndex(int index);

        ParamSetter setIntValue(int value);

        ParamSetter setMode(String mode);

        ParamSetter setOptionalFlag(Boolean flag);

        ParamSetter setOptionalMode(String mode);

        ParamSetter setPictureSize(MTCamera.PictureSize pictureSize);

        ParamSetter setPreviewSize(MTCamera.PreviewSize previewSize);

        ParamSetter setRanges(int[] ranges);
    }

    public interface PreviewCallback {
        @WorkerThread
        void onPreviewFrame(byte[] data, int width, int height);
    }

    /**
     * Its no-argument onPreviewStarted is separate from the CameraStateListener method of the same
     * name, which takes the camera.
     */
    @WorkerThread
    public interface PreviewListener {
        void onCaptureFinished();

        void onCaptureStarted();

        void onPreviewFrameInfo(MTCamera.PreviewFrameInfo previewFrameInfo);

        void onPreviewStarted();
    }

    @WorkerThread
    public interface WorkerCallback {
        void onFlashModeChanged(String flashMode);

        void onFocusModeChanged(String focusMode);
    }
}
