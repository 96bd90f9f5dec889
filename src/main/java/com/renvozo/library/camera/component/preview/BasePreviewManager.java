/*
 * Shows camera frames on a SurfaceView through a renderer that it registers as an output receiver
 * of the camera input. createLayout builds the camera layout and the surface view, whose
 * SurfaceHolder callbacks then drive the renderer. On creation, the holder goes to the renderer on
 * the EGL thread if the engine runs, or is parked until onEglCoreChanged. On destruction, the
 * surface is torn down, with this thread waiting on a barrier for the EGL thread. Crop,
 * orientation and action events are forwarded to the renderer, and when FPS display is enabled the
 * input and output rates go to the layout.
 */
package com.renvozo.library.camera.component.preview;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.renvozo.library.camera.CameraContext;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.ActionListener;
import com.renvozo.library.camera.node.listener.ActivityCallbacks;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;
import com.renvozo.library.camera.node.listener.LayoutProvider;
import com.renvozo.library.camera.node.listener.OrientationListener;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.input.output.OutputListener;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;
import com.renvozo.library.renderarch.arch.input.camerainput.FpsCallbacks;
import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.arch.lifecycle2.EglListener;
import com.renvozo.library.renderarch.gles.EglCore;

import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Responsible for showing camera preview and showing frame rate on screen if needed.
 */
