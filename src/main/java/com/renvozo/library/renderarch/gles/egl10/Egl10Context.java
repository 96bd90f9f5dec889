/*
 * Holds the EGL10 context that EglCore10Impl creates, uses and clears; it starts out as
 * EGL_NO_CONTEXT.
 */
package com.renvozo.library.renderarch.gles.egl10;

import android.support.annotation.NonNull;

import com.renvozo.library.renderarch.gles.EglContext;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * EGL10 implementation of EglContext.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Egl10Context extends EglContext {
    private EGLContext context = EGL10.EGL_NO_CONTEXT;

    public EGLContext getContext() {
        return context;
    }

    public void setContext(@NonNull EGLContext context) {
        this.context = context;

    }

    // Identity test that EglCore10Impl uses to decide whether the ES 2.0 context still needs to be
    // created.
    public boolean isNoContext() {
        return context == EGL10.EGL_NO_CONTEXT;
    }

    public void clear() {
        this.context = EGL10.EGL_NO_CONTEXT;
    }
}
