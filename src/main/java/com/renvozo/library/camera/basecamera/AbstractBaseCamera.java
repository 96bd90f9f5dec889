/*
 * Gives each camera back-end one looper thread, a registry of the cameras it found with the front
 * and back ones picked out, and listener lists that the protected notify methods call in the order
 * the listeners were added. Subclasses fill the registry through addCameraInfo and the facing
 * setters. They set openedCameraInfo when a camera opens, and they call the notify methods as the
 * camera moves through open, preview, capture and focus. CameraInterface queries about the id,
 * flash, focus and zoom are answered from openedCameraInfo, so they read as absent or unsupported
 * while no camera is open. releaseCamera ends the thread, and tasks posted to it after that are
 * dropped.
 */
package com.renvozo.library.camera.basecamera;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * What the camera back-ends share: the camera thread, the infos of the cameras found, the
 * listeners and the fan-out of camera events to them.
 */
public abstract class AbstractBaseCamera implements CameraInterface {

    private final Handler handler;
    private final List<MTCamera.CameraInfo> cameraInfos = new ArrayList<>();
    private MTCamera.CameraInfo frontFacingCameraInfo;
    private MTCamera.CameraInfo backFacingCameraInfo;
    /**
     * Subclasses write this when a camera opens or closes, and any thread may read it. It is
     * volatile so readers see the latest value. Each reader below copies it into a local once, so
     * a concurrent close cannot null it between the check and the use.
     */
    protected volatile MTCamera.CameraInfo openedCameraInfo;

    /**
     * Listeners are kept and called in the order they were added. The add methods below keep
     * duplicates, so a listener added twice hears each event twice.
     */
    private final List<CameraStateListener> stateListeners = new ArrayList<>();
    private final List<ErrorCallback> errorCallbacks = new ArrayList<>();
    private final List<FocusListener> focusListeners = new ArrayList<>();
    private final List<PreviewListener> previewListeners = new ArrayList<>();
    private final List<WorkerCallback> workerCallbacks = new ArrayList<>();
    private final List<PreviewCallback> previewCallbacks = new ArrayList<>();

    /**
     * Each instance starts its own thread here. The thread runs until releaseCamera posts the
     * quit, so an instance that is never released keeps its thread alive.
     */
    public AbstractBaseCamera() {
        HandlerThread thread = new HandlerThread("MTCameraThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * 1 for camera1, 2 for camera2.
     */
    public abstract int getApiVersion();

    public abstract void setDisplayRotation(int rotation);

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * On the camera thread the task runs at once, inside the task already running, rather than
     * being queued behind later work. From any other thread it is posted and runs in turn. Once
     * the looper has quit, the post is dropped and the task never runs.
     */
    protected void runOnCameraThread(Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    // region camera infos

    protected void addCameraInfo(MTCamera.CameraInfo info) {
        cameraInfos.add(info);
    }

    @Nullable
    protected MTCamera.CameraInfo findCameraInfo(String cameraId) {
        // A linear search that returns the first info whose id matches. A null id matches none and
        // gives null, as does an id that was never added.
        for (MTCamera.CameraInfo info : cameraInfos) {
            if (info.getCameraId().equals(cameraId)) {
                return info;
            }
        }
        return null;
    }

    public boolean hasFrontFacingCameraInfo() {
        return frontFacingCameraInfo != null;
    }

    public boolean hasBackFacingCameraInfo() {
        return backFacingCameraInfo != null;
    }

    protected void setFrontFacingCameraInfo(MTCamera.CameraInfo info) {
        frontFacingCameraInfo = info;
    }

    protected void setBackFacingCameraInfo(MTCamera.CameraInfo info) {
        backFacingCameraInfo = info;
    }

    @Nullable
    public MTCamera.CameraInfo getFrontFacingCameraInfo() {
        return frontFacingCameraInfo;
    }

    @Nullable
    public MTCamera.CameraInfo getBackFacingCameraInfo() {
        return backFacingCameraInfo;
    }

    // endregion

    // region CameraInterface members answered from the opened camera's info

    @Nullable
    @Override
    public String getCameraId() {
        MTCamera.CameraInfo info = openedCameraInfo;
        return info == null ? null : info.getCameraId();
    }

    @Override
    public int getCameraIndex() {
        // The id is read as a decimal number. That holds for camera1 infos, whose id is their
        // index written with String.valueOf. With no camera open this returns -1.
        String id = getCameraId();
        return id == null ? -1 : Integer.parseInt(id);
    }

    @Nullable
    @Override
    public String getCurrentFlashMode() {
        MTCamera.CameraInfo info = openedCameraInfo;
        return info == null ? null : info.getCurrentFlashMode();
    }

    @Override
    public boolean isFlashSupported() {
        MTCamera.CameraInfo info = openedCameraInfo;
        return info != null && info.isFlashSupported();
    }

    @Override
    public boolean isFocusSupported() {
        MTCamera.CameraInfo info = openedCameraInfo;
        return info != null && info.isFocusSupported();
    }

    @Override
    public boolean isZoomSupported() {
        MTCamera.CameraInfo info = openedCameraInfo;
        return info != null && info.isZoomSupported();
    }

    @Override
    public boolean isVideoSupported() {
        // True whenever a camera is open, whatever that camera supports.
        return openedCameraInfo != null;
    }

    @Override
    public void cancelAutoFocus() {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                // This is checked on the camera thread rather than by the caller, so a close
                // queued before this task is seen and the delegate is not called on a closed
                // camera.
                if (isCameraOpened()) {
                    getCameraDelegate().cancelAutoFocus();
                }
            }
        });
    }

