/*
 * Runs one device camera through the camera2 API and reports its life cycle to the listeners of
 * AbstractBaseCamera. Construction lists every camera. openCamera waits on a lock shared by all
 * instances, then opens a device. startPreview builds a capture session with the preview surface
 * and a one-image JPEG ImageReader, then keeps a repeating preview request running. Flash, focus,
 * metering, exposure and stabilization values live in Holder objects that are passed by reference
 * to the request and capture helpers. Most steps are posted to the Handler from getHandler().
 * Requests are resent on a single-thread executor that is created each time a device opens.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.AbstractBaseCamera;
import com.renvozo.library.camera.basecamera.CameraInterface;
import com.renvozo.library.camera.basecamera.v2.capture.CaptureSessionWrapper;
import com.renvozo.library.camera.basecamera.v2.capture.RequestBuilder;
import com.renvozo.library.camera.basecamera.v2.capture.ZoomedCropRegion;
import com.renvozo.library.camera.basecamera.v2.image.ConvergedCaptureController;
import com.renvozo.library.camera.basecamera.v2.image.ConvergedImageCapture;
import com.renvozo.library.camera.basecamera.v2.image.ReaderImageBuffer;
import com.renvozo.library.camera.basecamera.v2.image.SimpleImageReceiver;
import com.renvozo.library.camera.basecamera.v2.control.AfTriggerScheduler;
import com.renvozo.library.camera.basecamera.v2.control.AfTriggerTask;
import com.renvozo.library.camera.basecamera.v2.control.FlashRequestBuilder;
import com.renvozo.library.camera.basecamera.v2.control.FocusRequestBuilder;
import com.renvozo.library.camera.basecamera.v2.util.Holder;
import com.renvozo.library.camera.focus.CameraDelegate;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.library.camera.util.DebugLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The class is also its own FocusListener: the delegate's getFocusListener returns this instance,
 * and onFocusStart, onFocusSuccess and onFocusFailed pass straight on to the matching
 * notifyAutoFocus calls. Expected order of calls: openCamera, then setPreviewDisplay or
 * setPreviewTexture, then startPreview. Setting parameters and focusing need a running session.
 * closeCamera undoes all of it and releases the shared open lock.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BaseCameraImpl2 extends AbstractBaseCamera implements CameraInterface.FocusListener {
    private static final String TAG = "BaseCameraImpl2";

    /**
     * Blocks opening a camera until the previously opened one has been closed.
     */
    private static final ConditionVariable cameraOpenLock = new ConditionVariable(true);
    /**
     * Used only to serialize adding and removing preview callbacks in the superclass. Nothing else
     * in this class takes it.
     */
    private final Object stateLock = new Object();

    private Context context;
    private CameraManager cameraManager;
    /**
     * A non-null value means a device is open. It is set in onOpened and cleared by closeCamera
     * and the error paths. isCameraOpened, the surface setters, startPreview and every
     * ParameterBuilder setter check it before doing anything.
     */
    private CameraDevice cameraDevice;
    /**
     * A new single-thread executor is made in each onOpened and shut down in closeCamera.
     * sendRepeatingRequest, ConvergedCaptureController and AfTriggerScheduler all receive it, so
     * their work runs one task at a time on that one thread.
     */
    private ExecutorService commandExecutor;
    /**
     * Latches after notifyPreviewPrepared has fired, so the notice is sent once per surface. It is
     * reset when the surface is cleared, before each open, and on close.
     */
    private boolean previewStarted;
    /**
     * True once a preview surface holder or texture has been accepted. startPreview refuses to run
     * without it.
     */
    private boolean surfaceReady;
    /**
     * When both a holder and a texture have been set, getPreviewTargetSurface uses the holder's
     * surface and ignores the texture.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    private Surface previewSurface;
    private CaptureSessionWrapper captureSession;
    private RequestBuilder captureRequest;
    /**
     * Built in onConfigured from the sensor's active array and the maximum zoom. The anonymous
     * RequestBuilder reads it each time it applies a request, and updateParameters uses it for
     * zoom changes.
     */
    private ZoomedCropRegion cropRegion;
    private ConvergedCaptureController requestDispatcher;
    private AfTriggerScheduler focusController;
    /**
     * These six Holder instances are created once and are never replaced. They are handed to
     * FlashRequestBuilder, FocusRequestBuilder, AfTriggerScheduler and ConvergedCaptureController,
     * and this class changes their contents only through accept().
     */
    private Holder<String> flashModeState = new Holder<String>(null);
    /**
     * Starts as continuous picture. startPreview overwrites it with the camera info's current
     * focus mode once a session is configured.
     */
    private Holder<String> focusModeState = new Holder<String>("continuous-picture");
    private Holder<MeteringRectangle[]> focusRegions = new Holder<>(null);
    private Holder<MeteringRectangle[]> meteringRegions = new Holder<>(null);
    private Holder<Integer> exposureState = new Holder<>(0);
    private Holder<Boolean> stabilizationState = new Holder<>(false);
    /**
     * Replaced on every startPreview by createImageReader, which closes the previous reader first.
     */
    private ReaderImageBuffer imageReaderHolder;
    /**
     * Set to true only after the repeating request has started. stopPreview does nothing unless it
     * is true.
     */
    private boolean previewing;
    /**
     * The caller's callback from CameraDelegate.setResultCallback. focusMeteringCallback consumes
     * it and clears it once the AF trigger reports a result.
     */
    private CameraDelegate.ResultCallback pendingFocusCallback;
    /**
     * True while an AF trigger is outstanding. closeCamera checks it so listeners get a cancel
     * notice when focusing is cut off by a close.
     */
    private boolean focusCallbackPending;
    /**
     * Moves capture-state events onto the Handler thread before notifying listeners. A capture
     * that reports completed as false sends CAPTURE_ERROR first, and still sends capture-finished
     * afterwards.
     */
    private ConvergedImageCapture.CaptureStateListener frameCallback = new ConvergedImageCapture.CaptureStateListener() {
        @Override
        public void onCaptureStarted2() {
            BaseCameraImpl2.this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BaseCameraImpl2.this.notifyCaptureStarted();
                }
            });
        }

        @Override
        public void onCaptureFinished(final boolean completed) {
            BaseCameraImpl2.this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The error is sent before the finished notice, so a listener sees the failure
                    // before it treats the capture as done.
                    if (!completed) {
                        BaseCameraImpl2.this.notifyCameraError("CAPTURE_ERROR");
                    }
                    BaseCameraImpl2.this.notifyCaptureFinished();
                }
            });
        }

        @Override
        public void onCaptureCompleted2() {
        }
    };
    /**
     * Volatile because it is read from camera callbacks and retry tasks. onStop sets it and
     * cancelAutoFocus clears it. While it is set, a device that finishes opening is closed at
     * once, an open error only releases the lock, and RetryOpenTask does not reopen.
     */
    private volatile boolean stopped;
    /**
     * Bridges the shared focus code to camera2. Tap areas become MeteringRectangle arrays in the
     * region Holders, and focus requests go through AfTriggerScheduler.
     */
    private CameraDelegate cameraDelegate = new CameraDelegate() {
        // Turns each area into a MeteringRectangle with the same rect and weight, in list order.
        // For example, two areas give a two-element array. A null or empty list gives null, which
        // the caller stores to clear the regions.
        private MeteringRectangle[] toMeteringRectangles(List<MTCamera.Area> meteringAreas) {
            if (meteringAreas == null || meteringAreas.isEmpty()) {
                return null;
            }
            MeteringRectangle[] meteringRectangles = new MeteringRectangle[meteringAreas.size()];
            int count = 0;
            for (MTCamera.Area area : meteringAreas) {
                meteringRectangles[count++] = new MeteringRectangle(area.rect, area.weight);
            }
            return meteringRectangles;
        }

        @Override
        public void setResultCallback(CameraDelegate.ResultCallback callback) {
            // For any focus mode other than null or fixed, the callback is stored and an AF
            // trigger starts. The answer arrives later through focusMeteringCallback on the
            // Handler thread, not from this call.
            String focusMode = BaseCameraImpl2.this.focusModeState.getValue();
            // Fixed focus, or no focus mode at all, succeeds at once without a trigger.
            if (focusMode == null || "fixed".equals(focusMode)) {
                callback.onResult(true);
                // Even without a trigger, the repeating request is resent so that any regions just
                // changed by applyAreas reach the session.
                sendRepeatingRequest("autoFocus");
                return;
            }
            // Set before the trigger starts so that a closeCamera during the trigger still tells
            // listeners focusing was canceled.
            BaseCameraImpl2.this.focusCallbackPending = true;
            BaseCameraImpl2.this.pendingFocusCallback = callback;
            BaseCameraImpl2.this.focusController.trigger();
        }

        @Override
        public boolean applyAreas(boolean isFocusRectChanger, boolean updateFocusArea,
                                        List<MTCamera.Area> focusAreas,
                                        boolean updateMeteringArea, List<MTCamera.Area> meteringAreas,
                                        boolean needChangeFocus, String focusMode) {
            // The first list holds the focus areas: focusRegions is handed to FocusRequestBuilder
            // as the regions it writes to CONTROL_AF_REGIONS, so it is checked against AF support.
            // The second holds the metering areas, written to CONTROL_AE_REGIONS through
            // meteringRegions and checked against AE support. Null or empty lists clear the
            // regions.
            if (updateFocusArea && getCameraInfo().supportsAfRegions()) {
                MeteringRectangle[] rectangles = toMeteringRectangles(focusAreas);
                BaseCameraImpl2.this.focusRegions.accept(rectangles);
            }
            if (updateMeteringArea && getCameraInfo().supportsAeRegions()) {
                MeteringRectangle[] rectangles = toMeteringRectangles(meteringAreas);
                BaseCameraImpl2.this.meteringRegions.accept(rectangles);
            }
            // The focus mode only changes the Holder here. Listeners and the camera info are not
            // updated, unlike the mode change in ParameterBuilder.isValid.
            if (needChangeFocus) {
                BaseCameraImpl2.this.focusModeState.accept(focusMode);
            }
            // When the call came from a focus-rect change, no request is sent here;
            // setResultCallback's trigger or resend carries the new regions instead.
            if (!isFocusRectChanger) {
                sendRepeatingRequest("resetFocusAndMetering");
            }
            // Always returns true, even when region support was missing and nothing was stored.
            return true;
        }

        @Override
        public void onAutoFocusError() {
            BaseCameraImpl2.this.notifyCameraError("TRIGGER_AUTO_FOCUS_ERROR");
        }

        @Override
        public CameraInterface.FocusListener getFocusListener() {
            return BaseCameraImpl2.this;
        }

        @Override
        public void cancelAutoFocus() {
        }
    };
    /**
     * Receives the AF trigger result on whatever thread AfTriggerScheduler calls it on, and moves
     * handling to the Handler thread.
     */
    private AfTriggerTask.ResultCallback focusMeteringCallback = new AfTriggerTask.ResultCallback() {
        @Override
        public void onResult(final boolean success) {
            // If no Handler is available, the result is dropped entirely, and focusCallbackPending
            // and pendingFocusCallback keep their values.
            Handler handler = BaseCameraImpl2.this.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The pending state is cleared whether or not the callback runs. The
                        // callback is skipped if the device was closed meanwhile, so nothing
                        // reports on a closed camera.
                        BaseCameraImpl2.this.focusCallbackPending = false;
                        if (BaseCameraImpl2.this.pendingFocusCallback != null
                                && BaseCameraImpl2.this.cameraDevice != null
                                && BaseCameraImpl2.this.getHandler() != null) {
                            BaseCameraImpl2.this.pendingFocusCallback.onResult(success);
                        }
                        BaseCameraImpl2.this.pendingFocusCallback = null;
                    }
                });
            }
        }
    };
    /**
     * The delayed RetryOpenTask, if any. openCameraInternal and closeCamera remove it from the
     * Handler so two opens never overlap.
     */
    private Runnable pendingRetry;
    /**
     * Counts CameraAccessException retries, up to three. Only closeCamera resets it to zero; a
     * successful open does not.
     */
    private int retryCount = 0;

    /**
     * Cameras are listed right away, so the context must be able to supply the camera service when
     * this object is built.
     */
    public BaseCameraImpl2(Context context) {
        this.context = context;

        initCameras();
    }

    /**
     * Initializes the cameras on the device.
     */
    private void initCameras() {
        try {
            // Every camera id is added. The first front-facing and the first back-facing camera
            // become the defaults; later ones with the same facing are kept but never chosen as
            // the default. If any step throws, the cameras added so far stay and
            // FAILED_TO_GET_CAMERA_INFO is reported.
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cameraManager.getCameraIdList();
            if (ids != null) {
                for (String id : ids) {
                    CameraInfoImpl2 cameraInfo = new CameraInfoImpl2(id, cameraManager.getCameraCharacteristics(id));
                    addCameraInfo(cameraInfo);

                    if ("FRONT_FACING".equals(cameraInfo.getFacing())) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logDebug(TAG, "init Front Camera.");
                        }
                        if (!hasFrontFacingCameraInfo()) {
                            setFrontFacingCameraInfo(cameraInfo);
                        }
                    } else if ("BACK_FACING".equals(cameraInfo.getFacing())) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logDebug(TAG, "init Back Camera.");
                        }
                        if (!hasBackFacingCameraInfo()) {
                            setBackFacingCameraInfo(cameraInfo);
                        }
                    } else if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "not support Ext Camera.");
                    }
                }
            }
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorWithThrowable(TAG, e);
            }
            notifyCameraError("FAILED_TO_GET_CAMERA_INFO");
        }
    }

    /**
     * Called from onOpened, from both surface setters and when a preview size is applied. Preview
     * prepared fires only when a surface is ready and has not already been reported.
     */
    private void checkCameraPrepared() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "checkCameraPrepared : " + surfaceReady + "/" + previewStarted);
        }
        if (surfaceReady && (!previewStarted)) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "ok now let's start preivew.");
            }
            notifyPreviewPrepared();
            previewStarted = true;
        }
    }

    /**
     * The reader matches the current picture size, with JPEG format and at most one image held at
     * a time. It must exist before the session is created, because its surface is one of the
     * session outputs.
     */
    private void createImageReader() {
        if (imageReaderHolder != null) {
            imageReaderHolder.close();
            imageReaderHolder = null;
        }
        ImageReader imageReader = ImageReader.newInstance(
                getCameraInfo().getCurrentPictureSize().width,
                getCameraInfo().getCurrentPictureSize().height,
                ImageFormat.JPEG, 1);
        imageReaderHolder = new ReaderImageBuffer(imageReader, getHandler());
    }

    /**
     * Sizes the surface buffers to the selected preview size before the session is created. The
     * size a surface has when the session is configured is the size of the frames the camera
     * delivers to it.
     */
    private void applySurfaceSize() {
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(
                    getCameraInfo().selectedPreviewSize.width,
                    getCameraInfo().selectedPreviewSize.height);
        }
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(
                    getCameraInfo().selectedPreviewSize.width,
                    getCameraInfo().selectedPreviewSize.height);
        }
    }

    /**
     * Returns null when neither a holder nor a texture is set. startPreview's surfaceReady check
     * keeps that case out.
     */
    private Surface getPreviewTargetSurface() {
        if (surfaceHolder != null) {
            return surfaceHolder.getSurface();
        } else if (surfaceTexture != null) {
            return previewSurface;
        }
        return null;
    }

    /**
     * Casts openedCameraInfo, which is null whenever no camera is open. Callers that don't check
     * for null must only run while a device is open.
     */
    private CameraInfoImpl2 getCameraInfo() {
        return (CameraInfoImpl2) openedCameraInfo;
    }

    /**
     * Builds the preview request as a chain: FlashRequestBuilder, then FocusRequestBuilder, then a
     * RequestBuilder subclass that adds the crop region. Each layer is given the Holders by
     * reference, so later accept() calls change what is handed to the next request without
     * rebuilding the chain.
     */
    private void createPreviewRequest(Surface surface) {
        FlashRequestBuilder flashRequestBuilder = new FlashRequestBuilder(cameraDevice, flashModeState);
        FocusRequestBuilder focusRequestBuilder = new FocusRequestBuilder(flashRequestBuilder);
        focusRequestBuilder.setParameters(focusModeState, focusRegions, meteringRegions, exposureState, stabilizationState);
        captureRequest = new RequestBuilder(focusRequestBuilder) {
            @Override
            protected void applyTo(CaptureRequest.Builder builder) {
                super.applyTo(builder);
                // The crop region is read when the request is applied, not when the chain is
                // built. cropRegion must therefore be assigned before the first startRepeating;
                // onConfigured does this after createPreviewRequest and before startRepeating.
                Rect cropRegion = BaseCameraImpl2.this.cropRegion.getCropRegion();
                builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
        };

        // Auto control mode, so the auto focus, exposure and white balance settings set by the
        // inner builders take effect.
        captureRequest.withParam(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        captureRequest.addSurface(surface);
    }

    /**
     * Writes 1 when value is true and 0 when it is false or null.
     */
    private void setVideoStabilization(Boolean value, RequestBuilder requestBuilder) {
        if (requestBuilder == null) {
            return;
        }
        this.captureRequest.withParam(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                (value != null && value) ? 1 : 0);
    }

    /**
     * Only an array of exactly two values is applied. For example, {15, 30} becomes Range[15, 30].
     * Null, a one-element array or a longer array is ignored without a warning.
     */
    private void setFpsRange(int[] range, RequestBuilder requestBuilder) {
        if ((range != null) && (range.length == 2) && (requestBuilder != null)) {
            requestBuilder.withParam(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(range[0], range[1]));
        }
    }

    /**
     * Closes any device left open, reopens the lock so a later open can go ahead, and then reports
     * the failure. The argument is passed both as the camera id to notifyOpenCameraError and as the
     * error code to notifyCameraError, so callers pass an error code such as "OPEN_CAMERA_ERROR".
     */
    private void handleOpenError(@NonNull String cameraId) {
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow(TAG, "Failed to open camera.");
        }
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The lock is released before listeners hear of the failure, so a listener that reacts by
        // opening again does not block on it.
        cameraOpenLock.open();
        notifyOpenCameraError(cameraId);
        notifyCameraError(cameraId);
    }

    /**
     * Runs on the command executor, and reads captureSession and captureRequest when the task
     * runs, not when it is queued. Any failure is only logged, tagged with the reason string, and
     * no error goes to listeners.
     */
    private void sendRepeatingRequest(final String reason) {
        commandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    captureSession.startRepeating(CameraDevice.TEMPLATE_PREVIEW, captureRequest);
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "setRepeatingRequest Exception In Action : " + reason);
                        DebugLog.logErrorWithThrowable(TAG, e);
                    }
                }
            }
        });
    }

    @Override
    public void onAutoFocusComplete() {
        notifyAutoFocusCanceled();
    }

    public ParameterBuilder createParameterBuilder() {
        return new ParameterBuilder();
    }

    /**
     * Clearing stopped here lets a later open, retry or error report go ahead normally again.
     */
    @Override
    public void cancelAutoFocus() {
        super.cancelAutoFocus();
        stopped = false;
    }

    /**
     * Only sets the flag. A device already open stays open until closeCamera runs.
     */
    public void onStop() {
        stopped = true;
    }

    @Override
    public void setDisplayOrientation(int rotation) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "setDisplayOrientation");
        }
        // Only records the value in the camera info. No request is sent, and getCameraInfo must be
        // non-null, so a camera must be open.
        getCameraInfo().displayOrientation = rotation;
    }

    @Override
    public void setDisplayRotation(int rotation) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "setDisplayRotation");
        }
        getCameraInfo().displayRotation = rotation;
    }

    /**
     * Needs an open device. The texture is wrapped in a new Surface and used at the next
     * startPreview.
     */
    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "setSurface SurfaceTexture");
        }
        CameraDevice cameraDeviceLocal = cameraDevice;
        if (cameraDeviceLocal == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before set surface.");
            }
            return;
        }

        // Passing the texture already in use again changes nothing, so no second preview-prepared
        // notice is sent.
        if (surfaceTexture != null && surfaceTexture != this.surfaceTexture) {
            try {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "Set camera preview surface.");
                }
                this.surfaceTexture = surfaceTexture;
                this.previewSurface = new Surface(surfaceTexture);
                surfaceReady = true;
                checkCameraPrepared();
            } catch (Exception e) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorWithThrowable(TAG, e);
                    DebugLog.logErrorNow(TAG, "Failed to set preview surface texture.");
                }
                notifyCameraError("SET_SURFACE_ERROR");
            }
        } else if (surfaceTexture == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "Clear camera preview surface.");
            }
            // Clearing resets previewStarted too, so the next surface set fires preview prepared
            // again.
            this.surfaceTexture = null;
            this.previewSurface = null;
            surfaceReady = false;
            previewStarted = false;
        }
    }

    /**
     * Needs an open device. Only the holder is stored; its surface is fetched from it later by
     * getPreviewTargetSurface during startPreview.
     */
    @Override
    @MainThread
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "setSurface SurfaceHolder");
        }
        CameraDevice cameraDeviceLocal = this.cameraDevice;
        if (cameraDeviceLocal == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before set surface.");
            }
            return;
        }

        if (surfaceHolder != null && surfaceHolder != this.surfaceHolder) {
            try {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "Set camera preview surface.");
                }
                this.surfaceHolder = surfaceHolder;
                surfaceReady = true;
                checkCameraPrepared();
            } catch (Exception e) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logError(TAG, "Failed to set preview surface holder.", e);
                }
                notifyCameraError("SET_SURFACE_ERROR");
            }
        } else if (surfaceHolder == null) {
            // Clearing the holder also resets previewStarted, so the next holder fires preview
            // prepared again.
            this.surfaceHolder = null;
            surfaceReady = false;
            previewStarted = false;
        }
    }

    @Override
    public void setPictureOrientation(int rot) {

    }

    /**
     * Runs under stateLock, like removePreviewCallback, so changes to the superclass's callback
     * list don't overlap.
     */
    @Override
    public void setPreviewCallback(CameraInterface.PreviewCallback callback) {
        synchronized (stateLock) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "addOnPreviewFrameListener");
            }
            super.setPreviewCallback(callback);
        }
    }

    /**
     * Posts the wait for the shared lock to the Handler, which blocks that thread for up to
     * timeout milliseconds while a previous camera closes. ConditionVariable.block returns false
     * on timeout; a timeout of 0 waits with no limit. On success the lock is closed again, so a
     * later open waits until this camera is closed or its open fails.
     */
    @MainThread
    @Override
    public void openCamera(final String cameraId, final long timeout) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "openCamera : " + cameraId + "/" + timeout);
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                boolean opened = cameraOpenLock.block(timeout);
                if (!opened) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Open camera timeout.");
                    }
                    // A camera this instance still holds also goes through the close routine.
                    if (cameraDevice != null) {
                        closeCamera();
                    }
                    // handleOpenError releases the lock and reports the timeout code as both the
                    // open error and the camera error.
                    handleOpenError("OPEN_CAMERA_TIMEOUT");
                    return;
                }
                // From here on the lock stays closed until closeCamera, an open failure, a stopped
                // open or a retry releases it.
                cameraOpenLock.close();
                // Measures how long the wait took. For example, if the previous camera closed 800
                // ms after the wait began, the warning reads "It takes 800ms to close previous
                // camera."
                long costTime = System.currentTimeMillis() - startTime;
                if (costTime > 0 && DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "It takes " + costTime + "ms to close previous camera.");
                }
                openCameraInternal(cameraId);
            }
        });
    }

    /**
     * Posted once more, so it runs after whatever is already queued on the Handler. It is also the
     * entry point for RetryOpenTask, which does not wait on the lock again.
     */
    @MainThread
    public void openCameraInternal(final String cameraId) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "openCamera : " + cameraId);
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A retry still queued is cancelled, because this call now does the open
                    // itself.
                    if (pendingRetry != null) {
                        getHandler().removeCallbacks(pendingRetry);
                        pendingRetry = null;
                    }
                    if (cameraDevice != null) {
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
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        notifyCameraError("CAMERA_PERMISSION_DENIED");
                        return;
                    }
                    // Reset so the new device fires preview prepared once a surface is set.
                    previewStarted = false;
                    cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(@NonNull CameraDevice camera) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "onOpened : " + camera.getId());
                            }
                            // The executor and dispatcher are made before the stopped check, so
                            // closeCamera can release them later even for a device closed at once
                            // here.
                            commandExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                                @Override
                                public Thread newThread(@NonNull Runnable r) {
                                    return new Thread(r, "CameraCommandExecutor");
                                }
                            });

                            requestDispatcher = new ConvergedCaptureController(commandExecutor, flashModeState);
                            // The app stopped while the open was in progress. The device is closed
                            // straight away and the lock released, and no opened notice is sent.
                            if (BaseCameraImpl2.this.stopped) {
                                if (camera != null)
                                {
                                    camera.close();
                                }
                                cameraOpenLock.open();
                                if (DebugLog.isEnabled()) {
                                    DebugLog.logDebug(TAG, "open camera success on stop : " + BaseCameraImpl2.this);
                                }
                                return;
                            }
                            cameraDevice = camera;
                            // Looks up the info for the opened id. Later calls to getCameraInfo
                            // use this value.
                            openedCameraInfo = findCameraInfo(cameraId);
                            notifyCameraOpened(openedCameraInfo);
                            // Covers the case where a surface is already ready when the device
                            // opens.
                            checkCameraPrepared();
                        }

                        @Override
                        public void onDisconnected(@NonNull CameraDevice camera) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "onDisconnected : " + camera.getId());
                            }
                            if (cameraDevice == null) {
                                camera.close();
                            }
                            cameraDevice = null;
                        }

                        @Override
                        public void onError(@NonNull CameraDevice camera, int error) {
                            if (DebugLog.isEnabled()) {
                                DebugLog.logDebug(TAG, "onError : " + camera.getId() + "  error : " + error);
                                switch (error) {
                                    case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                                        DebugLog.logErrorNow(TAG, "onError ERROR_CAMERA_DISABLED");
                                        break;
                                    case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                                        DebugLog.logErrorNow(TAG, "onError ERROR_CAMERA_DEVICE");
                                        break;
                                    case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                                        DebugLog.logErrorNow(TAG, "onError ERROR_CAMERA_IN_USE");
                                        break;
                                    case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                                        DebugLog.logErrorNow(TAG, "onError ERROR_CAMERA_SERVICE");
                                        break;
                                    case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                                        DebugLog.logErrorNow(TAG, "onError ERROR_MAX_CAMERAS_IN_USE");
                                        break;
                                }
                            }
                            // The device passed in is closed when none was stored or when it is
                            // the stored one, and the field is then cleared.
                            if (cameraDevice == null || cameraDevice == camera) {
                                camera.close();
                            }
                            cameraDevice = null;
                            // While stopped, only the lock is released and nothing is reported,
                            // just as in the stopped branch of onOpened.
                            if (BaseCameraImpl2.this.stopped) {
                                cameraOpenLock.open();
                                DebugLog.logDebug(TAG,"onError in stop state, do not notify open camera error");
                                return;
                            }
                            // Device errors reach this point whether they come during the open or
                            // later, and either way they are reported as OPEN_CAMERA_ERROR.
                            handleOpenError("OPEN_CAMERA_ERROR");
                        }
                    },getHandler());

                } catch (CameraAccessException e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorWithThrowable(TAG, e);
                    }
                    // Retries happen 500 ms apart, with the lock released first because the retry
                    // calls openCameraInternal and does not wait on the lock. For example, with
                    // retryCount at 0, 1 and 2 the open is retried; the fourth failure finds
                    // retryCount at 3 and reports OPEN_CAMERA_ERROR.
                    if (retryCount < 3) {
                        DebugLog.logErrorNow(TAG,"CameraAccessException Retry " + retryCount);
                        retryCount++;
                        cameraOpenLock.open();
                        pendingRetry = new RetryOpenTask(cameraId);
                        getHandler().postDelayed(pendingRetry, 500);
                        return;
                    }
                    handleOpenError("OPEN_CAMERA_ERROR");
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorWithThrowable(TAG, e);
                    }
                    handleOpenError("OPEN_CAMERA_ERROR");
                }
            }
        });
    }

    /**
     * True from onOpened until close or an error clears the device; no session is needed.
     */
    @Override
    public boolean isCameraOpened() {
        return cameraDevice != null;
    }

    @Override
    public void tryOpenPreviewCallbackWithBuffer() {
    }

    @Override
    public boolean removePreviewCallback(CameraInterface.PreviewCallback callback) {
        synchronized (stateLock) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "removeOnPreviewFrameListener");
            }
            return super.removePreviewCallback(callback);
        }
    }

    @Override
    public void tryClosePreviewCallbackWithBuffer() {
    }

    @Override
    public CameraDelegate getCameraDelegate() {
        return cameraDelegate;
    }

    @Override
    public int getApiVersion() {
        return 2;
    }

    /**
     * The cancel notice is sent at once on the calling thread, and the teardown is posted. The
     * session is closed before the device. The dispatcher and executor are released and every
     * field is reset in finally, so that happens even when closing the device throws.
     */
    @Override
    public void closeCamera() {
        if (focusCallbackPending) {
            notifyAutoFocusCanceled();
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "closeCamera");
                }
                // A later open starts again with three CameraAccessException retries available.
                retryCount = 0;
                if (pendingRetry != null) {
                    getHandler().removeCallbacks(pendingRetry);
                    pendingRetry = null;
                }
                if (captureSession != null) {
                    captureSession.close();
                }
                try {
                    if (cameraDevice != null) {
                        cameraDevice.close();
                    }
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorWithThrowable(TAG, e);
                    }
                    notifyCameraError("CLOSE_CAMERA_ERROR");
                } finally {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "On camera closed.");
                    }

                    if (requestDispatcher != null) {
                        requestDispatcher.release();
                    }
                    if (commandExecutor != null) {
                        commandExecutor.shutdown();
                    }
                    commandExecutor = null;
                    cameraDevice = null;
                    captureRequest = null;
                    if (getCameraInfo() != null) {
                        getCameraInfo().reset();
                    }
                    openedCameraInfo = null;
                    surfaceReady = false;
                    previewStarted = false;
                    focusCallbackPending = false;
                    surfaceHolder = null;
                    surfaceTexture = null;
                    previewSurface = null;
                    // Regions, exposure and stabilization go back to defaults. Flash and focus
                    // modes are left alone because startPreview reloads them from the camera info.
                    meteringRegions.accept(null);
                    focusRegions.accept(null);
                    exposureState.accept(0);
                    stabilizationState.accept(false);
                    notifyCameraClosed();
                    // Released last, after listeners hear of the close, so a waiting openCamera
                    // can only go ahead once all the state above has been reset.
                    cameraOpenLock.open();
                }
            }
        });
    }

    /**
     * Needs an open device and a ready surface, and otherwise only logs. The work is posted: close
     * any old session, size the surfaces, create a new reader, then request a session with the
     * preview and reader surfaces as outputs.
     */
    @Override
    public void startPreview() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "startPreview");
        }
        if (cameraDevice == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must open camera before start preview.");
            }
            return;
        }
        if (!surfaceReady) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must set surface before start preview.");
            }
            return;
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (captureSession != null) {
                        captureSession.close();
                    }
                    notifyBeforeStartPreview();

                    applySurfaceSize();

                    createImageReader();

                    final Surface surface = getPreviewTargetSurface();

                    // Session setup finishes on the Handler thread; onConfigured then builds the
                    // requests and starts the preview.
                    cameraDevice.createCaptureSession(Arrays.asList(surface, imageReaderHolder.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(@NonNull CameraCaptureSession session) {
                                    if (DebugLog.isEnabled()) {
                                        DebugLog.logDebug(TAG, "startPreview createCaptureSession success.");
                                    }
                                    captureSession = new CaptureSessionWrapper(getHandler(), session);

                                    try {
                                        // The preview request must exist before AfTriggerScheduler
                                        // and the still builder are made, since both are given
                                        // captureRequest.
                                        createPreviewRequest(surface);
                                        focusController = new AfTriggerScheduler(
                                                commandExecutor,
                                                captureSession,
                                                captureRequest,
                                                focusRegions,
                                                meteringRegions,
                                                focusMeteringCallback);
                                        // The still-capture builder is based on the preview
                                        // request and adds the JPEG reader surface as a target as
                                        // well as the preview surface.
                                        RequestBuilder captureRequestBuilder = new RequestBuilder(captureRequest);
                                        captureRequestBuilder.addSurface(imageReaderHolder.getSurface());
                                        captureRequestBuilder.addSurface(surface);
                                        // Every image received is passed on as a byte array to the
                                        // preview callbacks, tagged with the current picture size
                                        // rather than the preview size.
                                        SimpleImageReceiver simpleImageReceiver = new SimpleImageReceiver(
                                                getHandler(),
                                                imageReaderHolder,
                                                new SimpleImageReceiver.ByteArrayConsumer() {
                                                    @Override
                                                    public void onImageReceived(byte[] data) {
                                                        MTCamera.PictureSize size = getCameraInfo().getCurrentPictureSize();
                                                        dispatchPreviewFrame(data, size.width, size.height);
                                                    }
                                                });
                                        requestDispatcher.configure(
                                                captureSession,
                                                captureRequestBuilder,
                                                captureRequest,
                                                simpleImageReceiver,
                                                frameCallback);

                                        // Copies the camera info's flash mode, focus mode, zoom,
                                        // fps range and exposure into the Holders and the request
                                        // before the first startRepeating. This way a camera
                                        // reopened after closeCamera starts with the values it had
                                        // before.
                                        if (getCameraInfo() != null) {
                                            flashModeState.accept(getCameraInfo().currentFlashMode);
                                            focusModeState.accept(getCameraInfo().currentFocusMode);
                                            Rect cameraActiveArraySize = getCameraInfo().characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                                            cropRegion = new ZoomedCropRegion(cameraActiveArraySize, getCameraInfo().getMaxZoom());
                                            // The value setZoom returns is stored back as the
                                            // current zoom, so the camera info keeps the zoom that
                                            // cropRegion actually uses.
                                            getCameraInfo().currentZoom = cropRegion.setZoom(getCameraInfo().currentZoom);
                                            setFpsRange(getCameraInfo().selectedFpsRange, captureRequest);
                                            exposureState.accept(getCameraInfo().currentExposureValue);
                                        }
                                        captureSession.startRepeating(CameraDevice.TEMPLATE_PREVIEW, captureRequest);
                                        if (DebugLog.isEnabled()) {
                                            DebugLog.logErrorNow(TAG, "Success to start preview.");
                                        }
                                    } catch (Exception e) {
                                        // On failure previewing stays false, so stopPreview will
                                        // refuse to run for this session.
                                        if (DebugLog.isEnabled()) {
                                            DebugLog.logErrorWithThrowable(TAG, e);
                                        }
                                        notifyCameraError("START_PREVIEW_ERROR");
                                        return;
                                    }
                                    previewing = true;
                                    notifyAfterStartPreview();
                                }

                                // No session was made, so captureSession and previewing keep their
                                // old values.
                                @Override
                                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                    if (DebugLog.isEnabled()) {
                                        DebugLog.logErrorNow(TAG, "Failed to start preview.");
                                    }
                                    notifyCameraError("START_PREVIEW_ERROR");
                                }
                            }, getHandler());
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorWithThrowable(TAG, e);
                    }
                } finally {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Start preview.");
                    }
                }
            }
        });
    }

    /**
     * Needs previewing to be true. The repeating request is stopped on the Handler thread, and
     * previewing is cleared and the after-stop notice sent even if stopping fails.
     */
    @Override
    public void stopPreview() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "stopPreview");
        }
        if (!previewing) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "You must start preview before stop preview.");
            }
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Stop preview.");
                    }

                    notifyBeforeStopPreview();
                    captureSession.stopRepeating();
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logErrorNow(TAG, "Failed to stop preview: " + e.getMessage());
                    }
                    notifyCameraError("STOP_PREVIEW_ERROR");
                } finally {
                    previewing = false;
                    notifyAfterStopPreview();
                }
            }
        });
    }

    /**
     * Each call returns a new, empty ParameterBuilder. Values set on one builder are never seen by
     * another.
     */
    @Override
    public CameraInterface.ParamSetter getParameterSetter() {
        return createParameterBuilder();
    }

    @Override
    public void onFocusStart() {
        notifyAutoFocusStart();
    }

    @Override
    public void onFocusSuccess() {
        notifyAutoFocusSuccess();
    }

    @Override
    public void onFocusFailed() {
        notifyAutoFocusFailed();
    }

    /**
     * Parameter Setter implementation for Android platform.
     */
    public class ParameterBuilder implements CameraInterface.ParamSetter {

        /**
         * In the staged fields, null (or -1 for the numbers) means no change. Setters fill the
         * fields, updateParameters puts them into the Holders and the request, and isValid then
         * records them in the camera info.
         */
        private String flashMode = null;
        private boolean flashChanged;

        private String focusMode = null;
        private MTCamera.PreviewSize previewSize = null;
        private MTCamera.PictureSize pictureSize = null;
        /**
         * The -1 marker means no zoom change, so a zoom of exactly -1 can't be requested.
         */
        private float zoomValue = -1;
        private int[] fpsRange = null;
        private Integer exposureValue = null;

        private Boolean oisEnabled = null;
        private int[] fpsRangeHint = null;
        private int beautyLevel = -1;

        private Boolean videoStabilization = null;

        private ParameterBuilder() {
        }

        /**
         * Sets the flash mode for camera.
         *
         * @param flashMode The new flash mode
         * @param doApply   false for just update parameters, true for apply
         * @return The Builder instance
         */
        private CameraInterface.ParamSetter setFlashModeInternal(String flashMode, boolean doApply) {
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set flash mode.");
                }
                return this;
            }

            if (!CameraUtils.containsItem(flashMode, getCameraInfo().getSupportedFlashModes())) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "Flash mode [" + flashMode + "] is not supported.");
                }
                return this;
            }

            // A mode equal to the current one is not staged. flashChanged records doApply, and
            // isValid uses it to decide whether listeners hear about the change. For example,
            // going from "off" to "torch" through setMode stages "torch" with flashChanged set to
            // true.
            String oldFlashMode = getCameraInfo().getCurrentFlashMode();
            if (oldFlashMode == null || !oldFlashMode.equals(flashMode)) {
                this.flashMode = flashMode;
                this.flashChanged = doApply;
            }
            return this;
        }

        /**
         * Update camera parameters to native camera parameters.
         *
         * @return always true.
         */
        private boolean updateParameters() {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "updateParameters");
            }
            // Each missing device, session or request returns true without applying anything.
            // isValid therefore goes on to record the staged values in the camera info if it is
            // non-null.
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "updateParameters but Device is Null.");
                }
                return true;
            }
            if (captureSession == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "updateParameters but Session is Null.");
                }
                return true;
            }
            if (captureRequest == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "updateParameters but Request is Null.");
                }
                return true;
            }

            // Only the Holders change here. Preview and picture sizes are not applied to the
            // session; isValid records them, and the next startPreview applies them through
            // applySurfaceSize and createImageReader.
            if (flashMode != null) {
                flashModeState.accept(flashMode);
            }
            if (focusMode != null) {
                focusModeState.accept(focusMode);
            }
            MTCamera.PictureSize pictureSize = this.pictureSize;
            MTCamera.PreviewSize previewSize = this.previewSize;

            // Needs cropRegion, which exists only once a session has been configured; the null
            // session check above makes sure of this.
            if (zoomValue != -1) {
                cropRegion.setZoom(zoomValue);
            }
            if ((fpsRange != null)) {
                setFpsRange(this.fpsRange, captureRequest);
            }

            if (exposureValue != null) {
                exposureState.accept(exposureValue);
            }
            Boolean oisEnabled = this.oisEnabled;
            if (fpsRangeHint != null) {
                int length = fpsRangeHint.length;
            }
            int finalBeautyLevel = this.beautyLevel;
            if (videoStabilization != null) {
                setVideoStabilization(videoStabilization, captureRequest);
            }
            // One repeating request carries all the changes above, and it runs later on the
            // command executor.
            sendRepeatingRequest("updateParameters");
            return true;
        }

        /**
         * Applies the staged values, then records them in the camera info and notifies listeners.
         * If the camera info is null, the failure branch logs each staged value and reports
         * INIT_CAMERA_PARAMETERS_ERROR. The return value matches that of updateParameters.
         */
        @Override
        public boolean isValid() {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "apply");
            }
            boolean updateSuccess = updateParameters();
            CameraInfoImpl2 cameraInfo = getCameraInfo();

            if (!updateSuccess && DebugLog.isEnabled()) {
                DebugLog.logWarningNow(TAG, "apply but success is false.");
            }
            if (cameraInfo == null && DebugLog.isEnabled()) {
                DebugLog.logWarningNow(TAG, "apply but camerainfo is null.");
            }

            if (updateSuccess && cameraInfo != null) {
                if (flashMode != null) {
                    cameraInfo.currentFlashMode = flashMode;
                    // Listeners hear about the new flash mode only when it was staged through
                    // setMode.
                    if (flashChanged) {
                        notifyFlashModeChanged(flashMode);
                    }
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Set flash mode: " + flashMode);
                    }
                }
                if (focusMode != null) {
                    cameraInfo.currentFocusMode = focusMode;
                    notifyFocusModeChanged(focusMode);
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Set focus mode: " + focusMode);
                    }
                }
                // The preview size is recorded for the next startPreview to use; the running
                // session keeps its current surface size.
                if (previewSize != null) {
                    cameraInfo.selectedPreviewSize = previewSize;
                    checkCameraPrepared();
                    notifyPreviewSizeChanged(previewSize);
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Set preview size: " + previewSize);
                    }
                }
                if (pictureSize != null) {
                    cameraInfo.selectedPictureSize = pictureSize;
                    notifyPictureSizeChanged(pictureSize);
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Set picture size: " + pictureSize);
                    }
                }
                if (zoomValue != -1) {
                    cameraInfo.currentZoom = zoomValue;
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Set zoom value: " + zoomValue);
                    }
                }
                if (fpsRange != null) {
                    if (fpsRange.length > 1) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logDebug(TAG, "Set preview fps: " + fpsRange[0] + "-" + fpsRange[1]);
                        }
                    } else {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logDebug(TAG, "Set preview fps error params.");
                        }
                    }
                }
                if (exposureValue != null) {
                    cameraInfo.currentExposureValue = exposureValue;
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Set exposure value: " + exposureValue);
                    }
                }
                if (videoStabilization != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug(TAG, "Set video stabilization: " + videoStabilization);
                    }
                }
            } else {
                if (flashMode != null && DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Failed to set flash mode: " + flashMode);
                }
                if (focusMode != null && DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Failed to set focus mode: " + focusMode);
                }
                if (previewSize != null && DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Failed to set preview size: " + previewSize);
                }
                if (pictureSize != null && DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Failed to set picture size: " + pictureSize);
                }
                if (zoomValue != -1 && DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Failed to set zoom value: " + zoomValue);
                }
                int[] range = fpsRange;
                if (exposureValue != null && DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Failed to set exposure value: " + exposureValue);
                }
                if (videoStabilization != null && DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Failed Set video stabilization: " + videoStabilization);
                }
                notifyCameraError("INIT_CAMERA_PARAMETERS_ERROR");
            }
            return updateSuccess;
        }

        /**
         * Stages an exposure compensation only if the camera supports it and the value is within
         * the inclusive range. For example, with a range of -4 to 4, the value 5 is ignored and -4
         * is staged. Values that don't qualify are dropped without a warning.
         */
        @Override
        public CameraInterface.ParamSetter setIndex(int value) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setExposure : " + value);
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set Exposure value.");
                }
                return this;
            }
            if (getCameraInfo().isExposureCompensationSupported()) {
                if (value <= getCameraInfo().getMaxExposureCompensation() && value >= getCameraInfo().getMinExposureCompensation()) {
                    exposureValue = value;
                }
            }
            return this;
        }

        /**
         * A size equal to the current picture size is not staged, so isValid sends no notice for
         * it.
         */
        @Override
        public CameraInterface.ParamSetter setPictureSize(MTCamera.PictureSize size) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setPictureSize : " + size);
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set picture size.");
                }
                return this;
            }

            if (size == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Picture size must not be null.");
                }
                return this;
            }

            MTCamera.Size currSize = getCameraInfo().getCurrentPictureSize();
            if (currSize == null || !currSize.equals(size)) {
                pictureSize = size;
            }
            return this;
        }

        @Override
        public CameraInterface.ParamSetter setPreviewSize(MTCamera.PreviewSize size) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setPreviewSize : " + size);
            }
            // Null is checked before the device here, unlike the other setters, so a null size is
            // rejected even while no camera is open.
            if (size == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "Preview size must not be null on set preview size.");
                }
                return this;
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set preview size.");
                }
                return this;
            }

            MTCamera.Size currSize = getCameraInfo().getCurrentPreviewSize();
            if (currSize == null || !currSize.equals(size)) {
                previewSize = size;
            }
            return this;
        }

        @Override
        public CameraInterface.ParamSetter setFloatValue(float value) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setZoom : " + value);
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set zoom.");
                }
                return this;
            }
            // Not checked against the zoom range here; the value goes to cropRegion.setZoom in
            // updateParameters and is copied unchanged into the camera info in isValid.
            zoomValue = value;
            return this;
        }

        @Override
        public CameraInterface.ParamSetter setFlag(Boolean enabled) {
            return this;
        }

        /**
         * Stages a focus mode only if the camera lists it as supported and it differs from the
         * current mode. isValid always notifies listeners when a focus mode was staged.
         */
        @Override
        public CameraInterface.ParamSetter setOptionalMode(String focusMode) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setFocusMode : " + focusMode);
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before set focus mode.");
                }
                return this;
            }

            if (!CameraUtils.containsItem(focusMode, getCameraInfo().getSupportedFocusModes())) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow(TAG, "Focus mode [" + focusMode + "] is not supported.");
                }
                return this;
            }

            String oldFocusMode = getCameraInfo().getCurrentFocusMode();
            if (oldFocusMode == null || !oldFocusMode.equals(focusMode)) {
                this.focusMode = focusMode;
            }
            return this;
        }

        /**
         * Always passes doApply as true, so listeners hear about a flash change made here.
         */
        @Override
        public CameraInterface.ParamSetter setMode(String flashMode) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setFlashMode : " + flashMode);
            }
            setFlashModeInternal(flashMode, true);
            return this;
        }

        /**
         * The value is staged only when Build.MANUFACTURER matches the literal string, ignoring
         * case, and the open camera is not back facing.
         */
        @Override
        public CameraInterface.ParamSetter setEnabled(boolean enabled) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setMeiosOisEnabled : " + enabled);
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before setMeiosOisEnabled.");
                }
                return this;
            }
            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }
            String plugCamera = "BACK_FACING";
            if (plugCamera.equals(getCameraInfo().getFacing())) {
                return this;
            }
            oisEnabled = enabled;
            return this;
        }

        @Override
        public CameraInterface.ParamSetter setOptionalFlag(Boolean enabled) {
            return this;
        }

        /**
         * The array is not checked here. setFpsRange later ignores any array whose length is not
         * two, and isValid logs an error for arrays shorter than two.
         */
        @Override
        public CameraInterface.ParamSetter setRanges(int[] range) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setPreviewFps : ");
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before setPreviewFps.");
                }
                return this;
            }
            fpsRange = range;
            return this;
        }

        @Override
        public CameraInterface.ParamSetter setIntValue(int value) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "setMeiosBeautyLevel : " + value);
            }
            if (cameraDevice == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow(TAG, "You must open camera before setMeiosBeautyLevel.");
                }
                return this;
            }
            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }

            if (value >= 0) {
                return this;
            }
            beautyLevel = value;
            return this;
        }
    }

    /**
     * Runs on the Handler 500 ms after a CameraAccessException. It calls openCameraInternal
     * directly, which clears pendingRetry, so the shared lock is not waited on again.
     */
    private class RetryOpenTask implements Runnable {
        private String cameraId;

        public RetryOpenTask(String cameraId) {
            this.cameraId = cameraId;
        }

        @Override
        public void run() {
            DebugLog.logDebug(TAG,"retry open camera " + stopped);
            // A stop requested during the delay cancels the retry; the lock was already released
            // when the retry was scheduled.
            if (!stopped)
            {
                openCameraInternal(cameraId);
            }
        }
    }
}
