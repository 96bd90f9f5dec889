/*
 * Sets up EGL through the EGL14 binding. The constructor gets and initializes the default display,
 * picks an RGBA8888 recordable config and creates one context, optionally sharing another
 * Egl14Context. Both kinds of surface made later use that display and config, and makeCurrent
 * binds them with that one context. The surface methods cast their wrapper back to
 * EglSurface14Impl, so a wrapper from another implementation throws ClassCastException. release
 * tears down in EGL order and resets the fields, so a second call finds EGL_NO_DISPLAY and does
 * nothing.
 */
package com.renvozo.library.renderarch.gles.egl14;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.gles.EglContext;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.EglSurfaceWrapper;
import com.renvozo.library.renderarch.gles.exception.MTEglCheckRuntimeException;

/**
 * EGL core on the android.opengl EGL14 binding (API 17 and up): one display, one config and one
 * context for every surface it creates. The EGL14 twin of EglCore10Impl.
 */
@TargetApi(17)
@SuppressWarnings({"unused", "WeakerAccess"})
public class EglCore14Impl extends EglCore {
    // Attribute of EGL_ANDROID_recordable, which surfaces feeding a MediaCodec need.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config;
    private final Egl14Context glContext = new Egl14Context();
    private int glVersion = -1;

    /**
     * @param eglContext context to share, or null
     * @param flags bit 2 requests an OpenGL ES 3.0 context, falling back to 2.0
     */
    public EglCore14Impl(EglContext eglContext, int flags) {
        // A null eglContext means no sharing; any other value must be an Egl14Context or the cast
        // throws.
        EGLContext shareContext = eglContext == null ? EGL14.EGL_NO_CONTEXT : ((Egl14Context) eglContext).getContext();

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1]; on
        // failure display becomes null, which release also skips.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Try OpenGL ES 3.0 first when asked for, and fall back to 2.0.
        if ((flags & 2) != 0) {
            EGLConfig config3 = chooseConfig(3);
            if (config3 != null) {
                int[] attribList = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
                EGLContext context = EGL14.eglCreateContext(display, config3, shareContext, attribList, 0);
                // Success is judged by the EGL error state rather than by the returned handle; on
                // failure glContext stays at EGL_NO_CONTEXT, so the check below falls through to
                // the 2.0 path.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    config = config3;
                    glContext.setContext(context);
                    glVersion = 3;
                }
            }
        }
        // True when ES 3.0 was not requested, no ES 3.0 config was found or its context failed;
        // glVersion is then set to 2.
        if (glContext.isNoContext()) {
            EGLConfig config2 = chooseConfig(2);
            if (config2 == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            int[] attribList = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, config2, shareContext, attribList, 0);
            // checkEglError throws only on EGL_BAD_ALLOC and just logs other errors, so the handle
            // check below is what turns other failures into an exception.
            checkEglError("eglCreateContext");
            if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
                throw new RuntimeException("eglCreateContext failed");
            }
            config = config2;
            glContext.setContext(context);
            glVersion = 2;
        }

        int[] values = new int[1];
        // Reads back the client version the driver actually gave; it is only logged.
        EGL14.eglQueryContext(display, glContext.getContext(), EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("EglCore14Impl", "EGLContext created, client version " + values[0]);
        }
    }

    /**
     * Asks for an RGB888 config that can draw with the given ES version and feed a recorder.
     */
    private EGLConfig chooseConfig(int version) {
        // The ES2 bit is always required; for version 3 the ES3 bit is added, so the config must
        // support both.
        int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
        if (version >= 3) {
            renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Only the first match is asked for; when nothing matches the call can still succeed with
        // numConfigs 0, leaving configs[0] null, so callers get null either way.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            Log.w("EglCore14Impl", "unable to find RGB8888 / " + version + " EGLConfig");
            return null;
        }
        return configs[0];
    }

    public void checkEglError(String msg) {
        // eglGetError also resets the error state, so each check reports only errors since the
        // previous EGL call that read it.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            if (error == EGL14.EGL_BAD_ALLOC) {
                throw new MTEglCheckRuntimeException(error, msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
            Log.e("EglCore14Impl", "checkEglError:" + error + " msg:" + msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    @Override
    public void release() {
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow("EglCore14Impl", "[EGLLifecycle] EglCore release:" + this);
        }
        if (display != null && !display.equals(EGL14.EGL_NO_DISPLAY)) {
            // The context is unbound from this thread before it is destroyed, then the thread's
            // EGL state is released and the display terminated.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, glContext.getContext());
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Resetting to EGL_NO_DISPLAY and clearing the context makes later makeCurrent calls log
        // the missing display and fail inside EGL.
        display = EGL14.EGL_NO_DISPLAY;
        glContext.clear();
        config = null;
    }

    @Override
    public void setPresentationTime(EglSurfaceWrapper surface, long nsecs) {
        // Sets the timestamp, in nanoseconds, that the next swap on this surface passes to its
        // consumer, such as a recording encoder.
        EGLExt.eglPresentationTimeANDROID(display, ((EglSurface14Impl) surface).getSurface(), nsecs);
        checkEglError("eglPresentationTimeANDROID");
    }

    @Override
    public boolean makeCurrent(EglSurfaceWrapper whatSurface) {
        EGLSurface surface = ((EglSurface14Impl) whatSurface).getSurface();
        // With no display only a debug note is logged; eglMakeCurrent itself then returns false.
        if (display == EGL14.EGL_NO_DISPLAY && DebugLog.isEnabled()) {
            DebugLog.logDebug("EglCore14Impl", "NOTE: makeCurrent w/o display");
        }
        // The same surface is used for drawing and reading.
        return EGL14.eglMakeCurrent(display, surface, surface, glContext.getContext());
    }

    @Override
    public EglContext getGlContext() {
        return glContext;
    }

    @Override
    public EglSurfaceWrapper createPbufferSurface(int width, int height) {
        // An offscreen surface of width by height with the chosen config; errors are checked
        // before the handle so EGL_BAD_ALLOC throws its own exception.
        int[] attribList = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, attribList, 0);
        checkEglError("eglCreatePbufferSurface");
        if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new RuntimeException("surface was null");
        }
        return new EglSurface14Impl(surface);
    }

    @Override
    public EglSurfaceWrapper createWindowSurface(Object surface) {
        int[] attribList = {EGL14.EGL_NONE};
        // EGL14 takes the native window as an Object, such as a Surface or SurfaceTexture.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attribList, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null || eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new RuntimeException("surface was null");
        }
        return new EglSurface14Impl(eglSurface);
    }

    @Override
    public boolean swapBuffers(EglSurfaceWrapper surface) {
        // Returns false when EGL could not post the frame; the error is left for checkEglError.
        return EGL14.eglSwapBuffers(display, ((EglSurface14Impl) surface).getSurface());
    }

    @Override
    public boolean destroySurface(EglSurfaceWrapper surface) {
        // Destroys the EGL surface but leaves the wrapper's handle set; clear on the wrapper
        // resets it separately.
        return EGL14.eglDestroySurface(display, ((EglSurface14Impl) surface).getSurface());
    }

    @Override
    public int querySurface(EglSurfaceWrapper surface, int attribute) {
        int[] value = new int[1];
        // Returns the attribute's value, for example the width for EGL14.EGL_WIDTH; a failed query
        // leaves 0.
        EGL14.eglQuerySurface(display, ((EglSurface14Impl) surface).getSurface(), attribute, value, 0);
        return value[0];
    }

    /**
     * EGL14 implementation of EglContext.
     */
    public static class Egl14Context extends EglContext {
        /**
         * Starts as EGL_NO_CONTEXT so isNoContext is true until the constructor succeeds and again
         * after clear.
         */
        private EGLContext context = EGL14.EGL_NO_CONTEXT;

        public EGLContext getContext() {
            return context;
        }

        void setContext(EGLContext context) {
            this.context = context;
        }

        boolean isNoContext() {
            return context == null || context.equals(EGL14.EGL_NO_CONTEXT);
        }

        void clear() {
            context = EGL14.EGL_NO_CONTEXT;
        }
    }

    /**
     * EGL14 surface handle.
     */
    static class EglSurface14Impl extends EglSurfaceWrapper {
        private EGLSurface surface;

        EglSurface14Impl(EGLSurface surface) {
            this.surface = surface;
        }

        @Override
        public boolean isNull() {
            // Treats both a null handle and EGL_NO_SURFACE as no surface.
            return surface == null || surface.equals(EGL14.EGL_NO_SURFACE);
        }

        @Override
        public void clear() {
            // Only forgets the handle; destroying the EGL surface is done through destroySurface.
            surface = EGL14.EGL_NO_SURFACE;
        }

        EGLSurface getSurface() {
            return surface;
        }
    }
}
