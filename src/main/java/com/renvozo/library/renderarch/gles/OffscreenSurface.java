/*
 * Fixed-size EGL pbuffer surface created in the constructor, so the cached width and height answer
 * size queries without asking EGL.
 */
package com.renvozo.library.renderarch.gles;

import com.renvozo.library.camera.util.DebugLog;

/**
 * EGL surface backed by an off-screen pbuffer.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class OffscreenSurface extends BaseEglSurface {

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createPbufferSurface(width, height);
    }

    public void release2() {
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow("BaseEglSurface", "[EGLLifecycle] Surface OffscreenSurface release:" + this);
        }
        release();
    }
}
