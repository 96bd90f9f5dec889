/*
 * Takes one still picture through a camera2 session, optionally converging focus and exposure
 * first. run drives the sequence: an AF trigger pass and an AE precapture pass, each gated by its
 * ValueSource and each blocking until its listener reports convergence. Then a single still
 * request is sent, and its result is awaited through a ResultFuture. Progress goes to the
 * CaptureStateListener and the result to the CaptureResultListener. Afterwards the session either
 * returns to the repeating preview with triggers cancelled or stops repeating, according to
 * restoreAfterCapture. run blocks throughout.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.control.AfStateListener;
import com.renvozo.library.camera.basecamera.v2.control.PrecaptureListener;
import com.renvozo.library.camera.basecamera.v2.util.ResultFuture;
import com.renvozo.library.camera.basecamera.v2.util.ValueSource;
import com.renvozo.library.camera.basecamera.v2.capture.CaptureJob;
import com.renvozo.library.camera.basecamera.v2.capture.CaptureSessionWrapper;
import com.renvozo.library.camera.basecamera.v2.capture.RequestBuilder;
import com.renvozo.library.camera.util.DebugLog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ConvergedImageCapture implements CaptureJob {
    private RequestBuilder stillRequest;
    private RequestBuilder previewRequest;
    /**
     * Built from previewRequest with auto control, continuous-picture AF and idle triggers; the
     * trigger and repeat requests for both passes start from it.
     */
    private RequestBuilder baseRequest;
    private CaptureSessionWrapper captureSession;
    private CaptureResultListener resultListener;
    private CaptureStateListener stateListener;
    private ValueSource<Boolean> aeEnabled;
    private ValueSource<Boolean> afEnabled;
    /**
     * Read in run's finally block to choose between restoring the preview and stopping the
     * repeating request.
     */
    private ValueSource<Boolean> restoreAfterCapture;

    /**
     * On a successful run the events arrive as started, completed, then finished(true). A failed
     * frame calls finished(false) without completed.
     */
    public static interface CaptureStateListener {

        void onCaptureStarted2();

        void onCaptureCompleted2();

        void onCaptureFinished(boolean success);
    }

    public ConvergedImageCapture(CaptureSessionWrapper session,
                                 RequestBuilder previewRequest,
                                 RequestBuilder stillRequest,
                                 CaptureResultListener resultListener,
                                 CaptureStateListener runningListener,
                                 ValueSource<Boolean> aeEnabled,
                                 ValueSource<Boolean> afEnabled,
                                 ValueSource<Boolean> restoreAfterCapture) {
        this.captureSession = session;
        this.resultListener = resultListener;
        this.stateListener = runningListener;
        this.aeEnabled = aeEnabled;
        this.afEnabled = afEnabled;
        this.restoreAfterCapture = restoreAfterCapture;
        this.stillRequest = stillRequest;
        this.previewRequest = previewRequest;
        this.baseRequest = createBaseRequest(previewRequest);
    }

    private static RequestBuilder createBaseRequest(RequestBuilder previewRequest) {
        RequestBuilder request = new RequestBuilder(previewRequest);
        request.withParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        request.withParam(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        // Idle triggers on the base request keep the repeating frames from firing a trigger on
        // every frame; only the one-shot trigger request carries START.
        request.withParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        request.withParam(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        return request;
    }


    private void runAutoFocus() {
        AfStateListener focusCallback = new AfStateListener();
        RequestBuilder triggerRequest = new RequestBuilder(baseRequest);
        triggerRequest.withParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        triggerRequest.addCallback(CaptureCallbacks.createCallback(focusCallback));

        RequestBuilder repeatRequest = new RequestBuilder(baseRequest);
        // The repeating request carries the same listener, so it keeps receiving AF states for the
        // frames after the single trigger frame.
        repeatRequest.addCallback(CaptureCallbacks.createCallback(focusCallback));

        try {
            // Repeating is set up first and then the one-shot trigger is sent. awaitFocus then
            // blocks the calling thread until focusCallback releases it.
            captureSession.startRepeating(1, repeatRequest);
            captureSession.capture(1, triggerRequest);
            focusCallback.awaitFocus();
        } catch (CameraAccessException | InterruptedException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void runAutoExposure() {
        PrecaptureListener precaptureCallback = new PrecaptureListener();
        RequestBuilder triggerRequest = new RequestBuilder(baseRequest);
        triggerRequest.withParam(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        triggerRequest.addCallback(CaptureCallbacks.createCallback(precaptureCallback));

        RequestBuilder repeatRequest = new RequestBuilder(baseRequest);
        repeatRequest.addCallback(CaptureCallbacks.createCallback(precaptureCallback));

        try {
            captureSession.startRepeating(1, repeatRequest);
            captureSession.capture(1, triggerRequest);
            // Same pattern as runAutoFocus, blocking until the precapture listener releases the
            // wait.
            precaptureCallback.awaitPrecapture();
        } catch (CameraAccessException | InterruptedException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a capture by resetting the trigger states and making the plain previewRequest the
     * repeating request again.
     */
    private void cancelPrecapture() {
        RequestBuilder request = new RequestBuilder(previewRequest);
        if (afEnabled.getValue()) {
            request.withParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        }
        if (aeEnabled.getValue()) {
            // CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL exists only from API 23, so older devices send
            // no AE cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                request.withParam(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
            }
        }
        try {
            // The cancel frame goes out once, then the preview resumes with previewRequest.
            captureSession.capture(1, request);
            captureSession.startRepeating(1, previewRequest);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The guard avoids building the log string when debug logging is off.
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ConvergedImageCapture", "start capture command before af " + String.valueOf(afEnabled.getValue()));
        }
        if (afEnabled.getValue()) {
            runAutoFocus();
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ConvergedImageCapture", "af complete , before ae " + String.valueOf(aeEnabled.getValue()));
        }
        if (aeEnabled.getValue()) {
            runAutoExposure();
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ConvergedImageCapture", "ae complete , before capture ");
        }
        try {
            final ResultFuture<CaptureResult> future = new ResultFuture<>();
            final RequestBuilder request = new RequestBuilder(stillRequest);

            // The callback bridges the camera callback thread to this one: completion delivers the
            // result to the future, and failure delivers null.
            request.addCallback(new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                    stateListener.onCaptureStarted2();
                    DebugLog.logDebug("ConvergedImageCapture", "onCaptureStarted");
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    DebugLog.logDebug("ConvergedImageCapture", "onCaptureCompleted " + result);
                    // Completion is announced before the future is completed, so
                    // onCaptureCompleted2 finishes ahead of resultListener on this thread.
                    stateListener.onCaptureCompleted2();
                    future.accept(result);
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    DebugLog.logDebug("ConvergedImageCapture", "onCaptureFailed " + failure);
                    future.accept(null);
                }
            });
            captureSession.capture(2, request);
            // Blocks until one of the callbacks above fires.
            CaptureResult result = future.get();
            boolean success;
            if (result != null) {
                DebugLog.logDebug("ConvergedImageCapture", "Capture Success!");
                // resultListener runs on this thread. A listener that blocks, such as
                // SimpleImageReceiver waiting for its image, delays onCaptureFinished.
                resultListener.onCaptureResult(result);
                success = true;
            } else {
                DebugLog.logDebug("ConvergedImageCapture", "Capture Failed!");
                success = false;
            }
            stateListener.onCaptureFinished(success);
        } catch (Exception e) {
            DebugLog.logError("ConvergedImageCapture", "Capture Failed!", e);
            stateListener.onCaptureFinished(false);
        } finally {
            // Runs on every path, success or not. It replaces the repeating trigger-pass request
            // with either the preview or nothing.
            if (restoreAfterCapture.getValue()) {
                cancelPrecapture();
            } else {
                try {
                    captureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
