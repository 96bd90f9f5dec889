/*
 * Checks the primary, render and resource engines of CustomLifecycleEglEngine through the
 * fragment's sequence of thread and core calls. After each step the test waits on the lifecycle
 * thread, then reads the engines' states. Through RecordingEGL14 it also reads which context each
 * new context was made to share. A listener on each engine records its name when its core is
 * released. That gives the release order and the count of releases over two pause cycles.
 */
package com.renvozo.library.renderarch.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.opengl.EGLContext;

import com.renvozo.library.renderarch.EngineThreads;
import com.renvozo.library.renderarch.RecordingEGL14;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.arch.lifecycle2.EglListener;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.egl14.EglCore14Impl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The EGL engines as CameraFragment drives them: threads and cores at set-up, cores again on
 * resume, released on pause and threads quit on destroy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingEGL14.class)
public class CustomLifecycleEglEngineTest {

    /**
     * Unwraps the platform EGLContext; the cast holds only for cores backed by the EGL14
     * implementation.
     */
    private static EGLContext contextOf(EglCore core) {
        return ((EglCore14Impl.Egl14Context) core.getGlContext()).getContext();
    }

    /**
     * Passes when all three engines are GL_CREATED, the render engine has a core of its own, and
     * the render and resource contexts were created with the primary context as their share
     * argument.
     */
    private static void assertSharePrimary(CustomLifecycleEglEngine engine) {
        EglEngine primary = engine.getPrimaryEngine();
        assertEquals("GL_CREATED", primary.getState());
        assertEquals("GL_CREATED", engine.getRenderEngine().getState());
        assertEquals("GL_CREATED", engine.getResourceEngine().getState());
        EGLContext primaryContext = contextOf(primary.getEglCore());
        assertNotSame(primary.getEglCore(), engine.getRenderEngine().getEglCore());
        assertSame(primaryContext, RecordingEGL14.SHARED.get(contextOf(engine.getRenderEngine().getEglCore())));
        assertSame(primaryContext, RecordingEGL14.SHARED.get(contextOf(engine.getResourceEngine().getEglCore())));
    }

    @Test
    public void enginesPrepareShareThePrimaryContextSurvivePauseResumeAndReleaseInOrder() throws Exception {
        CustomLifecycleEglEngine engine = new CustomLifecycleEglEngine();
        final List<String> released = Collections.synchronizedList(new ArrayList<String>());
        for (final EglEngine each : new EglEngine[]{engine.getPrimaryEngine(), engine.getRenderEngine(),
                engine.getResourceEngine()}) {
            each.addListener(new EglListener() {
                @Override
                public void onEglCoreCreated() {
                }

                @Override
                public void onEglCoreChanged(EglCore c) {
                }

                @Override
                public void onEglCoreReleased() {
                    // Each release adds the engine's name. The list is synchronized because the
                    // listeners may be called from the engine threads.
                    released.add(each.getEngineName());
                }
            });
        }

        // CameraFragment.setupCameraInput, then onResume.
        engine.prepareEglThread2(true);
        engine.prepareEglCore2();
        // Called twice, as set-up and then onResume do. Only three releases follow the first
        // pause, which shows the second call released nothing.
        engine.prepareEglCore2();
        EngineThreads.awaitLifecycle(engine);
        assertSharePrimary(engine);
        EglCore firstPrimary = engine.getPrimaryEngine().getEglCore();

        // onPause: the cores go, resource first and primary last; the threads stay.
        engine.releaseEglCore2();
        EngineThreads.awaitLifecycle(engine);
        // Resource goes first and primary last, so the context the others share is released only
        // after them.
        assertEquals(Arrays.asList("MTResourceEngine", "MTRenderEglEngine", "MTPrimaryEglEngine"), released);
        assertEquals("THREAD_RUNNING", engine.getPrimaryEngine().getState());
        assertEquals("THREAD_RUNNING", engine.getRenderEngine().getState());

        // onResume: new cores, sharing the new primary context.
        engine.prepareEglCore2();
        EngineThreads.awaitLifecycle(engine);
        assertSharePrimary(engine);
        // The primary core after resume is a new object, not the one released at pause.
        assertNotSame(firstPrimary, engine.getPrimaryEngine().getEglCore());

        // onPause, then onDestroy: threads quit.
        engine.releaseEglCore2();
        engine.releaseEglThread();
        EngineThreads.awaitLifecycle(engine);
        // Six releases: three engines, each released once at each of the two pauses.
        assertEquals(6, released.size());
        assertEquals("THREAD_QUITED", engine.getPrimaryEngine().getState());
        assertEquals("THREAD_QUITED", engine.getRenderEngine().getState());
        assertEquals("THREAD_QUITED", engine.getResourceEngine().getState());
        assertNotNull(firstPrimary);
    }
}
