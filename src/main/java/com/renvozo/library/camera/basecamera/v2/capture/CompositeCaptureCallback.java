/*
 * Fans each capture event out to a shared collection of camera2 capture callbacks, so one request
 * can carry several listeners. Every event copies the collection under its lock and then loops
 * over the copy. A callback added or removed during dispatch therefore takes effect from the next
 * event. Only started, progressed, completed and failed are forwarded. Sequence and buffer-lost
 * events keep the base class's empty bodies and reach no callback.
 */
package com.renvozo.library.camera.basecamera.v2.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Hands each capture event of a request to every callback in the collection; callbacks added to
 * the collection later get the events of the requests sent after that.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CompositeCaptureCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * The owner's collection is held as given, not copied. Code that changes it must synchronize
     * on this same collection for snapshot's lock to cover it.
     */
    private final Collection<CameraCaptureSession.CaptureCallback> callbacks;

    public CompositeCaptureCallback(Collection<CameraCaptureSession.CaptureCallback> callbacks) {
        this.callbacks = callbacks;
    }

    private Collection<CameraCaptureSession.CaptureCallback> snapshot() {
        synchronized (callbacks) {
            // Copying under the lock means the lock is not held while the callbacks run. A
            // callback that changes the collection then does not disturb the loop in progress.
            return new ArrayList<>(callbacks);
        }
    }

    @Override
    public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                 long timestamp, long frameNumber) {
        for (CameraCaptureSession.CaptureCallback callback : snapshot()) {
            callback.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                    @NonNull CaptureResult partialResult) {
        for (CameraCaptureSession.CaptureCallback callback : snapshot()) {
            callback.onCaptureProgressed(session, request, partialResult);
        }
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                   @NonNull TotalCaptureResult result) {
        for (CameraCaptureSession.CaptureCallback callback : snapshot()) {
            callback.onCaptureCompleted(session, request, result);
        }
    }

    @Override
    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                @NonNull CaptureFailure failure) {
        for (CameraCaptureSession.CaptureCallback callback : snapshot()) {
            callback.onCaptureFailed(session, request, failure);
        }
    }
}
