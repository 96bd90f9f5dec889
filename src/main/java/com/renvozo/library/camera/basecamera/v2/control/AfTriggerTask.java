/*
 * Runs one auto-focus trigger on a capture session and reports the outcome through ResultCallback.
 * run sends four requests, each built from baseRequest with AUTO control and AF modes, which
 * differ only in the AF trigger value and in whether an AfStateListener sees their results. It
 * then waits up to three seconds for that listener's answer. If the session throws, the callback
 * receives false instead.
 */
package com.renvozo.library.camera.basecamera.v2.control;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.image.CaptureCallbacks;
import com.renvozo.library.camera.basecamera.v2.capture.CaptureSessionWrapper;
import com.renvozo.library.camera.basecamera.v2.capture.CaptureTask;
import com.renvozo.library.camera.basecamera.v2.capture.RequestBuilder;
import com.renvozo.library.camera.util.DebugLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AfTriggerTask implements CaptureTask {

    public interface ResultCallback {
        void onResult(boolean result);
    }

    private CaptureSessionWrapper device;
    private RequestBuilder        baseRequest;
    private ResultCallback        resultCallback;

    public AfTriggerTask(CaptureSessionWrapper device, RequestBuilder baseRequest, ResultCallback resultCallback) {
        this.device = device;
        this.baseRequest = baseRequest;
        this.resultCallback = resultCallback;
    }

    /**
     * A null listener gives a request whose results nobody observes; run uses that form for the
     * reset steps before observation begins.
     */
    private RequestBuilder buildIdleRequest(@Nullable AfStateListener callback) {
        RequestBuilder builder = new RequestBuilder(baseRequest);
        if (callback != null) {
            builder.addCallback(CaptureCallbacks.createCallback(callback));
        }
        builder.withParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.withParam(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.withParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        return builder;
    }

    private RequestBuilder buildStartRequest(AfStateListener callback) {
        RequestBuilder builder = new RequestBuilder(baseRequest);
        builder.addCallback(CaptureCallbacks.createCallback(callback));
        builder.withParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.withParam(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.withParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        return builder;
    }

    private RequestBuilder buildCancelRequest(@Nullable AfStateListener callback) {
        RequestBuilder builder = new RequestBuilder(baseRequest);
        if (callback != null) {
            builder.addCallback(CaptureCallbacks.createCallback(callback));
        }
        builder.withParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.withParam(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.withParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        return builder;
    }

    @Override
    public void run() {
        // Starts true and a timeout leaves it unchanged, so the callback reports false only when
        // the listener answers false or an exception is caught.
        boolean isAfSucceed = true;
        final AfStateListener callback = new AfStateListener();
        try {
            // Firstly, we ensure that the device is set to the correct starting state.
            RequestBuilder builder = buildIdleRequest(null);
            // A repeating request with trigger IDLE means only the one-shot captures below carry
            // CANCEL or START, so the stream never fires a trigger again by itself.
            device.startRepeating(1, builder);
            // Then, we cancel any existing AF trigger.
            builder = buildCancelRequest(null);
            device.capture(1, builder);
            // Then, we start listening for AF state updates and trigger AF.
            builder = buildIdleRequest(callback);
            // Replaces the repeating request with an otherwise identical one that feeds the
            // listener, so frames after the START capture are observed as well.
            device.startRepeating(1, builder);
            builder = buildStartRequest(callback);
            // The START capture also carries the listener, which passes each request's AF trigger
            // value to its gate, so the frame holding START is seen.
            device.capture(1, builder);
            try {
                // The 3000 ms cap keeps the executor thread from waiting forever when the AF state
                // never settles.
                isAfSucceed = callback.awaitFocusWithTimeout(3000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                //time out
            }
            if (resultCallback != null) {
                resultCallback.onResult(isAfSucceed);
            }
        } catch (CameraAccessException | InterruptedException | IllegalStateException e) {
            if (DebugLog.isEnabled()) {
                e.printStackTrace();
            }
            if (resultCallback != null) {
                resultCallback.onResult(false);
            }
        }
    }
}
