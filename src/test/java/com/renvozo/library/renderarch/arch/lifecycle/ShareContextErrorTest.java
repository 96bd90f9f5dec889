/*
 * Makes EGL context creation fail whenever a real share context is given, then checks how
 * CustomLifecycleEglEngine copes. The primary context, created without sharing, succeeds. The
 * render engine's shared context fails, so the render engine has no core of its own and uses the
 * primary engine's core and handler. Calling handleShareContextError twice yields a single status
 * event.
 */
package com.renvozo.library.renderarch.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import com.renvozo.library.renderarch.EngineThreads;
import com.renvozo.library.renderarch.arch.detect.Detector;
import com.renvozo.library.renderarch.arch.listener.StatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.ArrayList;
import java.util.List;

/**
 * A device that cannot make a context sharing another: the render engine falls back to the
 * primary engine's thread and core, and the error is reported once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareContextErrorTest.NoSharingEGL14.class)
public class ShareContextErrorTest {

    @Implements(EGL14.class)
    public static class NoSharingEGL14 extends ShadowEGL14 {
        /**
         * Kept per thread, so the failed eglCreateContext and the eglGetError call that follows on
         * the same thread see the same value.
         */
        private static final ThreadLocal<Integer> ERROR = new ThreadLocal<>();

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share,
                                                     int[] attribs, int offset) {
            // Null and EGL_NO_CONTEXT both mean no sharing, so those calls pass through to the
            // shadow and succeed.
            if (share != null && !share.equals(EGL14.EGL_NO_CONTEXT)) {
                // Stores EGL_BAD_ALLOC for eglGetError, then returns null so the caller gets no
                // context.
                ERROR.set(EGL14.EGL_BAD_ALLOC);
                return null;
            }
            return ShadowEGL14.eglCreateContext(display, config, share, attribs, offset);
        }

        @Implementation
        protected static int eglGetError() {
            Integer error = ERROR.get();
            // Cleared on read, so the stored error is reported once and later calls fall back to
            // the shadow's error.
            ERROR.remove();
            return error == null ? ShadowEGL14.eglGetError() : error;
        }
    }

    @Test
    public void renderEngineFallsBackToThePrimaryCoreAndTheErrorIsReportedOnce() throws Exception {
        CustomLifecycleEglEngine engine = new CustomLifecycleEglEngine();
        engine.prepareEglThread2(false);
        engine.prepareEglCore2();
        EngineThreads.awaitLifecycle(engine);

        // The render engine has no core. Its fallback core and its handler are the primary
        // engine's.
        assertNull(engine.getRenderEngine().getEglCore());
        assertSame(engine.getPrimaryEngine().getEglCore(), engine.getRenderEngine().getFallbackEglCore());
        assertSame(engine.getPrimaryEngine().getHandler(), engine.getRenderEngine().getHandler());

        final List<String> events = new ArrayList<>();
        StatusListener listener = new StatusListener() {
            @Override
            public void onEvent(int eventId, String eventName) {
                events.add(eventId + " " + eventName);
            }
        };
        Detector detector = new Detector();
        // The second call, with the same detector and listener, adds no event: the expected list
        // holds one entry, id 18.
        engine.handleShareContextError(null, null, detector, null, listener);
        engine.handleShareContextError(null, null, detector, null, listener);
        assertEquals("[18 Share context error]", events.toString());
        engine.releaseEglThread();
    }
}
