/*
 * Wraps Robolectric's EGL14 shadow so tests can see which context each new context shares, which
 * window each surface was made for, and which surfaces were presented. Each overridden call
 * delegates to ShadowEGL14 and records an argument or result in a static collection. Nothing here
 * clears those collections, so each test clears what it counts.
 */
package com.renvozo.library.renderarch;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ShadowEGL14 that also records which context each new context shares, which native window each
 * window surface was made for, and which surfaces were swapped to the screen.
 */
@Implements(EGL14.class)
public class RecordingEGL14 extends ShadowEGL14 {
    /**
     * The collections are synchronized because engine threads write them while the test thread
     * reads them. Keys are new contexts and values are the share argument as it was passed.
     */
    public static final Map<EGLContext, EGLContext> SHARED = Collections.synchronizedMap(new HashMap<EGLContext, EGLContext>());
    public static final Map<EGLSurface, Object> WINDOWS = Collections.synchronizedMap(new HashMap<EGLSurface, Object>());
    public static final List<EGLSurface> SWAPPED = Collections.synchronizedList(new ArrayList<EGLSurface>());

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share,
                                                 int[] attribs, int offset) {
        EGLContext context = ShadowEGL14.eglCreateContext(display, config, share, attribs, offset);
        SHARED.put(context, share);
        return context;
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        // Lets a test trace a swapped surface back to the SurfaceHolder or other window object it
        // was created for.
        WINDOWS.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        // The surface is recorded before delegating, so a swap is counted whatever the shadow
        // returns.
        SWAPPED.add(surface);
        return ShadowEGL14.eglSwapBuffers(display, surface);
    }
}
