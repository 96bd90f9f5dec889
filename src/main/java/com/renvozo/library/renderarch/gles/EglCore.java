package com.renvozo.library.renderarch.gles;

import android.annotation.TargetApi;
import android.os.Build;

import com.renvozo.library.renderarch.gles.egl10.EglCore10Impl;
import com.renvozo.library.renderarch.gles.egl14.EglCore14Impl;

/**
 * EglCore is a wrapper around the current egl10 and egl14，extracted based on the simplest openGL es 2.0 version.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class EglCore {

    // Client version numbers 1 and 2, kept as package fields.
    int clientVersion1 = 1;
    int clientVersion2 = 2;

    /**
     * Release the EglCore instance.
     */
    public abstract void release();

    /**
     * Sets the presentation time stamp to nSecs.
     */
    @TargetApi(18)
    public abstract void setPresentationTime(EglSurfaceWrapper surface, long nSecs);

    /**
     * Try to make an Egl to operate whatSurface on the current thread (may be null).
     */
    public abstract boolean makeCurrent(EglSurfaceWrapper whatSurface);

    /**
     * Get EGLContext encapsulation class
     */
    public abstract EglContext getGlContext();

    /**
     * Create a Pbuffer Surface.
     * A Pbuffer is a pixel buffer that is allocated in the off-screen memory area.
     *
     * @param width width
     * @param height height
     */
    public abstract EglSurfaceWrapper createPbufferSurface(int width, int height);

    /**
     * Create a Window Surface.
     *
     * @param surface Surface or android.graphics.SurfaceTexture that is being used to create an EGL window surface.
     */
    public abstract EglSurfaceWrapper createWindowSurface(Object surface);

    /**
     * Perform eglSwapBuffers (frame buffer conversion) to exchange the front buffer and the back buffer.
     */
    public abstract boolean swapBuffers(EglSurfaceWrapper surface);

    /**
     * Destroy an egl surface.
     */
    public abstract boolean destroySurface(EglSurfaceWrapper eglSurface);

    /**
     * Obtain attribute value information of surface.
     *
     * @param surface surface
     * @param attribute  Attributes query
     */
    public abstract int querySurface(EglSurfaceWrapper surface, int attribute);

    /**
     * Used to construct EGL factory classes.
     */
    public static class Builder {
        /**
         * Passed unchanged to the implementation as its flags; it stays 0 unless assigned.
         */
        private int version;
        private EglContext context;

        /**
         * Set up Egl EGLContext.
         */
        public Builder setContext(EglContext context) {
            // A null context means the new core shares no objects with another context.
            this.context = context;
            return this;
        }

        /**
         * Create Egl factory class.
         *
         * @return EglCore instance
         */
        public EglCore build() {
            // android.opengl.EGL14 exists from API 17 (JELLY_BEAN_MR1), so older devices take the
            // javax EGL10 path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return new EglCore14Impl(context, version);
            }
            return new EglCore10Impl(context, version);
        }
    }
}
