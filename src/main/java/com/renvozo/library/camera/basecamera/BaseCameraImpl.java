/*
 * Wraps the legacy android.hardware.Camera API behind the AbstractBaseCamera contract and reports
 * every state change through the base class's notify methods. The constructor enumerates the
 * cameras. Opening, closing and starting or stopping preview are handed to runOnCameraThread, and
 * a static ConditionVariable makes each open wait until the previous camera has been released.
 * Preview readiness is tracked by the surfaceSet and previewSizeSet flags, so the expected order
 * is: open, attach a surface, apply a preview size through a ParamsBuilder, then startPreview.
 * ParamsBuilder collects requested values, and isValid writes them under parametersLock and
 * mirrors them into CameraInfoImpl. Preview frames arrive in three rotating buffers that
 * PreviewFrameForwarder hands to dispatchPreviewFrame.
 */
package com.renvozo.library.camera.basecamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.ConditionVariable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.focus.CameraDelegate;
import com.renvozo.library.camera.util.CameraSettings;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.library.camera.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FocusListener so that focus events raised through cameraDelegate come back here,
 * where they update autoFocusing before listeners are notified.
 */
public class BaseCameraImpl extends AbstractBaseCamera implements CameraInterface.FocusListener {

    private static final String TAG = "BaseCameraImpl";
    /**
     * Static, so it is shared by every instance in the process. It starts open, so the first
     * openCamera does not wait. An open attempt closes it, and only onCameraClosed or
     * onOpenCameraFailed open it again, which means a second open blocks until the first camera
     * has been released or has failed.
     */
    private static final ConditionVariable cameraCloseSignal = new ConditionVariable(true);
    /**
     * Guards each read-modify-write of Camera.Parameters in getParameters, applyAreas,
     * ParamsBuilder.applyParameters and isValid, so two edits cannot read the same snapshot and
     * then overwrite each other's changes. Java monitors are reentrant, so getParameters can lock
     * it again while a caller already holds it.
     */
    private final Object parametersLock = new Object();
    /**
     * Null means no camera is held, and nearly every method uses a null check on it as its "is
     * open" test. It is volatile because runnables passed to runOnCameraThread write it while
     * other callers read it.
     */
    private volatile Camera camera;
    private Context context;
    private long lastFrameTime = 0;
    /**
     * Serialises changes to the preview listener set with the decision to install or remove the
     * buffered preview callback, so hasOnPreviewFrameListener cannot change between the check and
     * the install.
     */
    private final Object previewCallbackLock = new Object();
    /**
     * Set once three buffers and the forwarder are installed. tryOpenPreviewCallbackWithBuffer
     * then returns early instead of adding more buffers. It is cleared before each start and after
     * each stop, so buffers sized to the current preview size are added again.
     */
    private volatile boolean previewCallbackAdded;
    /**
     * Becomes true only after camera.startPreview returned without throwing, and stopPreview
     * refuses to run while it is false.
     */
    private boolean previewing;
    /**
     * True once the driver has accepted either a SurfaceTexture or a SurfaceHolder. The two
     * surface kinds share this one flag, so either kind satisfies startPreview.
     */
    private boolean surfaceSet;
    /**
     * Set only in isValid, when a requested preview size has been applied. Of the code shown, only
     * onCameraClosed clears it.
     */
    private boolean previewSizeSet;
    /**
     * Makes notifyPreviewPrepared fire once per prepared state. It is cleared when the surface is
     * removed, when the camera closes, and before each open.
     */
    private boolean previewPrepared;
    /**
     * True between onFocusStart and the matching success, failure or cancel callback.
     * stopFocusIfNeeded reads it to decide whether a cancel is needed.
     */
    private boolean autoFocusing;
    //创建一个默认的orientation
    private int orientation = Surface.ROTATION_90;
    /**
     * The holder and texture are kept so that passing the same object again is a no-op instead of
     * a second attach.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    /**
     * Adapts the focus logic to this camera: it converts focus and metering areas, runs autoFocus
     * with a timed fallback result, and writes area and mode parameters through the shared lock.
     */
    private CameraDelegate cameraDelegate = new CameraDelegate() {

        // At most one fallback runnable is pending at a time, because setResultCallback cancels
        // the previous one before posting a new one.
        private Runnable pendingCallback;

        // Returns null for a null or empty list rather than an empty one. Setting null focus or
        // metering areas on Camera.Parameters lets the driver use its default areas. For example,
        // one area with rect (-100,-100,100,100) and weight 1000 becomes one Camera.Area with the
        // same rect and weight.
        private List<Camera.Area> toCameraAreas(List<MTCamera.Area> areas) {
            if (areas == null || areas.isEmpty()) {
                return null;
            }
            List<Camera.Area> cameraAreas = new ArrayList<>();
            for (MTCamera.Area area : areas) {
                cameraAreas.add(new Camera.Area(area.rect, area.weight));
            }
            return cameraAreas;
        }

        // Removes the fallback from the handler so it does not also report once the real result is
        // in, and always drops the reference.
        private void cancelPendingCallback() {
            if (pendingCallback != null) {
                getHandler().removeCallbacks(pendingCallback);
            }
            pendingCallback = null;
        }

        // Calls the camera directly, so the camera must still be open when this is used.
        @Override
        public void cancelAutoFocus() {
            camera.cancelAutoFocus();
        }

        // Posts a fallback that reports true after 3000 ms, then starts autoFocus. Whichever
        // result comes first reaches the callback. When the camera's own result arrives, it first
        // removes a still-pending fallback and then reports the driver's success value.
        @Override
        public void setResultCallback(final CameraDelegate.ResultCallback callback) {
            cancelPendingCallback();
            pendingCallback = new Runnable() {
                @Override
                public void run() {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Execute custom autoFocus callback.");
                    }
                    callback.onResult(true);
                }
            };
            // The fallback is posted before autoFocus is called, so a result still arrives if the
            // driver never calls back.
            getHandler().postDelayed(pendingCallback, 3000L);
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    cancelPendingCallback();
                    callback.onResult(success);
                }
            });
        }

        // Only the parts whose updated flag is true are written, and all of them go out in a
        // single getParameters/applyParameters round. It returns false when the parameters cannot
        // be read or when the driver rejects them.
        @Override
        public boolean applyAreas(boolean updateFocus, boolean focusAreasUpdated, List<MTCamera.Area> focusAreas,
                         boolean meteringAreaUpdated, List<MTCamera.Area> meteringAreas,
                         boolean modeUpdated, String modeValue) {
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (parametersLock) {
                // getParameters takes parametersLock again. Monitors are reentrant, so this does
                // not deadlock.
                Camera.Parameters parameters = getParameters();
                if (parameters == null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to trigger auto focus for camera parameters is null.");
                    }
                    return false;
                }
                if (focusAreasUpdated) {
                    parameters.setFocusAreas(toCameraAreas(focusAreas));
                }
                if (meteringAreaUpdated) {
                    parameters.setMeteringAreas(toCameraAreas(meteringAreas));
                }
                if (modeUpdated) {
                    parameters.setFocusMode(modeValue);
                }
                // The outer applyParameters also refreshes the cached CameraInfoImpl, so the cache
                // follows whatever areas and mode were accepted.
                return applyParameters(parameters);

            }

        }

        // The delegate reports focus errors as a generic camera error carrying a fixed string
        // code.
        @Override
        public void onAutoFocusError() {
            notifyCameraError("TRIGGER_AUTO_FOCUS_ERROR");
        }

        // Returns the outer instance, so focus start, success and failure go through the methods
        // below and keep autoFocusing in step.
        @Override
        public CameraInterface.FocusListener getFocusListener() {
            return BaseCameraImpl.this;
        }
    };

    /**
     * Camera enumeration runs inside the constructor. A failure there is reported through
     * notifyCameraError instead of being thrown.
     */
    public BaseCameraImpl(Context context) {
        this.context = context;
        initCameraInfo();
    }

    /**
     * Registers every camera with addCameraInfo and keeps the first front-facing and the first
     * back-facing camera as the defaults. For example, with ids 0 back, 1 front and 2 back, id 0
     * becomes the back default, id 1 the front default, and id 2 is only registered.
     */
    private void initCameraInfo() {
        try {
            int numOfCameras = Camera.getNumberOfCameras();
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "initCameraInfo numOfCameras:" + numOfCameras);
            }

            for (int i = 0; i < numOfCameras; i++) {
                final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                CameraInfoImpl cameraData = new CameraInfoImpl(i, cameraInfo);
                addCameraInfo(cameraData);

                // 判断是前置还是后置且未被初始化,进行初始化
                if (("FRONT_FACING".equals(cameraData.getFacing())) && !hasFrontFacingCameraInfo()) {

                    setFrontFacingCameraInfo(cameraData);

                } else if (("BACK_FACING".equals(cameraData.getFacing())) && !hasBackFacingCameraInfo()) {

                    setBackFacingCameraInfo(cameraData);
                }
            }
        } catch (Exception e) {
            // Any exception during enumeration stops the loop. Cameras added before the failure
            // stay registered, and the error string is reported.
            e.printStackTrace();
            notifyCameraError("FAILED_TO_GET_CAMERA_INFO");
        }
    }

    /**
     * Cancels a running focus and reports completion, so autoFocusing is cleared and listeners
     * hear a cancel. It is used before closing the camera and before changing the focus mode. When
     * autoFocusing is true, the camera must be non-null.
     */
    private void stopFocusIfNeeded() {
        if (autoFocusing) {
            // 取消focus
            camera.cancelAutoFocus();
            onAutoFocusComplete();
        }
    }

    /**
     * Resets every piece of per-camera state so the next open starts clean. It must run only after
     * camera.release. The cached info is reset before openedCameraInfo is nulled, because
     * getCameraInfo reads that field.
     */
    private void onCameraClosed() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "On camera closed.");
        }
        camera = null;
        // Clears the CameraInfoImpl that openedCameraInfo currently refers to, before that
        // reference is dropped two lines below.
        getCameraInfo().reset();
        openedCameraInfo = null;
        surfaceSet = false;
        previewSizeSet = false;
        previewPrepared = false;
        autoFocusing = false;
        surfaceHolder = null;
        surfaceTexture = null;

        notifyCameraClosed();
        // The signal is opened last, so an openCamera waiting on it only proceeds once all the
        // fields above are reset and the closed notification has gone out.
        cameraCloseSignal.open();
    }

    /**
     * preview 预览时的一些操作
     */
    private void beforeStartPreview() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Before camera start preview.");
        }
        // Cleared before the try so that tryOpenPreviewCallbackWithBuffer installs fresh buffers
        // sized to the current preview size, rather than returning early on a stale flag.
        previewCallbackAdded = false;
        tryOpenPreviewCallbackWithBuffer();
        notifyBeforeStartPreview();
    }

    /**
     * Runs only when camera.startPreview did not throw, so previewing is true only for a preview
     * that really started.
     */
    private void afterStartPreview() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "After camera start preview.");
        }
        previewing = true;
        notifyAfterStartPreview();
    }

    /**
     * Runs before camera.stopPreview.
     */
    private void beforeStopPreview() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Before camera stop preview.");
        }
        // Detaches the buffered callback first, so no frame is forwarded while the preview is
        // being torn down.
        camera.setPreviewCallbackWithBuffer(null);
        notifyBeforeStopPreview();
    }

    /**
     * Runs after camera.stopPreview returned.
     */
    private void afterStopPreview() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "After camera stop preview.");
        }
        previewing = false;
        // Cleared so that the next startPreview adds buffers again.
        previewCallbackAdded = false;
        notifyAfterStopPreview();
    }

    /**
     * Fires the prepared notification once both a surface and a preview size are in place. It is
     * called from both the surface setters and isValid, so the two can happen in either order. For
     * example, if the size is applied first, nothing happens because surfaceSet is false;
     * setPreviewTexture then fires it.
     */
    private void prepareIfReady() {
        if (previewSizeSet && surfaceSet && !previewPrepared) {
            onPreviewPrepared();
            previewPrepared = true;
        }
    }

    /**
     * Notifies "unprepared" only when the surface was already cleared, since clearing the surface
     * also resets previewPrepared. A stop with a surface still attached stays silent.
     */
    private void tryStopPreparing() {
        if (!surfaceSet && !previewPrepared) {
            onPreviewStopPrepared();
        }
    }

    /**
     * Only logs and forwards the CameraInfo found for the opened id to listeners.
     */
    private void onCameraOpened(String cameraId, Camera camera) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Camera has been opened success.");
        }
        notifyCameraOpened(openedCameraInfo);
    }

    /**
     * Width and height come from the cached current preview size, not from the buffer. A frame
     * that arrives with no open camera info or no preview size is logged and dropped.
     */
    @WorkerThread
    private void onPreviewFrame2(byte[] data) {
        MTCamera.CameraInfo camerainfo = getCameraInfo();
        // getCameraInfo is null after close, so this guard covers frames that arrive late.
        MTCamera.PreviewSize previewSize = camerainfo == null ? null : camerainfo.getCurrentPreviewSize();
        if (previewSize != null) {
            dispatchPreviewFrame(data, previewSize.width, previewSize.height);
        } else {
            DebugLog.logErrorNow(TAG, "onPreviewFrame previewSize is null!! un call onPreviewFrame");
        }
    }

    /**
     * Does not lock by itself; callers hold parametersLock. When setParameters throws, for example
     * because the driver rejects a value, the cached info is not updated and false is returned.
     */
    private boolean applyParameters(Camera.Parameters parameters) {
        if (camera == null || parameters == null) {
            return false;
        }
        try {
            camera.setParameters(parameters);
            // The cache is refreshed only after the driver has accepted the parameters, so it
            // reflects accepted values.
            getCameraInfo().updateParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void onPreviewPrepared() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Camera is prepared to start preview.");
        }
        notifyPreviewPrepared();
    }

    private void onPreviewStopPrepared() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Camera is prepared to start preview.");
        }
        notifyPreviewUnprepared();
    }

    /**
     * A plain cast of openedCameraInfo, so it is null whenever no camera is open.
     */
    private CameraInfoImpl getCameraInfo() {
        return (CameraInfoImpl) openedCameraInfo;
    }

    /**
     * Releases a partly opened camera and reports both an open-specific error and the generic
     * error with the same code.
     */
    private void onOpenCameraFailed(@NonNull final String errorInfo) {
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow(TAG, "Failed to open camera.");
        }
        try {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reopening the signal lets the next openCamera proceed at once instead of waiting out its
        // timeout.
        cameraCloseSignal.open();
        notifyOpenCameraError(errorInfo);
        notifyCameraError(errorInfo);
    }

    /**
     * Reached through stopFocusIfNeeded when a running focus is cancelled; it clears the flag and
     * reports a cancel.
     */
    @Override
    public void onAutoFocusComplete() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Cancel auto focus.");
        }
        autoFocusing = false;
        notifyAutoFocusCanceled();
    }

    /**
     * Each call asks the driver for a fresh Parameters object and also refreshes the cached info
     * as a side effect. Callers edit that object and hand it to applyParameters. It returns null
     * when the camera is closed or the driver throws.
     */
    @Nullable
    public Camera.Parameters getParameters() {
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (parametersLock) {
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    //更新参数
                    getCameraInfo().updateParameters(parameters);
                    return parameters;
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logError(TAG, "Failed to get camera parameters for " + e.getMessage(), e);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Taking previewCallbackLock keeps listener registration from interleaving with the listener
     * check in tryOpenPreviewCallbackWithBuffer and tryClosePreviewCallbackWithBuffer.
     */
    @Override
    public void setPreviewCallback(CameraInterface.PreviewCallback previewCallback) {
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (previewCallbackLock) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "addOnPreviewFrameListener");
            }
            super.setPreviewCallback(previewCallback);
        }
    }

    @Override
    public boolean removePreviewCallback(CameraInterface.PreviewCallback previewCallback) {
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (previewCallbackLock) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "removeOnPreviewFrameListener");
            }
            return super.removePreviewCallback(previewCallback);
        }
    }

    @Override
    public int getApiVersion() {
        return 1;
    }

    /**
     * A new builder starts with every value unset. Values stay in it after isValid, so calling
     * isValid again reapplies the same set.
     */
    public ParamsBuilder createParamsBuilder() {
        return new ParamsBuilder();
    }

    @Override
    public void setPictureOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Camera.setDisplayOrientation takes degrees (0, 90, 180 or 270). The value is cached only
     * after the driver accepted it, because the cache update follows the call inside the same try.
     */
    @Override
    public void setDisplayOrientation(int orientationDegree) {
        if (camera == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before set display orientation.");
            }
            return;
        }
        CameraInfoImpl cameraInfo = getCameraInfo();
        assert cameraInfo != null : "Opened camera info must not be null on set display orientation.";
        try {
            // When this throws, the exception is logged and the cached orientation stays as it
            // was.
            camera.setDisplayOrientation(orientationDegree);
            cameraInfo.setDisplayOrientation(orientationDegree);
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.logError(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Only the cached info is updated; nothing is sent to the driver.
     */
    @Override
    public void setDisplayRotation(int rotation) {
        if (camera == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before set display rotation.");
            }
            return;
        }
        CameraInfoImpl cameraInfo = getCameraInfo();
        assert cameraInfo != null : "Opened camera info must not be null on set display rotation.";
        cameraInfo.setDisplayRotation(rotation);
    }

    /**
     * A new non-null texture is attached to the camera, marks the surface as set, and may complete
     * preparation. The texture already held does nothing. Null clears the flags and the reference
     * without telling the driver. When the driver rejects a texture, the flags stay unchanged and
     * SET_SURFACE_ERROR is reported.
     */
    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before set surface.");
            }
            return;
        }
        // Comparison is by reference, so only a different texture object triggers a new attach.
        if (surfaceTexture != null && surfaceTexture != this.surfaceTexture) {
            try {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "Set camera preview surface.");
                }
                camera.setPreviewTexture(surfaceTexture);
                this.surfaceTexture = surfaceTexture;
                surfaceSet = true;
                prepareIfReady();
            } catch (Exception e) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logError(TAG, "Failed to set preview surface texture.", e);
                }
                notifyCameraError("SET_SURFACE_ERROR");
            }

        } else if (surfaceTexture == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "Clear camera preview surface.");
            }
            // Clearing previewPrepared lets a later surface fire notifyPreviewPrepared again, and
            // lets stopPreview report unprepared through tryStopPreparing.
            this.surfaceTexture = null;
            surfaceSet = false;
            previewPrepared = false;
        }
    }

    /**
     * Same three cases as setPreviewTexture, applied to a SurfaceHolder. It sets the same
     * surfaceSet flag.
     */
    @Override
    public void setPreviewDisplay(final SurfaceHolder surfaceHolder) {
        if (camera == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before set surface.");
            }
            return;
        }
        // A different holder is attached even if a texture was set before; each path only compares
        // against its own stored object.
        if (surfaceHolder != null && surfaceHolder != this.surfaceHolder) {
            try {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "Set camera preview surface.");
                }
                camera.setPreviewDisplay(surfaceHolder);
                this.surfaceHolder = surfaceHolder;
                surfaceSet = true;
                prepareIfReady();
            } catch (Exception e) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logError(TAG, "Failed to set preview surface holder.", e);
                }
                notifyCameraError("SET_SURFACE_ERROR");
            }

        } else if (surfaceHolder == null) {
            // The null case changes no driver state and sends no notification; the flags only stop
            // a later startPreview.
            this.surfaceHolder = null;
            surfaceSet = false;
            previewPrepared = false;
        }
    }

    /**
     * The wait for the previous camera and the open itself both run inside runnables passed to
     * runOnCameraThread. After the wait, the signal is closed, so any later open blocks until this
     * camera is closed or fails.
     */
    @MainThread
    @Override
    public void openCamera(final String cameraId, final long timeoutInMillis) {

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                long beforeCloseTime = System.currentTimeMillis();
                // Waits up to timeoutInMillis for the previous camera to be released. On timeout
                // the open fails with OPEN_CAMERA_TIMEOUT, a camera this instance still holds is
                // closed through onCameraClosed, and onOpenCameraFailed reopens the signal, so the
                // next attempt does not wait again.
                if (!cameraCloseSignal.block(timeoutInMillis)) { // 如果timeoutInMillis内未结束等待
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Open camera timeout.");
                    }
                    if (camera != null) {
                        camera.release();
                        onCameraClosed();
                    }
                    onOpenCameraFailed("OPEN_CAMERA_TIMEOUT");
                    return;
                }
                cameraCloseSignal.close(); //重置为阻塞状态
                long useTime = System.currentTimeMillis() - beforeCloseTime; //计算阻塞时间
                if (useTime > 0 && DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "It takes " + useTime + "ms to close previous camera.");
                }
                // openCameraById posts a second runnable, so the actual Camera.open runs as a
                // later task rather than inline here.
                openCameraById(cameraId);
            }
        });
    }


    /**
     * Refuses to open when a camera is already held or when the id is empty; both cases only log.
     * The id must parse as an int. A NumberFormatException, like any exception from Camera.open
     * (which throws when the camera is in use), ends in OPEN_CAMERA_ERROR.
     */
    @MainThread
    public void openCameraById(final String cameraId) {

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (camera != null) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logErrorNow(TAG, "You must close current camera before open a new camera.");
                        }
                        return;
                    }

                    if (TextUtils.isEmpty(cameraId)) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logErrorNow(TAG, "Camera id must not be null or empty on open camera.");
                        }
                        return;
                    }

                    // reset flag
                    previewPrepared = false;

                    // Camera.open takes the numeric index that initCameraInfo passed to
                    // CameraInfoImpl.
                    camera = Camera.open(Integer.parseInt(cameraId));
                    // Must come before getParameters, which updates getCameraInfo(). With no info
                    // set, that update throws inside getParameters, it returns null, and the open
                    // is reported as failed.
                    openedCameraInfo = findCameraInfo(cameraId);
                    Camera.Parameters parameters = getParameters();
                    // A camera counts as opened only if its parameters can also be read, since
                    // every later setter depends on them.
                    if (camera != null && parameters != null) {
                        onCameraOpened(cameraId, camera);
                    } else {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logErrorNow(TAG, "Failed to open camera for camera parameters is null.");
                        }
                        onOpenCameraFailed("OPEN_CAMERA_ERROR");
                    }
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logError(TAG, "Failed to open camera for " + e.getMessage(), e);
                    }
                    onOpenCameraFailed("OPEN_CAMERA_ERROR");
                }
            }
        });
    }


    /**
     * Runs the focus cancel and the torch-off on the calling thread, then releases the camera
     * through runOnCameraThread. The torch is switched off only when "off" is a supported mode.
     * persist is false, so listeners do not receive a flash-mode change. For example, current
     * "torch" with supported [off, torch] writes "off" and updates the cache silently.
     */
    @Override
    public void closeCamera() {
        if (camera == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before close it.");
            }
            return;
        }
        stopFocusIfNeeded();  //触摸聚焦
        // openedCameraInfo is non-null here because camera is non-null, and both are set together
        // on open.
        if ("torch".equals(openedCameraInfo.getCurrentFlashMode())
                && CameraUtils.containsItem("off", openedCameraInfo.getSupportedFlashModes())) {
            createParamsBuilder().setFlashModeInternal("off", false).isValid();
        }
        // Release happens later, inside the runnable passed to runOnCameraThread.
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because another queued task may have released the camera before
                // this one runs.
                if (camera != null) {
                    try {
                        camera.release();
                        onCameraClosed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyCameraError("CLOSE_CAMERA_ERROR");
                    }
                }
            }
        });
    }

    @Override
    public boolean isCameraOpened() {
        return camera != null;
    }

    /**
     * Installs the buffered preview callback only while some preview listener exists, and removes
     * it otherwise. The preview size and the driver's preview format decide how large each buffer
     * is.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public void tryOpenPreviewCallbackWithBuffer() {
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (previewCallbackLock) {
            long start = System.currentTimeMillis();
            final boolean hasOnPreviewFrameListener = hasOnPreviewFrameListener();
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "tryOpenPreviewCallbackWithBuffer hasOnPreviewFrameListener:" + hasOnPreviewFrameListener + " mIsAddOnPreviewCallback:" + previewCallbackAdded);
            }
            if (hasOnPreviewFrameListener) {
                // Already installed: returning early avoids adding a second set of buffers to the
                // camera's queue.
                if (previewCallbackAdded) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "tryOpenPreviewCallbackWithBuffer mIsAddOnPreviewCallback was true");
                    }
                    return;
                }
                // When the parameters cannot be read, nothing is installed and
                // previewCallbackAdded stays false, so a later call can try again.
                Camera.Parameters parameters = getParameters();
                if (parameters != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "addOnPreviewFrameListener");
                    }
                    // Relies on a preview size already being cached, which startPreview ensures
                    // through previewSizeSet before beforeStartPreview calls this.
                    MTCamera.Size previewSize = openedCameraInfo.getCurrentPreviewSize();
                    int width = previewSize.width;
                    int height = previewSize.height;
                    int mPreviewFormat = parameters.getPreviewFormat();
                    PixelFormat pf = new PixelFormat();
                    PixelFormat.getPixelFormatInfo(mPreviewFormat, pf);
                    // Bytes per frame is width × height × bits per pixel / 8. For example, 1280 ×
                    // 720 at 12 bits per pixel gives 1280 × 720 × 12 / 8 = 1,382,400 bytes.
                    int size = width * height * pf.bitsPerPixel / 8;
                    //按预览帧大小创建三个轮流使用的buffer
                    camera.addCallbackBuffer(new byte[size]);
                    camera.addCallbackBuffer(new byte[size]);
                    camera.addCallbackBuffer(new byte[size]);
                    // The forwarder hands each buffer back after dispatching it. With three
                    // buffers in rotation, the camera can fill one while another is still being
                    // processed.
                    camera.setPreviewCallbackWithBuffer(new PreviewFrameForwarder());
                    previewCallbackAdded = true;
                } else {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set preview buffer and listener for camera parameters is null.");
                    }
                }
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "tryOpenPreviewCallbackWithBuffer cost time:" + (System.currentTimeMillis() - start));
                }
            } else {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "it's not need to set preview buffer , hasOnPreviewFrameListener is null");
                }
                //没有Buffer监听了则取消setPreviewCallbackWithBuffer
                camera.setPreviewCallbackWithBuffer(null);
                previewCallbackAdded = false;
            }
        }


    }

    /**
     * Detaches the callback only when the last listener is gone; otherwise it leaves it in place.
     * It calls the camera directly, so the camera must be open.
     */
    @Override
    public void tryClosePreviewCallbackWithBuffer() {
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (previewCallbackLock) {
            if (!hasOnPreviewFrameListener()) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "tryClosePreviewCallbackWithBuffer");
                }
                camera.setPreviewCallbackWithBuffer(null);
                previewCallbackAdded = false;
            } else {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "tryClosePreviewCallbackWithBuffer failed, it also has other preview frame listeners");
                }
            }
        }
    }

    @Override
    public CameraDelegate getCameraDelegate() {
        return cameraDelegate;
    }

    /**
     * The preconditions are checked on the calling thread, and each failure only logs. When
     * camera.startPreview throws, afterStartPreview is skipped, so previewing stays false and
     * START_PREVIEW_ERROR is reported.
     */
    @Override
    public void startPreview() {
        if (camera == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before start preview.");
            }
            return;
        }
        if (!surfaceSet) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must set surface before start preview.");
            }
            return;
        }
        if (!previewSizeSet) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must set preview size before start preview.");
            }
            return;
        }
        // Buffers are installed in beforeStartPreview, before the driver starts delivering frames.
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {

                    //preview 预览时的一些操作
                    beforeStartPreview();

                    camera.startPreview();
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Start preview.");
                    }

                    //preview 开启预览后的一些操作
                    afterStartPreview();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (DebugLog.isEnabled()) {
                        DebugLog.logError(TAG, "Failed to start preview.", e);
                    }
                    notifyCameraError("START_PREVIEW_ERROR");
                }
            }
        });
    }

    /**
     * Guarded by previewing, so a stop before a successful start only logs. Inside the task, the
     * order is: detach the callback, stop the driver, clear the flags, then possibly report
     * unprepared.
     */
    @Override
    public void stopPreview() {
        if (!previewing) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must start preview before stop preview.");
            }
            return;
        }
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // beforeStopPreview calls the camera directly, so a close that ran before this
                    // task would make it throw; that is reported as STOP_PREVIEW_ERROR.
                    beforeStopPreview();

                    camera.stopPreview();
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Stop preview.");
                    }

                    afterStopPreview();
                    // Runs after the flags are cleared, so an earlier setPreviewTexture(null) or
                    // setPreviewDisplay(null) produces the unprepared notification here.
                    tryStopPreparing();
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logError(TAG, "Failed to stop preview: " + e.getMessage(), e);
                    }
                    notifyCameraError("STOP_PREVIEW_ERROR");
                }
            }
        });
    }

    /**
     * Returns a new builder each time, so values a previous setter collected but never applied are
     * not carried over.
     */
    @Override
    public CameraInterface.ParamSetter getParameterSetter() {
        return createParamsBuilder();
    }

    /**
     * Sets autoFocusing, which stopFocusIfNeeded later checks.
     */
    @Override
    public void onFocusStart() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Start auto focus.");
        }
        autoFocusing = true;
        notifyAutoFocusStart();
    }

    /**
     * Ignored once the camera is closed, so listeners get no focus result after a close.
     */
    @Override
    public void onFocusSuccess() {
        if (camera == null) {
            return;
        }

        autoFocusing = false;
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Auto focus success.");
        }
        notifyAutoFocusSuccess();
    }

    @Override
    public void onFocusFailed() {
        if (camera == null) {
            return;
        }

        autoFocusing = false;
        if (DebugLog.isEnabled()) {
            DebugLog.logErrorNow(TAG, "Failed to auto focus.");
        }
        notifyAutoFocusFailed();
    }

    /**
     * Fields left null or at -1 mean "not requested". Most setters check the camera and the cached
     * capabilities and record a value only when it differs from the current one. Nothing reaches
     * the driver until isValid. JPEG quality, the recording hint and the antibanding check are
     * written on every apply, whatever was requested.
     */
    public class ParamsBuilder implements CameraInterface.ParamSetter {
        /**
         * True only when the mode came from setMode. The torch-off path in closeCamera sets it
         * false, and only a true value sends notifyFlashModeChanged.
         */
        private boolean persistFlashMode;
        private String flashMode = null;
        private String focusMode = null;
        private MTCamera.PreviewSize previewSize = null;
        private MTCamera.PictureSize pictureSize = null;
        /**
         * -1 means no zoom requested; isValid and applyParameters both compare against it.
         */
        private float zoom = -1.0F;
        private int[] previewFps = null;
        private Integer exposure = null;
        private Boolean oisEnabled = null;
        private int[] previewFpsRange = null;
        /**
         * -1 means no level requested. setIntValue drops negative values, so a stored level is
         * always zero or more.
         */
        private int beautyLevel = -1;
        private Boolean videoStabilization = null;
        private Boolean zsl = null;
        private Boolean zsd = null;

        private ParamsBuilder() {
        }

        /**
         * A mode outside the supported list is ignored with a warning. When the mode matches the
         * current one, neither flashMode nor persistFlashMode changes. For example, current "off"
         * and a request for a supported "torch" stores "torch".
         */
        private CameraInterface.ParamSetter setFlashModeInternal(String flashMode, boolean persist) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set flash mode.");
                }
                return this;
            }
            CameraInfoImpl cameraInfo = getCameraInfo();
            assert cameraInfo != null : "Opened camera info must not be null on set flash mode.";
            // A null supported-mode list is passed straight to CameraUtils.containsItem, which
            // decides the result.
            if (!CameraUtils.containsItem(flashMode, cameraInfo.getSupportedFlashModes())) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "Flash mode [" + flashMode + "] is not supported.");
                }
                return this;
            }
            String current = cameraInfo.getCurrentFlashMode();
            if (current == null || !current.equals(flashMode)) {
                this.flashMode = flashMode;
                this.persistFlashMode = persist;
            }
            return this;
        }

        /**
         * Reads fresh parameters under parametersLock, writes each requested value plus the fixed
         * settings, and commits them through the outer applyParameters. It returns false if the
         * parameters cannot be read or the driver rejects them.
         */
        private boolean applyParameters() {
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (parametersLock) {
                Camera.Parameters parameters = getParameters();
                if (parameters == null) {
                    return false;
                }
                if (flashMode != null) {
                    parameters.setFlashMode(flashMode.toString());
                }
                if (focusMode != null) {
                    parameters.setFocusMode(focusMode.toString());
                }
                if (pictureSize != null) {
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    parameters.setPictureFormat(ImageFormat.JPEG);
                }
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }

                // The float is truncated toward zero by the cast, so a requested 2.7 becomes zoom
                // index 2.
                if (zoom != -1) {
                    parameters.setZoom((int) zoom);
                }
                // The two values are passed as-is as min and max, in the units
                // Camera.Parameters.setPreviewFpsRange uses (frames per second times 1000, for
                // example 15000 and 30000).
                if (previewFps != null) {
                    parameters.setPreviewFpsRange(previewFps[0], previewFps[1]);
                }
                if (exposure != null) {
                    parameters.setExposureCompensation(exposure);
                }

                // Written as 1 or 0 under a vendor-specific key. setEnabled stores oisEnabled only
                // under its own manufacturer and facing check.
                if (oisEnabled != null) {
                    parameters.set("meitu-ois-onoff", oisEnabled ? 1 : 0);
                }

                if (previewFpsRange != null && previewFpsRange.length == 2) {
                    parameters.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
                }

                // Written under a vendor key only when setIntValue accepted a level, and that
                // setter already limits it to one manufacturer.
                if (beautyLevel != -1) {
                    parameters.set("face-beauty", beautyLevel);
                }

                if (videoStabilization != null) {
                    parameters.setVideoStabilization(videoStabilization);
                }
                // Written on every apply, even when only one unrelated value was requested.
                parameters.setJpegQuality(95);
                parameters.setRecordingHint(false);

                // Acts only when the driver advertises "zsl-values" and reports
                // "zsl-hdr-supported" as "true". It switches only from the opposite current state,
                // and only to a value the list contains. For example, a request for on, with
                // current "off" and values "off,on", sets "on".
                if (zsl != null) {
                    String values = parameters.get("zsl-values");
                    String supportHDR = parameters.get("zsl-hdr-supported");
                    if (values != null && "true".equals(supportHDR)) {
                        if (zsl) {
                            // values.contains is a substring test on the driver's comma-separated
                            // list.
                            if ("off".equals(parameters.get("zsl")) && values.contains("on")) {
                                parameters.set("zsl", "on");
                                if (DebugLog.isEnabled()) {
                                    DebugLog.logDebug(TAG, "turn on zsl");
                                }
                            }
                        } else {
                            if ("on".equals(parameters.get("zsl")) && values.contains("off")) {
                                parameters.set("zsl", "off");
                                if (DebugLog.isEnabled()) {
                                    DebugLog.logDebug(TAG, "turn off zsl");
                                }
                            }
                        }
                    } else {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logDebug(TAG, "turn off zsl, not support");
                        }
                    }
                }

                // Same pattern as the zsl block on the "zsd-mode" keys, without the HDR-support
                // check: it changes only from the opposite state and only to a listed value.
                if (zsd != null) {
                    String values = parameters.get("zsd-mode-values");
                    if (values != null) {
                        if (zsd) {
                            if (values.contains("on") && "off".equals(parameters.get("zsd-mode"))) {
                                parameters.set("zsd-mode", "on");
                                if (DebugLog.isEnabled()) {
                                    DebugLog.logDebug(TAG, "turn on zsd");
                                }
                            }
                        } else {
                            if (values.contains("off") && "on".equals(parameters.get("zsd-mode"))) {
                                parameters.set("zsd-mode", "off");
                                if (DebugLog.isEnabled()) {
                                    DebugLog.logDebug(TAG, "turn off zsd");
                                }
                            }
                        }
                    }
                }
                // Whether to use 50 Hz comes from CameraSettings. The value is written only when
                // it is not already set and the driver lists "50hz" among its supported values.
                if (CameraSettings.shouldUse50HzAntibanding()) {
                    if (!"50hz".equals(parameters.getAntibanding())) {
                        List<String> supportAntibandings = parameters.getSupportedAntibanding();
                        if (supportAntibandings != null && supportAntibandings.size() > 0 && supportAntibandings.contains("50hz")) {
                            parameters.setAntibanding("50hz");
                        }
                    }
                }

                // Commits through the outer class's applyParameters, which also refreshes the
                // cached info on success.
                return BaseCameraImpl.this.applyParameters(parameters);
            }
        }

        /**
         * The zoom is stored without a range check; applyParameters truncates it to an int index.
         */
        @Override
        public CameraInterface.ParamSetter setFloatValue(float zoom) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set zoom.");
                }
                return this;
            }
            CameraInfoImpl cameraInfo = getCameraInfo();
            assert cameraInfo != null : "Opened camera info must not be null on set zoom";
            this.zoom = zoom;
            return this;
        }

        /**
         * Accepts a level only when Build.MANUFACTURER matches one fixed name, ignoring case, and
         * the level is not negative. Otherwise beautyLevel stays -1 and nothing is written.
         */
        @Override
        public CameraInterface.ParamSetter setIntValue(int beatityLevel) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before setMeiosBeautyLevel.");
                }
                return this;
            }

            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }

            if (beatityLevel < 0) {
                return this;
            }

            this.beautyLevel = beatityLevel;
            return this;
        }

        /**
         * Records a size only when it differs from the cached current picture size. On apply, the
         * picture format is also forced to JPEG.
         */
        @Override
        public CameraInterface.ParamSetter setPictureSize(MTCamera.PictureSize pictureSize) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set picture size.");
                }
                return this;
            }
            if (pictureSize == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Picture size must not be null.");
                }
                return this;
            }
            CameraInfoImpl cameraInfo = getCameraInfo();
            assert cameraInfo != null : "Opened camera info must not be null on set picture size";
            MTCamera.Size current = cameraInfo.getCurrentPictureSize();
            // Relies on MTCamera.Size.equals, so an equal size leaves pictureSize null and nothing
            // is written for it.
            if (current == null || !current.equals(pictureSize)) {
                this.pictureSize = pictureSize;
            }
            return this;
        }

        /**
         * Null is rejected before the camera check. A size equal to the cached current one is not
         * recorded, which leaves previewSize null, so isValid neither sets previewSizeSet nor
         * calls prepareIfReady for it.
         */
        @Override
        public CameraInterface.ParamSetter setPreviewSize(MTCamera.PreviewSize previewSize) {
            if (previewSize == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Preview size must not be null on set preview size.");
                }
                return this;
            }
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set preview size.");
                }
                return this;
            }
            CameraInfoImpl cameraInfo = getCameraInfo();
            assert cameraInfo != null : "Opened camera info must not be null on set preview size.";
            MTCamera.Size current = cameraInfo.getCurrentPreviewSize();
            if (current == null || !current.equals(previewSize)) {
                this.previewSize = previewSize;
            }
            return this;
        }

        /**
         * Stores the zsl request; null leaves zsl untouched on apply.
         */
        @Override
        public CameraInterface.ParamSetter setFlag(Boolean value) {
            zsl = value;
            return this;
        }

        /**
         * Routes through setFlashModeInternal with persist true, so a successful apply sends
         * notifyFlashModeChanged.
         */
        @Override
        public CameraInterface.ParamSetter setMode(String flashMode) {
            setFlashModeInternal(flashMode, true);
            return this;
        }

        /**
         * Stored only when Build.MANUFACTURER matches one fixed name and the opened camera is not
         * back-facing; otherwise the call changes nothing.
         */
        @Override
        public CameraInterface.ParamSetter setEnabled(boolean enabled) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before setMeiosOisEnabled.");
                }
                return this;
            }

            CameraInfoImpl cameraInfo = getCameraInfo();
            assert cameraInfo != null : "Opened camera info must not be null on setMeiosOisEnabled";
            // Facing is compared with the literal "BACK_FACING", the same string initCameraInfo
            // uses.
            if ("Meitu".equalsIgnoreCase(Build.MANUFACTURER) && !"BACK_FACING".equals(cameraInfo.getFacing())) {
                this.oisEnabled = enabled;
            }
            return this;
        }

        /**
         * The array is stored as given and applied as previewFps, with index 0 as min and index 1
         * as max.
         */
        @Override
        public CameraInterface.ParamSetter setRanges(int[] previewFpsRange) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before setPreviewFps.");
                }
                return this;
            }

            previewFps = previewFpsRange;

            return this;
        }

        /**
         * Commits the collected values and returns whether the driver accepted them. On success,
         * the cache and listeners are updated in a fixed order: flash, focus, preview size,
         * picture size, zoom, fps, then exposure. On failure, each requested value is logged and
         * INIT_CAMERA_PARAMETERS_ERROR is reported.
         */
        @Override
        public boolean isValid() {
            boolean success = applyParameters();
            CameraInfoImpl cameraInfo = getCameraInfo();
            if (success) {
                //noinspection SynchronizationOnLocalVariableOrMethodParameter
                synchronized (parametersLock) {
                    // Null after a close that raced with this apply, in which case nothing is
                    // cached or notified.
                    if (cameraInfo != null) {
                        if (flashMode != null) {
                            cameraInfo.setFlashMode(flashMode);
                            // A mode changed by the internal torch-off in closeCamera is cached
                            // but not broadcast.
                            if (persistFlashMode) {
                                notifyFlashModeChanged(flashMode);
                            }
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set flash mode: " + flashMode);
                            }
                        }
                        if (focusMode != null) {
                            cameraInfo.setFocusMode(focusMode);
                            notifyFocusModeChanged(focusMode);
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set focus mode: " + focusMode);
                            }
                        }
                        if (previewSize != null) {
                            cameraInfo.setPreviewSize(previewSize);

                            // The flag is set before prepareIfReady, so a surface already attached
                            // makes notifyPreviewPrepared fire inside this call, ahead of
                            // notifyPreviewSizeChanged.
                            previewSizeSet = true;
                            prepareIfReady();
                            notifyPreviewSizeChanged(previewSize);
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set preview size: " + previewSize);
                            }
                        }
                        if (pictureSize != null) {
                            cameraInfo.setPictureSize(pictureSize);

                            notifyPictureSizeChanged(pictureSize);
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set picture size: " + pictureSize);
                            }
                        }
                        if (zoom != -1) {
                            cameraInfo.setZoom(zoom);

                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set zoom value: " + zoom);
                            }
                        }
                        if (previewFps != null) {
                            cameraInfo.setPreviewFps(previewFps);

                            if (previewFps.length > 1) {
                                if (DebugLog.isEnabled()) {
                                    DebugLog.logDebug(TAG, "Set preview fps: " + previewFps[0] + "-" + previewFps[1]);
                                }
                            } else {
                                if (DebugLog.isEnabled()) {
                                    DebugLog.logDebug(TAG, "Set preview fps error params.");
                                }
                            }

                        }
                        if (exposure != null) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set exposure value: " + exposure);
                            }
                            cameraInfo.setExposure(exposure.intValue());

                        }

                        if (videoStabilization != null) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set video stabilization: " + videoStabilization);
                            }
                        }

                        if (zsl != null) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set zsl: " + zsl);
                            }
                        }
                        if (zsd != null) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "Set zsd: " + zsd);
                            }
                        }
                    }
                }

            } else {

                // Nothing was written to the cache on this path, so it still holds the values from
                // before the call.
                if (flashMode != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set flash mode: " + flashMode);
                    }
                }
                if (focusMode != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set focus mode: " + focusMode);
                    }
                }
                if (previewSize != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set preview size: " + previewSize);
                    }
                }
                if (pictureSize != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set picture size: " + pictureSize);
                    }
                }
                if (zoom != -1) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set zoom value: " + zoom);
                    }
                }
                if (previewFps != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set preview fps: " + previewFps[0] + "-" + previewFps[1]);
                    }
                }
                if (exposure != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to set exposure value: " + exposure);
                    }
                }

                if (videoStabilization != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed Set video stabilization: " + videoStabilization);
                    }
                }
                if (zsl != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed Set zsl: " + zsl);
                    }
                }

                if (zsd != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed Set zsd: " + zsd);
                    }
                }
                // One generic error is reported per failed apply, whichever values were requested.
                notifyCameraError("INIT_CAMERA_PARAMETERS_ERROR");
            }
            return success;
        }

        /**
         * The value is stored only when the cached info reports exposure as supported and the
         * value lies within [min, max]; otherwise it is ignored silently. For example, with min
         * -12 and max 12, a value of 15 is dropped.
         */
        @Override
        public CameraInterface.ParamSetter setIndex(int value) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set Exposure value.");
                }
                return this;
            }
            CameraInfoImpl cameraInfo = getCameraInfo();
            assert cameraInfo != null : "Opened camera info must not be null on Exposure value";
            if (!cameraInfo.isExposureSupported()) {
                return this;
            }
            // Both bounds are inclusive, so the min and max themselves are accepted.
            if (value > cameraInfo.getMaxExposureCompensation() || value < cameraInfo.getMinExposureCompensation()) {
                return this;
            }
            this.exposure = value;
            return this;
        }

        /**
         * Stores the zsd request; null leaves "zsd-mode" untouched on apply.
         */
        @Override
        public CameraInterface.ParamSetter setOptionalFlag(Boolean value) {
            zsd = value;
            return this;
        }

        /**
         * Ignores modes outside the supported list. For a supported mode, it cancels any running
         * auto focus first, even when the mode equals the current one.
         */
        @Override
        public CameraInterface.ParamSetter setOptionalMode(String focusMode) {
            if (camera == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set focus mode.");
                }
                return this;
            }
            CameraInfoImpl cameraInfo = getCameraInfo();
            assert cameraInfo != null : "Opened camera info must not be null on set focus mode.";
            if (!CameraUtils.containsItem(focusMode, cameraInfo.getSupportedFocusModes())) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "Focus mode [" + focusMode + "] is not supported.");
                }
                return this;
            }
            // Cancelling before the switch means a focus started under the old mode does not
            // report after the new mode is applied.
            stopFocusIfNeeded();
            String current = cameraInfo.getCurrentFocusMode();
            if (current == null || !current.equals(focusMode)) {
                this.focusMode = focusMode;
            }
            return this;
        }
    }

    /**
     * Registered by tryOpenPreviewCallbackWithBuffer. Each frame is passed on to onPreviewFrame2
     * and its buffer then goes back to the camera's queue.
     */
    private class PreviewFrameForwarder implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            BaseCameraImpl.this.onPreviewFrame2(data);
            // Returning the buffer only after dispatch means the camera cannot overwrite it while
            // it is in use. Without this line, the three buffers would be used up and frames would
            // stop arriving.
            camera.addCallbackBuffer(data);
        }
    }

}
