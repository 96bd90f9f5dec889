/*
 * Wraps a camera2 capture session so that single captures, repeating requests, stopping and
 * closing all run under one lock. Each of these calls does nothing once the session is null. Every
 * request is rebuilt from a RequestBuilder for the given template type, and the builder's
 * composite callback is delivered on the stored handler. After close the wrapper stays callable
 * but has no effect.
 */
package com.renvozo.library.camera.basecamera.v2.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CaptureSessionWrapper {
    private Handler handler;
    private CameraCaptureSession session;
    /**
     * Guards session so that a close on one thread cannot interleave with a capture or repeating
     * call on another.
     */
    private final Object lock = new Object();

    public CaptureSessionWrapper(Handler handler, CameraCaptureSession session) {
        this.handler = handler;
        this.session = session;
    }

    public void stopRepeating() throws CameraAccessException {
        synchronized (lock) {
            if (session != null) {
                session.stopRepeating();
            }
        }
    }

    public void capture(int type, RequestBuilder requestBuilder) throws CameraAccessException {
        synchronized (lock) {
            if (session != null) {
                // type is passed to RequestBuilder.build as the request template, so the builder
                // chain, its params and its targets are rebuilt on every call.
                CaptureRequest.Builder builder = requestBuilder.build(type);
                CaptureRequest request = builder.build();
                session.capture(request, requestBuilder.getCallback(), handler);
            }
        }
    }

    public void close() {
        synchronized (lock) {
            if (session != null) {
                session.close();
            }
            // Cleared even when it was already null, so every later call on this wrapper skips the
            // session.
            session = null;
        }
    }

    public void startRepeating(int type, RequestBuilder requestBuilder) throws CameraAccessException {
        synchronized (lock) {
            if (session != null) {
                CaptureRequest.Builder builder = requestBuilder.build(type);
                CaptureRequest request = builder.build();
                // camera2 replaces any repeating request already set on the session with this one.
                session.setRepeatingRequest(request, requestBuilder.getCallback(), handler);
            }
        }
    }
}
