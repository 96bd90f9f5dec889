/*
 * EGL window surface built over a Surface or SurfaceTexture; release3 destroys the EGL surface and
 * then, if requested at construction, releases the Surface too.
 */
package com.renvozo.library.renderarch.gles;

import android.view.Surface;

import com.renvozo.library.camera.util.DebugLog;

@SuppressWarnings({"unused", "WeakerAccess"})
public class WindowSurface extends BaseEglSurface {

    private boolean releaseSurface;
    private Surface surface;

    public WindowSurface(EglCore eglCore, Object surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);

        // Only a Surface is kept for later release; a SurfaceTexture is never released by this
        // class.
        if (surface instanceof Surface) {
            this.surface = (Surface) surface;
        }
        this.releaseSurface = releaseSurface;
    }

    public void release3() {
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow("BaseEglSurface", "[EGLLifecycle] Surface WindowSurface release:" + this);
        }
        release();

        // Cleared after use, so a repeated release3 does not release the Surface a second time.
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }

}
