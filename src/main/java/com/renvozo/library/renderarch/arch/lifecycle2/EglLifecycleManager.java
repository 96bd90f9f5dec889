/*
 * Runs three GlThread engines (primary, render and an optional resource engine) through start, EGL
 * setup, release and quit. prepareEglThread starts the threads and records whether the resource
 * engine is used. prepareEglCore must follow it, because it creates the primary core first and
 * passes that core's GL context to the others. Release runs as a chain of listeners:
 * releaseEglCore starts with the last engine, and each onRelease releases the engine before it.
 * The primary engine's onRelease then meets the calling thread at a two-party barrier, so
 * releaseEglCore returns only after that point.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

import android.opengl.GLES20;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.gles.EglCore;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class EglLifecycleManager implements EngineProvider {

    /**
     * Two parties: the thread inside releaseEglCore and the primary engine's onRelease listener.
     */
    private final CyclicBarrier barrier = new CyclicBarrier(2);

    private GlThread.ReadyCallback callback;
    /**
     * Static, so every manager posts onto one lazily created thread.
     */
    private static LooperThread lifecycleThread;
    private static Handler lifecycleHandler;

    /**
     * Listens on the primary engine and reacts only to onRelease, the end of the release chain.
     */
    private EglLifecycleListener barrierCallback = new EglLifecycleListener() {

        @Override
        public void onEglCoreCreated() {

        }

        @Override
        public void onEglCoreChanged(EglCore core) {

        }

        @Override
        public void onHandlerReady(Handler handler) {

        }

        @Override
        public void onEglCoreReleased() {

        }

        @Override
        public void onThreadQuit() {

        }

        @Override
        public void onPrepare() {

        }

        @Override
        public void onRelease() {
            try {
                barrier.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            }
        }
    };

    private EglLifecycleListener renderCallback = new EglLifecycleListener() {

        @Override
        public void onEglCoreCreated() {

        }

        @Override
        public void onEglCoreChanged(EglCore core) {

        }

        @Override
        public void onHandlerReady(Handler handler) {

        }

        @Override
        public void onEglCoreReleased() {

        }

        @Override
        public void onThreadQuit() {

        }

        @Override
        public void onPrepare() {
            // On prepare, the render engine is handed the primary engine's handler and EGL core
            // before the ready callback runs.
            renderEngine.shareThreadAndEglCore(primaryEngine.getHandler(), primaryEngine.getEglCore());
            if (callback != null) {
                callback.onReady();
            }
        }

        @Override
        public void onRelease() {
            // Continues the release chain up to the primary engine.
            primaryEngine.releaseEglCoreAsync();
        }
    };

    private EglLifecycleListener resourceCallback = new EglLifecycleListener() {

        @Override
        public void onEglCoreCreated() {

        }

        @Override
        public void onEglCoreChanged(EglCore core) {

        }

        @Override
        public void onHandlerReady(Handler handler) {

        }

        @Override
        public void onEglCoreReleased() {

        }

        @Override
        public void onThreadQuit() {

        }

        @Override
        public void onPrepare() {
            // The resource engine is handed the render engine's handler and core, not the primary
            // engine's.
            resourceEngine.shareThreadAndEglCore(renderEngine.getHandler(), renderEngine.eglCore);
        }

        @Override
        public void onRelease() {
            // This is the first link when the resource engine is enabled: its release moves on to
            // the render engine.
            renderEngine.releaseEglCoreAsync();
        }
    };

    /**
     * Set by prepareEglThread and read by prepareEglCore, releaseEglCore and stopEngines, so all
     * three must run after it with the same value.
     */
    private boolean resourceEnabled;

    private final PrimaryEglEngine primaryEngine = new PrimaryEglEngine();
    private final RenderEglEngine renderEngine = new RenderEglEngine();
    private final ResourceEngine resourceEngine = new ResourceEngine();

    /**
     * Each engine gets its chain listener once, at construction.
     */
    public EglLifecycleManager() {
        primaryEngine.addListener(barrierCallback);
        renderEngine.addListener(renderCallback);
        resourceEngine.addListener(resourceCallback);
    }

    public void setCallback(GlThread.ReadyCallback c) {
        callback = c;
    }

    /**
     * Creates and starts the shared thread on the first call; every later task goes to the same
     * handler.
     */
    @MainThread
    public void post(Runnable task) {
        if (lifecycleThread == null) {
            lifecycleThread = new LooperThread("LifecycleControlThread");
            lifecycleThread.createThread();
            lifecycleThread.startThread();
            lifecycleHandler = lifecycleThread.getHandler();
        }
        lifecycleHandler.post(task);
    }

    public void prepareEglThread(boolean resourceEnabled) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("MTEngine", "[LifeCycle]prepareEglThread start");
        }
        this.resourceEnabled = resourceEnabled;
        primaryEngine.startThread();
        renderEngine.startThread();
        if (resourceEnabled) {
            resourceEngine.startThread();
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("MTEngine", "[LifeCycle]prepareEglThread end");
        }
    }

    public void prepareEglCore() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("MTEngine", "[LifeCycle]prepareEglCore start");
        }
        // The primary engine makes its core without a shared context; the other engines then make
        // their cores sharing that context.
        primaryEngine.prepare(null);
        renderEngine.prepare(primaryEngine.getEglCore().getGlContext());
        if (resourceEnabled) {
            resourceEngine.prepare(primaryEngine.getEglCore().getGlContext());
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("MTEngine", "[LifeCycle]prepareEglCore end prepare preview step(1/4)");
        }
    }

    public void releaseEglCore() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("MTEngine", "[LifeCycle]releaseEglCore start");
        }
        // Puts the barrier back in its initial state before this round's wait.
        barrier.reset();
        // Waits for GL commands issued from this thread to complete before any core is released.
        GLES20.glFinish();
        // Release starts at the last engine in the chain, and the listeners carry it on to the
        // primary engine.
        if (resourceEnabled) {
            resourceEngine.releaseEglCoreAsync();
        } else {
            renderEngine.releaseEglCoreAsync();
        }
        try {
            barrier.await();
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("MTEngine", "[LifeCycle]releaseEglCore end stop preview step(1/4)");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            e.printStackTrace();
        }
    }

    /**
     * Quits the threads in reverse of their sharing order: resource, then render, then primary.
     */
    public void stopEngines() {
        if (resourceEnabled) {
            resourceEngine.quitThread();
        }
        renderEngine.quitThread();
        primaryEngine.quitThread();
    }

    @NonNull
    @Override
    public EglEngine getResourceEngine() {
        return resourceEngine;
    }

    @NonNull
    @Override
    public EglEngine getRenderEngine() {
        return renderEngine;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public EglEngine getPrimaryEngine() {
        return primaryEngine;
    }
}
