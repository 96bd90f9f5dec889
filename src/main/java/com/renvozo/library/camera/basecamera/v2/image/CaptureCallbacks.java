/*
 * Adapts a Consumer of CaptureResult into a camera2 CaptureCallback, so state-watching listeners
 * can be attached to requests through RequestBuilder.addCallback.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.util.Consumer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CaptureCallbacks {

    public static CameraCaptureSession.CaptureCallback createCallback(final Consumer<CaptureResult> consumer) {
        return new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                consumer.accept(result);
            }

            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
                super.onCaptureProgressed(session, request, partialResult);
                // Partial results are forwarded too, so a consumer sees an AF or AE state change
                // as soon as any partial result reports it. The consumer must handle results that
                // lack keys present only in the total result.
                consumer.accept(partialResult);
            }
        };
    }

}
