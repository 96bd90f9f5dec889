/*
 * Implements EglCore on the javax.microedition EGL10 API: the constructor gets and initializes the
 * default display, picks an RGB888 config with a 16-bit depth buffer and creates a context, trying
 * OpenGL ES 3.0 first only when the flags ask for it. The display, config and context are kept in
 * fields and shared by every later call, so surfaces are created, made current, swapped and
 * destroyed between construction and release(). Wrapper-typed methods cast their EglSurfaceWrapper
 * to EglSurfaceImpl and delegate to raw EGLSurface overloads. chooseConfig writes the wanted
 * channel sizes into fields that findMatchingConfig then reads.
 */
package com.renvozo.library.renderarch.gles.egl10;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.util.Log;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.gles.EglContext;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.EglSurfaceWrapper;
import com.renvozo.library.renderarch.gles.exception.MTEglCheckRuntimeException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@SuppressWarnings("unused,WeakerAccess")
public class EglCore10Impl extends EglCore {
    /**
     * Obtained once in the constructor from EGLContext.getEGL(); every EGL call below goes through
     * it.
     */
    private EGL10 egl10;

    /**
     * Stays EGL_NO_DISPLAY until initialization and is reset to it by release(); release() and
     * finalize() use it to tell whether EGL is still set up.
     */
    private EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    /**
     * The config the context was created with; pbuffer and window surfaces are created with it so
     * they match the context. Null after release().
     */
    private EGLConfig config;
    private Egl10Context glContext = new Egl10Context();
    /**
     * Set to 3 or 2 depending on which context was created; -1 before that.
     */
    private int glVersion = -1;

    /**
     * Target sizes written by chooseConfig and read by findMatchingConfig, so chooseConfig must
     * run first.
     */
    private int redSize;
    private int greenSize;
    private int blueSize;
    private int alphaSize;
    private int depthSize;
    private int stencilSize;
    /**
     * Scratch buffer reused by getConfigAttrib; each result is read out before the next query
     * overwrites it.
     */
    private int[] attribValue = new int[1];

    /**
     * @param eglContext context to share, or null
     * @param flags bit 2 requests an OpenGL ES 3.0 context, falling back to 2.0
     */
    public EglCore10Impl(EglContext eglContext, int flags) {
        // A non-null context must be an Egl10Context or the cast throws ClassCastException; null
        // means no context is shared.
        this(eglContext == null ? null : ((Egl10Context) eglContext).getContext(), flags);
    }

    EglCore10Impl(EGLContext shareContext, int flags) {
        if (display != EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("EGL already set up");
        }

        // EGL expects EGL_NO_CONTEXT rather than null when no context is shared.
        if (shareContext == null) {
            shareContext = EGL10.EGL_NO_CONTEXT;
        }

        // Obtain the EGL10 interface
        egl10 = (EGL10) EGLContext.getEGL();

        // Get the default display
        display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        // Init EGL 10
        int[] version = new int[2];
        // eglInitialize writes the major and minor EGL version into the array; those values are
        // not used further.
        if (!egl10.eglInitialize(display, version)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }


        EGLConfig config = null;
        // While creating openGL es 3. 0 Context , firstly try to create via opengl es 3.0
        // If not support， fallback to opengl es 2.0
        if ((flags & 2) != 0) {
            // chooseConfig throws IllegalArgumentException instead of returning null when nothing
            // matches, and that exception is not caught here.
            config = chooseConfig(egl10, display, true, 3);
            if (config != null) {
                int[] arrayOfInt = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                        EGL10.EGL_NONE};
                EGLContext eglCreateContext = egl10.eglCreateContext(display, config, shareContext, arrayOfInt);
                // Success is judged from eglGetError rather than from the returned handle; on any
                // other code glContext stays EGL_NO_CONTEXT and the ES 2.0 block below runs.
                if (egl10.eglGetError() == EGL10.EGL_SUCCESS) {
                    this.config = config;
                    glContext.setContext(eglCreateContext);
                    glVersion = 3;
                }
            }
        }

