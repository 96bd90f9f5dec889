/*
 * Builds camera2 capture requests as a chain. A root builder creates the request from the device
 * template. Each child first builds its parent's request, then layers its own applyTo settings,
 * queued parameters and output surfaces on top. Callbacks registered on a builder are gathered
 * into one composite callback that the session receives with the request.
 */
package com.renvozo.library.camera.basecamera.v2.capture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.annotation.RestrictTo;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RequestBuilder {
    private CameraDevice device;
    private RequestBuilder parent;
    private List<Surface> surfaces = new ArrayList<>();
    /**
     * A HashSet, so adding the same callback again keeps a single entry; this includes the
     * parent's composite, which is added on every build.
     */
    private Set<CameraCaptureSession.CaptureCallback> callbacks = new HashSet<>();
    private CompositeCaptureCallback callback = new CompositeCaptureCallback(callbacks);
    @SuppressWarnings("CheckStyle")
    private final List<ParamEntry<?>> params = new ArrayList<>();

    /**
     * Root constructor; build creates requests directly from this device.
     */
    public RequestBuilder(CameraDevice device) {
        this.device = device;
    }

    /**
     * Child constructor; device stays null, so build goes through the parent.
     */
    public RequestBuilder(RequestBuilder parent) {
        this.parent = parent;
    }

    public CameraCaptureSession.CaptureCallback getCallback() {
        return callback;
    }

    /**
     * Returns a fresh builder for the template type. The parent's result, or a new device request
     * at the root, gets applyTo, then each param in insertion order, then each surface as a
     * target. Later layers overwrite the same key: if the parent sets a key to 1 and the child
     * sets it to 2, the request carries 2.
     */
    @SuppressWarnings("CheckStyle")
    public CaptureRequest.Builder build(int previewRequest) throws CameraAccessException {
        CaptureRequest.Builder builder;
        if (parent != null) {
            builder = parent.build(previewRequest);
            // Merges the parent's composite callback into this builder's set, so results reach
            // callbacks on both levels.
            addCallback(parent.getCallback());
        } else {
            builder = device.createCaptureRequest(previewRequest);
        }
        applyTo(builder);
        for (ParamEntry<?> entry : params) {
            entry.applyTo(builder);
        }
        for (Surface surface : surfaces) {
            builder.addTarget(surface);
        }
        return builder;
    }

    /**
     * Queues a key/value pair for every later build and returns this for chaining. Adding a key
     * twice keeps both entries, and the last one applied wins.
     */
    public <T> RequestBuilder withParam(CaptureRequest.Key<T> key, T value) {
        params.add(new ParamEntry<>(key, value));
        return this;
    }

    public void addCallback(CameraCaptureSession.CaptureCallback cb) {
        callbacks.add(cb);
    }

    /**
     * Hook for subclasses; it runs before params, so withParam values take precedence over what it
     * sets.
     */
    protected void applyTo(CaptureRequest.Builder requestBuilder) {

    }

    /**
     * Surfaces accumulate; each build adds all of them as targets, on top of the parent's targets.
     */
    public void addSurface(Surface surface) {
        surfaces.add(surface);
    }

    /**
     * Keeps key and value under one type parameter so set() type-checks without casts.
     */
    private static class ParamEntry<T> {
        private final CaptureRequest.Key<T> key;
        private final T value;

        @SuppressWarnings("CheckStyle")
        private ParamEntry(CaptureRequest.Key<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public void applyTo(CaptureRequest.Builder builder) {
            builder.set(key, value);
        }
    }
}
