/*
 * Runs an EGL context on a dedicated looper thread and reports thread and core lifecycle to
 * registered listeners. startThread creates the thread and handler. prepare builds an EglCore with
 * a 1x1 offscreen surface on that thread and blocks its caller until done. releaseEglCoreAsync
 * tears the core down, and quitThread stops the thread. A string state moves from THREAD_QUITED to
 * THREAD_RUNNING to GL_CREATED and back, and most work is posted to the handler or run inline when
 * already on it.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.gles.EglContext;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.OffscreenSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public abstract class GlThread implements EglEngine {
    //线程声明句柄
    private LooperThread workerThread = null;
    //线程的句柄
    private Handler handler = null;
    /**
     * Name given to each LooperThread that startThread creates.
     */
    private final String threadName;

    protected EglCore eglCore;
    /**
     * 1x1 pbuffer made current right after the core is built, so the context has a current surface
     * on this thread before any other surface exists.
     */
    private OffscreenSurface pbufferSurface;
    /**
     * Core handed over by shareThreadAndEglCore. It lets prepare reach GL_CREATED even when
     * building eglCore failed, and releaseEglCoreLocked clears it.
     */
    protected EglCore fallbackEglCore;
    //线程的状态：THREAD_QUITED（默认状态）、THREAD_RUNNING、GL_CREATED
    protected volatile String state = "THREAD_QUITED";
    /**
     * Every read and write of this list takes its lock, and listener callbacks run while the lock
     * is held.
     */
    protected final List<EglListener> listeners = new ArrayList<>();
    /**
     * Two parties: the caller of prepare and the runnable it posts. prepare returns only once the
     * runnable reaches its own await, on both the early-return and the normal path. The barrier
     * resets after each trip, so prepare can run again.
     */
    private final CyclicBarrier startBarrier = new CyclicBarrier(2);

    public GlThread(String name){
        this.threadName = name;
    }

    //维护状态
    protected void changeState(final String newState) {
        // removeCallbacks runs the update at once on the handler thread and posts it otherwise, so
        // a change requested from another thread lands only when the looper gets to it.
        removeCallbacks(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug(getEngineName(), "[LifeCycle]engine state change to " + newState + " from " + state);
                state = newState;
            }
        });
    }

    @Override
    public boolean isOnThread() {
        // With its own worker thread this compares threads. After shareThreadAndEglCore there is
        // no worker, so it compares the handler's looper with the current one, and a null handler
        // gives false.
        if (workerThread != null) {
            return workerThread.isCurrentThread();
        } else {
            return !(handler == null || handler.getLooper() != Looper.myLooper());
        }
    }

    @Override
    public boolean isPrepared() {
        // True in both THREAD_RUNNING and GL_CREATED.
        return !"THREAD_QUITED".equals(state);
    }

    /**
     * A handler must exist, since post dereferences it. The caller must not be the handler's own
     * thread: the posted runnable could then never run while the caller waits on the barrier, and
     * prepare would wait forever.
     */
    public void prepare(final EglContext spec) {
        post(new Runnable() {
            @Override
            public void run() {
                // Requires THREAD_RUNNING. Before the thread runs, or once a core exists, it only
                // releases the waiting caller and returns without building anything.
                if (!"THREAD_RUNNING".equals(state)) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logWarningNow(getEngineName(), "try to prepare but state is " + state);
                    }
                    try {
                        startBarrier.await();
                    } catch (InterruptedException | BrokenBarrierException e) {
                        DebugLog.logErrorWithThrowable(getEngineName(), e);
                    }
                    return;
                }
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(getEngineName(), "[LifeCycle]beforeCreateEGLCore");
                }
                try {
                    // egl资源创建
                    eglCore = new EglCore.Builder().setContext(spec).build();
                    // The pbuffer is created on the new core and made current, so GL calls on this
                    // thread have a context and surface.
                    pbufferSurface = new OffscreenSurface(eglCore, 1, 1);
                    pbufferSurface.makeCurrent();
                } catch (Exception e) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logError(getEngineName(), "[LifeCycle]create eglCore fail", e);
                    }
                    // only reached when creating the EGL resources failed
                    if (pbufferSurface != null) {
                        pbufferSurface.release();
                        pbufferSurface = null;
                    }
                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }
                    // a listener may hand over a fallback thread and core here
                    notifyListenersPrepared();
                } finally {
                    // The state becomes GL_CREATED only with a usable core, its own or a fallback.
                    if (eglCore != null || fallbackEglCore != null) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logDebug(getEngineName(), "[LifeCycle]create eglCore success");
                        }
                        changeState("GL_CREATED");
                        notifyListenersCreated();
                    }
                    // EglCore 切换的回调
                    notifyEglCoreChanged(eglCore == null ? fallbackEglCore : eglCore);

                    // The caller is released only after every listener callback above has run, so
                    // when prepare returns the core, or its absence, has already been reported.
                    try {
                        startBarrier.await();
                    } catch (InterruptedException | BrokenBarrierException e) {
                        DebugLog.logErrorWithThrowable(getEngineName(), e);
                    }
                }
            }
        });

        // Caller side of the barrier. An interrupt is logged and prepare returns without waiting
        // further.
        try {
            startBarrier.await();
        } catch (InterruptedException | BrokenBarrierException e) {
            DebugLog.logErrorWithThrowable(getEngineName(), e);
        }

    }

    @Override
    public boolean isRunning() {
        return "GL_CREATED".equals(state);
    }

    @Override
    public String getState() {
        return this.state;
    }

    @Override
    public EglCore getFallbackEglCore() {
        return this.fallbackEglCore;
    }

    @Override
    public EglCore getEglCore() {
        return this.eglCore;
    }

    @Override
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Acts only in GL_CREATED. It makes the 1x1 pbuffer current again on the calling thread and
     * leaves the core and surfaces in place.
     */
    @Override
    public void release() {
        if (!"GL_CREATED".equals(state)) {
            DebugLog.logWarningNow(getEngineName(), "call syncMakeDefaultEglCurrent, state error! the curr state is " + state);
            return;
        }

        if (pbufferSurface != null) {
            pbufferSurface.makeCurrent();
        }
    }

    /**
     * Stops the own worker thread and adopts another handler and core. Later posts go to the given
     * handler, and the core is kept as fallbackEglCore. state is set straight to THREAD_QUITED, so
     * isPrepared reports false afterwards.
     */
    public void shareThreadAndEglCore(Handler handler, EglCore core) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getEngineName(), "[LifeCycle]shareThreadAndEglCore");
        }
        //停止当前的工作线程
        if (null != workerThread) {
            workerThread.quitThread();
        }
        this.state = "THREAD_QUITED";

        //覆盖shareContext
        this.fallbackEglCore = core;
        this.workerThread = null;
        this.handler = handler;
    }

    @Override
    public void addListener(@NonNull final EglListener l) {
        // While the thread is down, the listener is only stored. startThread later sends it
        // onHandlerReady.
        if ("THREAD_QUITED".equals(state)) {
            synchronized (listeners) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        } else {
            // Otherwise the add runs on the handler thread and the listener is caught up. A
            // lifecycle listener gets onHandlerReady, and if the core already exists it gets
            // onEglCoreCreated plus onEglCoreChanged with eglCore.
            removeCallbacks(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        if (!listeners.contains(l)) {
                            listeners.add(l);
                        }
                    }
                    if (!"THREAD_QUITED".equals(state) && l instanceof EglLifecycleListener) {
                        ((EglLifecycleListener) l).onHandlerReady(handler);
                    }
                    if ("GL_CREATED".equals(state)) {
                        l.onEglCoreCreated();
                        l.onEglCoreChanged(eglCore);
                    }
                }
            });
        }
    }

    @Override
    public void removeListener(@NonNull final EglListener l) {
        // While the thread is down, the listener is only dropped from the list.
        if ("THREAD_QUITED".equals(state)) {
            synchronized (listeners) {
                if (listeners.contains(l)) {
                    listeners.remove(l);
                }
            }
        } else {
            // On the handler thread, a registered listener first gets onEglCoreReleased if in
            // GL_CREATED and onThreadQuit if it is a lifecycle listener, then is removed. An
            // unregistered listener gets nothing.
            removeCallbacks(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        if (listeners.contains(l)) {
                            if ("GL_CREATED".equals(state)) {
                                l.onEglCoreReleased();
                            }
                            if (!"THREAD_QUITED".equals(state) && l instanceof EglLifecycleListener) {
                                ((EglLifecycleListener) l).onThreadQuit();
                            }
                            listeners.remove(l);
                        }
                    }
                }
            });
        }
    }

    public void startThread() {
        // Runs only from THREAD_QUITED. The move to THREAD_RUNNING is posted to the new looper, so
        // state reads THREAD_QUITED until that runs. A looper runs its messages in order, so a
        // prepare posted after this still sees THREAD_RUNNING.
        if ("THREAD_QUITED".equals(state)) {
            workerThread = new LooperThread(threadName);
            workerThread.createThread();
            initWorkerLooper();
            //通知所有的监听者线程已创建
            synchronized (listeners) {
                // onHandlerReady is sent on the calling thread, not the new one.
                final int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    if (listeners.get(i) instanceof EglLifecycleListener) {
                        ((EglLifecycleListener) listeners.get(i)).onHandlerReady(handler);
                    }
                }
            }
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(getEngineName(), "[LifeCycle]thread started");
            }
        } else {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow(getEngineName(), "[LifeCycle]onCreate,but state is " + state);
            }
        }
    }

    private void initWorkerLooper() {
        workerThread.startThread();
        handler = workerThread.getHandler();
        // Called from startThread's thread, so this change is posted rather than applied at once.
        changeState("THREAD_RUNNING");
    }

    protected void quitThread() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getEngineName(), "[LifeCycle]release egl thread start");
        }
        // A wrong state is only logged; the teardown below runs anyway.
        if (!"THREAD_RUNNING".equals(state)) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow(getEngineName(), "[LifeCycle]try release egl thread error, current state is " + state);
            }
        }
        //维护线程句柄
        state = "THREAD_QUITED";
        if (workerThread != null) {
            workerThread.quitThread();
            workerThread = null;
        }
        // From here on, post throws NullPointerException until startThread runs again.
        handler = null;

        //通知对应的监听者线程已退出
        synchronized (listeners) {
            // onThreadQuit runs on the caller's thread after the handler is gone.
            final int size = listeners.size();
            for (int i = 0; i < size; i++) {
                if (listeners.get(i) instanceof EglLifecycleListener) {
                    ((EglLifecycleListener) listeners.get(i)).onThreadQuit();
                }
            }
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getEngineName(), "[LifeCycle]release egl thread end");
        }
    }

    protected void releaseEglCoreAsync() {
        // The onRelease loop runs after releaseEglCoreLocked even when its state check made it
        // return early.
        post(new Runnable() {
            @Override
            public void run() {
                releaseEglCoreLocked();

                synchronized (listeners) {
                    final int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        if (listeners.get(i) instanceof EglLifecycleListener) {
                            ((EglLifecycleListener) listeners.get(i)).onRelease();
                        }
                    }
                }
            }
        });
    }

    private void releaseEglCoreLocked() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getEngineName(), "[LifeCycle]release eglCore");
        }
        // Runs only from GL_CREATED; otherwise it logs and leaves everything as is.
        if (!"GL_CREATED".equals(state)) {
            DebugLog.logWarningNow(getEngineName(), "[LifeCycle]the curr state is " + state + ", try pause error!");
            return;
        }
        // Listeners get onEglCoreReleased while eglCore still exists, before the pbuffer and core
        // are freed.
        synchronized (listeners) {
            final int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onEglCoreReleased();
            }
        }
        if (pbufferSurface != null) {
            pbufferSurface.release();
            pbufferSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        // The core and the fallback are cleared. The state returns to THREAD_RUNNING so prepare can
        // run again.
        fallbackEglCore = null;
        state = "THREAD_RUNNING";

        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getEngineName(), "[LifeCycle]release eglCore end");
        }
    }

    @Override
    public void post(Runnable r) {
        // Throws NullPointerException when no handler is set, that is before startThread or after
        // quitThread.
        this.getHandler().post(r);
    }

    @Override
    public void removeCallbacks(final Runnable r) {
        // Runs r at once when already on the handler thread and posts it otherwise. changeState,
        // addListener and removeListener rely on this to do their work on that thread.
        if (isOnThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    /**
     * Callbacks here and in the two notify methods below run on the calling thread while the
     * listener lock is held.
     */
    public void notifyListenersCreated() {
        synchronized (listeners) {
            final int size = listeners.size();
            for (int i = 0; i < size; i++) {
                EglListener listener = listeners.get(i);
                listener.onEglCoreCreated();
            }
        }
    }

    /**
     * Only EglLifecycleListener instances get onPrepare. prepare calls this when building its own
     * core throws.
     */
    public void notifyListenersPrepared() {
        synchronized (listeners) {
            final int size = listeners.size();
            for (int i = 0; i < size; i++) {
                EglListener listener = listeners.get(i);
                if (listener instanceof EglLifecycleListener) {
                    ((EglLifecycleListener) listener).onPrepare();
                }
            }
        }
    }

    /**
     * prepare calls this at the end of each run that passed its state check, passing eglCore, or
     * fallbackEglCore when eglCore is null.
     */
    public void notifyEglCoreChanged(EglCore core) {
        synchronized (listeners) {
            final int size = listeners.size();
            for (int i = 0; i < size; i++) {
                EglListener listener = listeners.get(i);
                listener.onEglCoreChanged(core);
            }
        }
    }

    /**
     * Single-method callback. CustomLifecycleEglEngine passes one to setCallback and sets its
     * prepared flag when onReady fires.
     */
    public interface ReadyCallback {
        void onReady();
    }


}
