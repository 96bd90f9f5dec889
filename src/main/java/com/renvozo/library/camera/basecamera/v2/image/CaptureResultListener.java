/*
 * Receives the result of a finished still capture, off the main thread.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.hardware.camera2.CaptureResult;
import android.support.annotation.WorkerThread;

public interface CaptureResultListener {
    @WorkerThread
    void onCaptureResult(CaptureResult result);
}