public abstract class BasePreviewManager implements LayoutProvider, ActionListener, OrientationListener,
        CropRegionChangeListener, ActivityCallbacks, EglListener {
    private EglEngine eglEngine;
    private NodesServer nodesServer;
    private CameraInput cameraInput;
    private CameraContext cameraConfig;
    private boolean fpsEnabled = false;
    private int layoutId;
    private MTSurfaceView surfaceView;
    private MTCameraLayout cameraLayout;
    private boolean autoCorrectOrientation = false;
    /**
     * Two parties, the surfaceDestroyed thread and the posted EGL task; each waits for the other,
     * so surfaceDestroyed returns only after the renderer has destroyed the surface.
     */
    private final CyclicBarrier surfaceBarrier = new CyclicBarrier(2);

    /**
     * Guards surfaceHolder, which is written on the surface-created path and taken in
     * onEglCoreChanged.
     */
    private final Object lock = new Object();
    /**
     * Holder parked while the EGL engine is not running; onEglCoreChanged hands it to the renderer
     * and clears it.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Optional outer callback that receives the surface events after this class has handled them.
     */
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Chooses which size reaches the renderer: when true, the surface size from surfaceChanged;
     * otherwise, the preview rect from crop changes.
     */
    private boolean surfaceSizeFromInput;
    protected ScreenTextureOutputReceiver renderer;

    /**
     * cameraInput must be non-null, because the render engine and the size mode are read from it
     * immediately.
     */
    public BasePreviewManager(Builder builder) {
        this.cameraInput = builder.cameraInput;
        this.fpsEnabled = builder.fpsEnabled;
        this.eglEngine = this.cameraInput.getRenderEngine();
        this.surfaceSizeFromInput = this.cameraInput.isSurfaceSizeFromInput();
        this.renderer = new ScreenTextureOutputReceiver();
        this.cameraConfig = builder.cameraConfig;
        this.layoutId = builder.layoutId;
        this.autoCorrectOrientation = builder.autoCorrectOrientation;
        // Both rates go to the layout once it exists; the output callback also hands any per-stage
        // analysis map back to the input's FPS sampler.
        if (fpsEnabled) {
            this.cameraInput.addInputFpsCallback(new FpsCallbacks.Callback() {
                @Override
                public void onFpsUpdate(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> map) {
                    updateInputFps(fps);
                }
            });
            this.cameraInput.addOutputFpsCallback(new FpsCallbacks.Callback() {
                @Override
                public void onFpsUpdate(long fps, @Nullable Map<String, FpsSampler.AnalysisEntity> map) {
                    updateOutputFps(fps);
                    if (map != null) {
                        cameraInput.getFpsSampler().setAnalysisEntries(map);
                    }
                }
            });
        }
        // The subclass's output listener is attached before any surface exists.
        renderer.addOutputListener(createRenderConfig());
    }

    /**
     * Every surface change requests a surface update from the renderer, even when the size itself
     * comes from the preview rect.
     */
    private void onSurfaceChanged(int width, int height) {
        if (surfaceSizeFromInput) {
            notifyRendererSize(width, height);
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getLogTag(), "setIsRequestUpdateSurface true");
        }
        this.renderer.setUpdateSurfaceRequested(true);
    }

    protected abstract OutputListener createRenderConfig();

    private void updateInputFps(long fps) {
        if (this.cameraLayout != null) {
            this.cameraLayout.setInputFps(fps);
        }
    }

    private void applyPreviewRect(Rect rect) {
        if (!surfaceSizeFromInput) {
            notifyRendererSize(rect.width(), rect.height());
        }
    }

    private void notifyRendererSize(int width, int height) {
        if (this.renderer != null) {
            this.renderer.setScreenSize(width, height);
        }
    }

    private void updateOutputFps(long fps) {
        if (this.cameraLayout != null) {
            this.cameraLayout.setOutputFps(fps);
        }
    }

    /**
     * There are four cases. With no view given and none held, a new view is created; with no view
     * given and one held, that view is kept; the first supplied view is adopted; and a different
     * later view is ignored with a warning. Only a newly created or adopted view gets a
     * SurfaceCallback, so each view carries at most one.
     */
    private void initSurfaceView(MTSurfaceView view) {
        if (view == null) {
            if (surfaceView == null) {
                surfaceView = new MTSurfaceView(this.cameraConfig.getContext());
                surfaceView.getHolder().addCallback(new SurfaceCallback());
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(getLogTag(), "init surfaceView ,create a new surfaceView");
                }
            } else if (DebugLog.isEnabled()) {
                DebugLog.logDebug(getLogTag(), "init surfaceView in viewCreated");
            }
        } else if (surfaceView == null) {
            surfaceView = view;
            surfaceView.getHolder().addCallback(new SurfaceCallback());
        } else if (view != surfaceView) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow(getLogTag(), "init surfaceView with a different surfaceView instance");
            }
        } else if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getLogTag(), "init surfaceView ,receive a same surfaceView");
        }
    }

    /**
     * The lock keeps parking the holder here from interleaving with onEglCoreChanged taking it.
     * Adding the renderer as an output receiver starts frame delivery, which surfaceDestroyed
     * undoes.
     */
    private void notifySurfaceCreated() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getLogTag(), "[LifeCycle] tryNotifySurfaceCreated invoked");
        }
        DebugLog.logDebug(getLogTag(), "[LifeCycle] notify surface is created");
        synchronized (this.lock) {
            if (this.eglEngine.isRunning()) {
                this.eglEngine.post(new Runnable() {
                    @Override
                    public void run() {
                        renderer.setSurface(surfaceView.getHolder());
                    }
                });
            } else {
                this.surfaceHolder = this.surfaceView.getHolder();
            }
        }
        this.cameraInput.addOutputReceiver(this.renderer);
        // Invoked in main thread
        if (surfaceCallback != null) {
            this.surfaceCallback.surfaceCreated(surfaceView.getHolder());
        }
    }


    /**
     * Registers the layout as a node, so setNodesServer must have been called first.
     */
    private MTCameraLayout createCameraLayout() {
        MTCameraLayout layout = (MTCameraLayout) this.cameraConfig.getLayout(this.layoutId);
        if (layout != null) {
            this.nodesServer.addNode(layout);
            layout.setEnableAutoCorrectPreviewOrientation(this.autoCorrectOrientation);
        }
        return layout;
    }

    /**
     * Runs only once; later calls return the cached layout, whatever view they pass. The surface
     * view is added to fill the layout (-1 is MATCH_PARENT) only when this class created it; a
     * supplied view is not added.
     */
    @Override
    public MTCameraLayout createLayout(MTSurfaceView view) {
        if (this.cameraLayout == null) {
            this.cameraLayout = createCameraLayout();
            initSurfaceView(view);
            if (this.cameraLayout != null && view == null) {
                android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(-1, -1);
                this.cameraLayout.addSurfaceView(this.surfaceView, layoutParams);
                this.cameraLayout.setFpsEnabled(this.fpsEnabled);
            }
        }
        return this.cameraLayout;
    }

    /**
     * The preview rect sets the renderer size only when the size does not come from the surface,
     * while the valid rect is forwarded on every call.
     */
    @Override
    public void onCropChanged(RectF validRect, boolean displayRectChanged, Rect displayRect, boolean previewRectChanged, Rect previewRect) {
        if (previewRectChanged) {
            applyPreviewRect(previewRect);
        }
        this.renderer.setValidRect(validRect);
    }

    @Override
    public void onAction() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getLogTag(), "onResetFirstFrame");
        }
        this.renderer.setCropTextureForOutput(true);
    }

    @Override
    public void onOrientation(int orientation) {
        this.renderer.setRotation(orientation);
    }

    @Override
    public void onActivityCreate(CameraContext cameraContext) {
    }

    /**
     * Only this create callback registers the EGL listener, and onActivityDestroy removes it, so
     * onEglCoreChanged reaches this object only in between.
     */
    @Override
    public void onActivityCreateWithState(CameraContext cameraContext, Bundle bundle) {
        this.eglEngine.addListener(this);
    }

    @Override
    public void onActivityStart(CameraContext cameraContext) {
    }

    @Override
    public void onActivitySaveState(CameraContext cameraContext, Bundle bundle) {
    }

    @Override
    public void onActivityResume(CameraContext cameraContext) {
    }

    @Override
    public void onActivityRestoreState(CameraContext cameraContext, Bundle bundle) {
    }

    @Override
    public void onActivityPause(CameraContext cameraContext) {
    }

    @Override
    public void onActivityDestroy(CameraContext cameraContext) {
        this.eglEngine.removeListener(this);
    }

    /**
     * Self-typed builder: T is the concrete subclass, so setters return that type for chaining.
     */
    public static abstract class Builder<T extends Builder<T>> {
        private CameraContext cameraConfig;
        private boolean fpsEnabled = false;
        private int layoutId;
        private CameraInput cameraInput;
        boolean autoCorrectOrientation = false;

        public Builder(Object obj, int layoutId, CameraInput cameraInput) {
            // The host object is wrapped in a CameraContext, which later supplies the Context for
            // the surface view and the layout lookup.
            this.cameraConfig = new CameraContext(obj);
            this.layoutId = layoutId;
            this.cameraInput = cameraInput;
        }

        public T setFpsEnabled(boolean enabled) {
            this.fpsEnabled = enabled;
            return (T) this;
        }
    }

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        this.nodesServer = nodesServer;
    }

    @Override
    public void onEglCoreCreated() {
    }

    /**
     * Delivers a holder parked by notifySurfaceCreated while the engine was down, then clears it,
     * so the holder is handed over once.
     */
    @Override
    public void onEglCoreChanged(EglCore eglCore) {
        synchronized (this.lock) {
            if (this.surfaceHolder != null) {
                this.renderer.setSurface(this.surfaceHolder);
                this.surfaceHolder = null;
            }
        }
    }

    @Override
    public void onEglCoreReleased() {
    }

    protected abstract String getLogTag();

    /**
     * Rendering is only switched off; the surface and the output receiver stay in place.
     */
    public void pauseRendering() {
        this.renderer.setEnabled(false);
    }

    public void resumeRendering() {
        this.renderer.setEnabled(true);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(getLogTag(), "[LifeCycle] surfaceChanged,width=" + width + ",height=" + height);
            }
            onSurfaceChanged(width, height);
            if (surfaceCallback != null) {
                surfaceCallback.surfaceChanged(surfaceHolder, format, width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(getLogTag(), "[LifeCycle] preview prepare star");
            }
            notifySurfaceCreated();
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(getLogTag(), "[LifeCycle] surfaceDestroyed");
            }
            // Destruction is posted to the EGL thread, and this thread blocks on the barrier until
            // the task finishes, so the renderer stops using the surface before this callback
            // returns. reset() first clears any broken state left by an earlier interrupted wait.
            if (eglEngine.isRunning()) {
                surfaceBarrier.reset();
                eglEngine.post(new Runnable() {
                    @Override
                    public void run() {
                        renderer.destroySurface(surfaceHolder, true);
                        try {
                            surfaceBarrier.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (BrokenBarrierException e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    surfaceBarrier.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (BrokenBarrierException e) {
                    e.printStackTrace();
                }
            } else {
                // With no engine running, destruction happens directly on this thread without
                // waiting.
                renderer.destroySurface(surfaceHolder, false);
            }
            // Stops frame delivery to the renderer, undoing notifySurfaceCreated.
            cameraInput.removeOutputReceiver(renderer);
            if (surfaceCallback != null) {
                DebugLog.logDebug(getLogTag(), "[LifeCycle] surfaceDestroyed mIsPaused is false, try stopEngine");
                surfaceCallback.surfaceDestroyed(surfaceHolder);
            }
        }
    }

}
