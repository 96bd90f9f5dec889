package com.renvozo.library.renderarch.gles;

import android.annotation.TargetApi;
import android.opengl.EGL14;

import com.renvozo.library.camera.util.DebugLog;

@TargetApi(17)
@SuppressWarnings({"WeakerAccess", "unused"})
public class BaseEglSurface extends EglSurfaceBase {
    // Every surface call goes through this core, so this object is usable only while the core is
    // not released.
    protected EglCore eglCore;
    private EglSurfaceWrapper surface;
    // A size of -1 means not cached: window surfaces always ask EGL, and pbuffers keep the
    // requested size.
    private int width = -1;
    private int height = -1;

    protected BaseEglSurface(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public int getWidth() {
        // Window surfaces can be resized by their producer, so their width is read live from EGL.
        if (width < 0) {
            return eglCore.querySurface(surface, EGL14.EGL_WIDTH);
        } else {
            return width;
        }
    }

    public void createPbufferSurface(int width, int height) {
        // Refuses to replace a live surface; release() must run first, because it clears the
        // wrapper.
        if (surface != null && !surface.isNull()) {
            throw new IllegalStateException("surface already created");
        }
        surface = eglCore.createPbufferSurface(width, height);
        // Caches the requested pbuffer size so getWidth/getHeight skip the EGL query.
        this.width = width;
        this.height = height;

    }

    /**
     * Sends the presentation time stamp to EGL.
     *
     * @param nsecs Timestamp, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(surface, nsecs);
    }


    /**
     * Creates an EGL window surface.
     *
     * @param surface Surface or android.graphics.SurfaceTexture that is being used to create an EGL window surface.
     */
    public void createWindowSurface(Object surface) {
        // Same guard as for pbuffers: one live EGL surface per object.
        if (this.surface != null && !this.surface.isNull()) {
            throw new IllegalStateException("surface already created");
        }
        this.surface = eglCore.createWindowSurface(surface);
    }

    public int getHeight() {
        if (height < 0) {
            return eglCore.querySurface(surface, EGL14.EGL_HEIGHT);
        } else {
            return height;
        }
    }

    /**
     * Destroys the EGL surface held by this object and resets the cached size.
     */
    public void release() {
        // Destroys the EGL surface before clearing the wrapper, so the handle is still valid for
        // the destroy call.
        eglCore.destroySurface(surface);

        if (surface != null) {
            surface.clear();
        }
        // Back to -1 so a later surface of another kind queries EGL instead of returning stale
        // sizes.
        height = width = -1;
    }

    /**
     * Makes our EGL context and surface current.
     */
    public boolean makeCurrent() {
        // Binds this surface for both drawing and reading together with the core's context on the
        // calling thread.
        return eglCore.makeCurrent(surface);
    }


    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     *
     * @return false on failure
     */
    public boolean swapBuffers() {
        boolean result = eglCore.swapBuffers(surface);
        // Failure is only logged when debug logging is on; callers must check the return value.
        if (!result && DebugLog.isEnabled()) {
            DebugLog.logDebug("BaseEglSurface", "WARNING: swapBuffers() failed");
        }
        return result;
    }

}