        // Create openGL es 2.0 Context
        if (glContext.isNoContext()) {
            // Reached when ES 3.0 was not requested or its context was not adopted.
            config = chooseConfig(egl10, display, true, 2);
            if (config == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext egl14 = egl10.eglCreateContext(display, config, shareContext, attrib_list);
            // Only EGL_BAD_ALLOC throws here; other errors are logged, and a failed context throws
            // below.
            checkEglError("eglCreateContext");
            if (egl14 == null || egl14 == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext failed");
            }
            this.config = config;
            glContext.setContext(egl14);
            glVersion = 2;
        }

        // Reads back the client version of the context actually created, only for the debug log.
        int[] values = new int[1];
        egl10.eglQueryContext(display, glContext.getContext(),
                EGL14.EGL_CONTEXT_CLIENT_VERSION, values);
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("EglCore10Impl", "EGLContext created, client version " + values[0]);
        }
    }

    /**
     * Returns defaultValue when the query fails, so an attribute that cannot be read counts as 0
     * for every caller here.
     */
    private int getConfigAttrib(EGL10 egl10, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

        if (egl10.eglGetConfigAttrib(display, config, attribute, attribValue)) {
            return attribValue[0];
        }
        return defaultValue;
    }

    /**
     * asPbuffer only controls the depth request, 16 bits when true and none when false; every call
     * in this class passes true.
     */
    private EGLConfig chooseConfig(EGL10 egl10, EGLDisplay display, boolean asPbuffer, int version) {

        // These values are used to request an RGB888 target with an optional D16 depth
        // buffer.
        redSize = 8;
        greenSize = 8;
        blueSize = 8;
        alphaSize = 0;
        depthSize = asPbuffer ? 16 : 0;
        stencilSize = 0;
        int[] attribList = {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_NONE
        };
        // For version 2 the 13-entry list grows to 15 entries; for any other version it is used
        // unchanged.
        attribList = withRenderableType(attribList, version);
        int[] arrayOfInt = new int[1];
        // The first call passes a null array and only counts matching configs; the second fills an
        // array of exactly that size.
        if (!egl10.eglChooseConfig(display, attribList, null, 0, arrayOfInt)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        int numConfigs = arrayOfInt[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }
        EGLConfig[] chooseConfigs = new EGLConfig[numConfigs];
        if (!egl10.eglChooseConfig(display, attribList, chooseConfigs, numConfigs, arrayOfInt)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        // eglChooseConfig returns configs with at least the requested sizes, so findMatchingConfig
        // narrows them to exact colour sizes.
        EGLConfig config = findMatchingConfig(egl10, display, chooseConfigs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    /**
     * Returns the first config whose depth and stencil are at least the target sizes and whose
     * red, green, blue and alpha sizes equal them exactly, or null if none does. With the targets
     * set by chooseConfig, an RGBA8888 config with 24-bit depth is skipped because its alpha is 8,
     * not 0, while an RGB888 config with 16 or 24 bits of depth is returned.
     */
    private EGLConfig findMatchingConfig(EGL10 egl10, EGLDisplay display, EGLConfig[] configList) {
        int i;
        for (EGLConfig config : configList) {
            int configDepthSize = getConfigAttrib(egl10, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int configStencilSize = getConfigAttrib(egl10, display, config, EGL10.EGL_STENCIL_SIZE, 0);

            if ((configDepthSize >= depthSize) && (configStencilSize >= stencilSize)) {
                i = getConfigAttrib(egl10, display, config, EGL10.EGL_RED_SIZE, 0);
                if (i != redSize) {
                    continue;
                }
                i = getConfigAttrib(egl10, display, config, EGL10.EGL_GREEN_SIZE, 0);
                if (i != greenSize) {
                    continue;
                }
                i = getConfigAttrib(egl10, display, config, EGL10.EGL_BLUE_SIZE, 0);
                if (i != blueSize) {
                    continue;
                }
                i = getConfigAttrib(egl10, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if (i == alphaSize) {
                    return config;
                }
            }
        }
        return null;
    }


    // For OpenGL ES 2.0, appends EGL_RENDERABLE_TYPE = EGL_OPENGL_ES2_BIT before EGL_NONE
    private int[] withRenderableType(int[] attribList, int version) {
        if (version != 2) {
            return attribList;
        }
        // For a 13-entry list the result has 15 entries: entries 0 to 11 are copied, dropping the
        // trailing EGL_NONE, then indices 12, 13 and 14 receive EGL_RENDERABLE_TYPE,
        // EGL_OPENGL_ES2_BIT and a new EGL_NONE.
        int length = attribList.length;
        int[] res = new int[length + 2];
        System.arraycopy(attribList, 0, res, 0, length - 1);
        res[(res.length - 3)] = EGL10.EGL_RENDERABLE_TYPE;
        res[(res.length - 2)] = EGL14.EGL_OPENGL_ES2_BIT;
        res[(res.length - 1)] = EGL10.EGL_NONE;
        return res;
    }

    @Override
    public int querySurface(EglSurfaceWrapper surface, int attribute) {
        // The wrapper must be an EglSurfaceImpl, as returned by the create methods of this class.
        EGLSurface eglSurface = ((EglSurfaceImpl) surface).getSurface();
        return querySurface(eglSurface, attribute);
    }

    public int querySurface(EGLSurface eglSurface, int attribute) {
        int[] attribValue = new int[1];
        // The boolean result of eglQuerySurface is ignored, so a failed query cannot be told apart
        // from a value of 0 left in the new array.
        egl10.eglQuerySurface(display, eglSurface, attribute,
                attribValue);
        return attribValue[0];
    }

    @Override
    public EglSurfaceWrapper createPbufferSurface(int width, int height) {
        // Throws RuntimeException when EGL cannot create the surface, so the returned wrapper
        // never holds EGL_NO_SURFACE.
        EGLSurface eglSurface = createPbufferEglSurface(width, height);
        return new EglSurfaceImpl(eglSurface);
    }


    @Override
    public EglSurfaceWrapper createWindowSurface(Object surface) {
        EGLSurface eglSurface = createWindowEglSurface(surface);
        return new EglSurfaceImpl(eglSurface);
    }

    /**
     * Releases any resources associated with Egl.
     */
    @Override
    public void release() {
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow("EglCore10Impl", "[EGLLifecycle] EglCore release:" + this);
        }
        // Skipped once already released, so a second call only resets the fields.
        if (display != EGL10.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it.
            egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            // A failed destroy is only logged; eglTerminate still runs.
            if (!egl10.eglDestroyContext(display, glContext.getContext())) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow("EglCore10Impl", "display:" + display + " context: " + glContext + " tid=" + Long.toString(Thread.currentThread().getId()));
                }
            }
            egl10.eglTerminate(display);
        }
        // Reset after termination so that makeCurrent and finalize see the core as released.
        display = EGL10.EGL_NO_DISPLAY;
        glContext.clear();
        config = null;
    }

    @Override
    @TargetApi(18)
    public void setPresentationTime(EglSurfaceWrapper surface, long nsecs) {
    }

    public void checkEglError(String msg) {
        int error;
        // EGL_BAD_ALLOC throws; any other error is only logged, and callers rely on their own
        // handle checks.
        if ((error = egl10.eglGetError()) != EGL10.EGL_SUCCESS) {
            if (error == EGL10.EGL_BAD_ALLOC) {
                throw new MTEglCheckRuntimeException(error, msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
            Log.e("EglCore10Impl", "checkEglError:" + error + " msg:" + msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    @Override
    public boolean makeCurrent(EglSurfaceWrapper whatSurface) {
        return makeCurrent(((EglSurfaceImpl) whatSurface).getSurface());
    }

    public boolean makeCurrent(EGLSurface whatSurface) {
        // Without a display the call is still made and only a debug note is logged; the EGL result
        // is returned as usual.
        if ((display == EGL10.EGL_NO_DISPLAY) && (DebugLog.isEnabled())) {
            DebugLog.logDebug("EglCore10Impl", "NOTE: makeCurrent w/o display");
        }
        // The same surface is bound for both drawing and reading.
        return egl10.eglMakeCurrent(display, whatSurface, whatSurface, glContext.getContext());
    }

    /**
     * @return EglContext Encapsulation of OpenGL EGLContext
     */
    @Override
    public EglContext getGlContext() {
        return glContext;
    }


    public EGLSurface createPbufferEglSurface(int width, int height) {
        int[] attrib_list = {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE};
        // Uses the config chosen in the constructor, which is null after release().
        EGLSurface surface = egl10.eglCreatePbufferSurface(display, config, attrib_list);
        // checkEglError throws only on EGL_BAD_ALLOC; the handle check below catches other
        // failures.
        checkEglError("eglCreatePbufferSurface");
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("surface was null");
        }
        return surface;
    }

    public EGLSurface createWindowEglSurface(Object surface) {
        // The object is handed to EGL as the native window, with no attribute list.
        EGLSurface surface2 = egl10.eglCreateWindowSurface(display, config,
                surface, null);
        checkEglError("eglCreateWindowSurface");
        if (surface2 == null || surface2 == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("surface was null");
        }
        return surface2;
    }

    @Override
    public boolean swapBuffers(EglSurfaceWrapper surface) {
        return swapBuffers(((EglSurfaceImpl) surface).getSurface());
    }

    public boolean swapBuffers(EGLSurface surface) {
        // Returns false on failure without reading eglGetError; BaseEglSurface.swapBuffers logs
        // that case.
        return egl10.eglSwapBuffers(display, surface);
    }

    @Override
    public boolean destroySurface(EglSurfaceWrapper surface) {
        return destroyEglSurface(((EglSurfaceImpl) surface).getSurface());
    }

    public boolean destroyEglSurface(EGLSurface surface) {
        // Only destroys the EGL handle; the EglSurfaceImpl keeps holding it until
        // BaseEglSurface.release calls clear().
        return egl10.eglDestroySurface(display, surface);
    }


    @Override
    protected void finalize() throws Throwable {
        try {
            // Only warns when release() was never called; nothing is released here.
            if ((display != EGL10.EGL_NO_DISPLAY) && (DebugLog.isEnabled())) {
                DebugLog.logWarningNow("EglCore10Impl", "[EGLLifecycle] EglCore WARNING: EglCore was not explicitly released -- state may be leaked:" + this);
            }
        } finally {
            super.finalize();
        }
    }
}
