/*
 * Wraps the EGL10 surface handle passed between EglCore10Impl and BaseEglSurface; it starts as
 * EGL_NO_SURFACE and clear() resets it to that.
 */
package com.renvozo.library.renderarch.gles.egl10;

import com.renvozo.library.renderarch.gles.EglSurfaceWrapper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

@SuppressWarnings({"WeakerAccess", "unused"})
public class EglSurfaceImpl extends EglSurfaceWrapper {
    private EGLSurface surface = EGL10.EGL_NO_SURFACE;

    public EglSurfaceImpl() {
    }

    public EglSurfaceImpl(EGLSurface surface) {
        this.surface = surface;
    }


    // Compares with EGL_NO_SURFACE by identity; BaseEglSurface relies on this to allow a new
    // surface only when none is held.
    @Override
    public boolean isNull() {
        return surface == EGL10.EGL_NO_SURFACE;
    }

    @Override
    public void clear() {
        surface = EGL10.EGL_NO_SURFACE;
    }

    public EGLSurface getSurface() {
        return surface;
    }
}