    @Override
    public void cancelCapture() {
    }

    /**
     * The flash mode by its index in the opened camera's supported modes.
     */
    @Override
    public void setFlashMode(int flashMode) {
        MTCamera.CameraInfo info = openedCameraInfo;
        List<String> modes = info == null ? null : info.getSupportedFlashModes();
        // The int is an index into the opened camera's supported modes. With modes [off, on,
        // torch], 1 selects on. A negative index, an index past the end, or no open camera changes
        // nothing.
        if (modes != null && flashMode >= 0 && flashMode < modes.size()) {
            getParameterSetter().setMode(modes.get(flashMode)).isValid();
        }
    }

    /**
     * Closes the camera and ends the camera thread once the close has run.
     */
    @Override
    public void releaseCamera() {
        if (isCameraOpened()) {
            closeCamera();
        }
        // The quit is posted after closeCamera returns, so tasks queued on the camera thread
        // before it run first. quitSafely still runs messages already due and drops only delayed
        // ones.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.getLooper().quitSafely();
            }
        });
    }

    // endregion

    // region listeners

    @Override
    public void addStateListener(CameraStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void addErrorCallback(ErrorCallback callback) {
        errorCallbacks.add(callback);
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        focusListeners.add(listener);
    }

    @Override
    public void addPreviewListener(PreviewListener listener) {
        previewListeners.add(listener);
    }

    @Override
    public void addWorkerCallback(WorkerCallback callback) {
        workerCallbacks.add(callback);
    }

    @Override
    public void setPreviewCallback(PreviewCallback previewCallback) {
        // Unlike the other lists, this one skips a callback that is already present, compared with
        // equals. Adding it twice still gives one call per frame, and one remove takes it out.
        if (!previewCallbacks.contains(previewCallback)) {
            previewCallbacks.add(previewCallback);
        }
    }

    @Override
    public boolean removePreviewCallback(PreviewCallback previewCallback) {
        return previewCallbacks.remove(previewCallback);
    }

    protected boolean hasOnPreviewFrameListener() {
        return !previewCallbacks.isEmpty();
    }

    protected void dispatchPreviewFrame(byte[] data, int width, int height) {
        // Every callback gets the same array, so any change one makes to the bytes is seen by the
        // callbacks after it.
        for (PreviewCallback callback : previewCallbacks) {
            callback.onPreviewFrame(data, width, height);
        }
    }

    protected void notifyCameraOpened(MTCamera.CameraInfo info) {
        for (CameraStateListener listener : stateListeners) {
            listener.onCameraOpened(this, info);
        }
    }

    protected void notifyCameraClosed() {
        for (CameraStateListener listener : stateListeners) {
            listener.onCameraClosed(this);
        }
    }

    /**
     * The open failed; the state listeners go back to idle.
     */
    protected void notifyOpenCameraError(String error) {
        for (CameraStateListener listener : stateListeners) {
            listener.onCameraError(this, error);
        }
    }

    protected void notifyCameraError(String error) {
        for (ErrorCallback callback : errorCallbacks) {
            callback.onError(error);
        }
    }

    protected void notifyPreviewPrepared() {
        for (CameraStateListener listener : stateListeners) {
            listener.onCameraPrepared(this);
        }
    }

    /**
     * The surface is gone; the camera is back to opened.
     */
    protected void notifyPreviewUnprepared() {
        for (CameraStateListener listener : stateListeners) {
            listener.onCameraReady();
        }
    }

    /**
     * The preview is about to start; the camera's listeners have no call for it, MTCamera tells its
     * nodes when it asks for the start.
     */
    protected void notifyBeforeStartPreview() {
    }

    protected void notifyAfterStartPreview() {
        // State listeners hear of the started preview before the preview listeners do.
        for (CameraStateListener listener : stateListeners) {
            listener.onPreviewStarted(this);
        }
        for (PreviewListener listener : previewListeners) {
            listener.onPreviewStarted();
        }
    }

    protected void notifyBeforeStopPreview() {
        for (CameraStateListener listener : stateListeners) {
            listener.onPreviewStopping(this);
        }
    }

    protected void notifyAfterStopPreview() {
        for (CameraStateListener listener : stateListeners) {
            listener.onPreviewStopped(this);
        }
    }

    protected void notifyCaptureStarted() {
        for (PreviewListener listener : previewListeners) {
            listener.onCaptureStarted();
        }
    }

    protected void notifyCaptureFinished() {
        for (PreviewListener listener : previewListeners) {
            listener.onCaptureFinished();
        }
    }

    protected void notifyPreviewSizeChanged(MTCamera.PreviewSize previewSize) {
        for (CameraStateListener listener : stateListeners) {
            listener.onPreviewSizeChanged(previewSize);
        }
    }

    protected void notifyPictureSizeChanged(MTCamera.PictureSize pictureSize) {
        for (CameraStateListener listener : stateListeners) {
            listener.onPictureSizeChanged(pictureSize);
        }
    }

    protected void notifyFlashModeChanged(String flashMode) {
        for (WorkerCallback callback : workerCallbacks) {
            callback.onFlashModeChanged(flashMode);
        }
    }

    protected void notifyFocusModeChanged(String focusMode) {
        for (WorkerCallback callback : workerCallbacks) {
            callback.onFocusModeChanged(focusMode);
        }
    }

    protected void notifyAutoFocusStart() {
        for (FocusListener listener : focusListeners) {
            listener.onFocusStart();
        }
    }

    protected void notifyAutoFocusSuccess() {
        for (FocusListener listener : focusListeners) {
            listener.onFocusSuccess();
        }
    }

    protected void notifyAutoFocusFailed() {
        for (FocusListener listener : focusListeners) {
            listener.onFocusFailed();
        }
    }

    protected void notifyAutoFocusCanceled() {
        for (FocusListener listener : focusListeners) {
            // A cancelled auto focus reaches focus listeners as onAutoFocusComplete, since they
            // have no separate cancel call.
            listener.onAutoFocusComplete();
        }
    }

    // endregion
}
