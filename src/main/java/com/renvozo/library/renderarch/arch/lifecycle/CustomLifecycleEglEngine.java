/*
 * Puts an EGL lifecycle manager's steps under manual control. The inherited entry points
 * prepareEglCore, prepareEglThread, releaseEglCore and stopEngines are overridden with empty
 * bodies, so calls to them do nothing. prepareEglCore2, prepareEglThread2, releaseEglThread and
 * releaseEglCore2 reach the inherited versions instead, and all but prepareEglThread2 go through
 * post. A prepared flag is set when the ready callback fires and cleared after a share-context
 * error, so that error handling runs once per ready cycle.
 */
package com.renvozo.library.renderarch.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.detect.Detector;
import com.renvozo.library.renderarch.arch.dispatch.ConsumerDispatcher;
import com.renvozo.library.renderarch.arch.input.InputSource;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.arch.lifecycle2.EglLifecycleManager;
import com.renvozo.library.renderarch.arch.lifecycle2.GlThread;
import com.renvozo.library.renderarch.arch.listener.StatusListener;

public class CustomLifecycleEglEngine extends EglLifecycleManager {
    /**
     * True from the ready callback until the next share-context error is handled.
     */
    private boolean prepared = false;
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CustomLifecycleEglEngine() {
        // Registers with the parent; whenever this callback reports ready, prepared becomes true.
        setCallback(new GlThread.ReadyCallback() {
            @Override
            public void onReady() {
                prepared = true;
            }
        });
    }

    /**
     * Left empty so calls to the inherited entry point do nothing; prepareEglCore2 runs the
     * parent's step.
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void prepareEglCore() {

    }

    @MainThread
    public void prepareEglCore2() {
        post(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("MTCustomLifecycleEglEngine", "[LifeCycle]prepareEglCoreManual");
                }
                // The qualified super call reaches the parent's prepareEglCore from inside the
                // anonymous Runnable, bypassing the empty override above.
                CustomLifecycleEglEngine.super.prepareEglCore();
            }
        });
    }

    /**
     * Acts only when prepared is true. It pauses the detector on the calling thread, posts the
     * camera stop to the main looper, reports event code 18 to the listener and clears prepared,
     * so repeated calls are ignored until the next ready callback. A null camera skips only the
     * stop.
     */
    public void handleShareContextError(@Nullable final MTCamera camera, final InputSource source, Detector detector, ConsumerDispatcher dispatcher, final StatusListener listener) {
        if (prepared) {
            detector.pause();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.stopCamera();
                    }
                }

            });
            listener.onEvent(18, "Share context error");
            prepared = false;
        }
    }

    @Override
    public EglEngine getResourceEngine() {
        return super.getResourceEngine();
    }

    @Override
    public EglEngine getRenderEngine() {
        return super.getRenderEngine();
    }

    /**
     * Left empty so inherited callers do nothing; prepareEglThread2 runs the parent's version.
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void prepareEglThread(boolean createResEngine) {

    }

    /**
     * Unlike the other manual steps, this runs the parent's prepareEglThread on the calling thread
     * rather than through post.
     */
    public void prepareEglThread2(boolean createResEngine) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("MTCustomLifecycleEglEngine", "[LifeCycle]prepareEglThreadManual");
        }
        super.prepareEglThread(createResEngine);
    }

    public void releaseEglThread() {
        post(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("MTCustomLifecycleEglEngine", "[LifeCycle]releaseEglThreadManual");
                }
                // Calls the parent's stopEngines directly, since this class's own stopEngines
                // override does nothing.
                CustomLifecycleEglEngine.super.stopEngines();
            }
        });
    }

    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void releaseEglCore() {

    }

    @MainThread
    public void releaseEglCore2() {
        post(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("MTCustomLifecycleEglEngine", "[LifeCycle]releaseEglCoreManual");
                }
                // The qualified super call reaches the parent's releaseEglCore past the empty
                // override below.
                CustomLifecycleEglEngine.super.releaseEglCore();
            }
        });
    }

    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void stopEngines() {

    }

}
