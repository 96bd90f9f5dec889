package com.renvozo.library.renderarch.arch.input.camerainput;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.OrientationListener;
import com.renvozo.library.camera.node.listener.PreviewFrameListener;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.ArchConstants;
import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.RenderController;
import com.renvozo.library.renderarch.arch.RenderFrame;
import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.arch.detect.Detector;
import com.renvozo.library.renderarch.arch.dispatch.ConsumerDispatcher;
import com.renvozo.library.renderarch.arch.frame.TimingRecorder;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.arch.input.InputSource;
import com.renvozo.library.renderarch.arch.input.capture.CaptureCallback;
import com.renvozo.library.renderarch.arch.input.capture.CaptureInfo;
import com.renvozo.library.renderarch.arch.lifecycle.CustomLifecycleEglEngine;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.arch.lifecycle2.EglListener;
import com.renvozo.library.renderarch.arch.lifecycle2.EngineProvider;
import com.renvozo.library.renderarch.arch.render.RenderChain;
import com.renvozo.library.renderarch.arch.stage.RenderStage;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.cache.FboTextureCache;
import com.renvozo.library.renderarch.gles.fbo.FboTexture;
import com.renvozo.library.renderarch.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The camera as the render pipeline's input. The camera draws its preview into a SurfaceTexture
 * made on the render engine's thread; each frame is drawn upright into a framebuffer texture, the
 * detector runs the enabled process nodes on the latest preview bytes, the effect renderers run in
 * order, and ConsumerDispatcher hands the result to the nodes and the output receivers. A picture
 * is read from the rendered frame for the capture callback.
 */
public class CameraInput implements InputSource, CameraListener, PreviewFrameListener, OrientationListener,
        EglListener {
    private static final String TAG = "CameraInput";
    /**
     * The one stream this input feeds; the dispatcher passes on frames of this stream only.
     */
    private static final int CAMERA_STREAM_ID = 1;

    private final CustomLifecycleEglEngine engineProvider;
    private final EglEngine renderEngine;
    private final CaptureCallback captureCallback;
    private final ConsumerDispatcher dispatcher;
    private final Detector detector = new Detector();
    private final RenderChain renderChain = new RenderChain();
    private final RenderController renderController = new RenderController();
    private final FpsSampler inputFpsSampler = new FpsSampler();
    private final FpsSampler outputFpsSampler = new FpsSampler();

    // Render thread state.
    private final int[] oesTexture = new int[1];
    /**
     * Volatile because the camera thread reads it in onCameraOpened while the render thread makes
     * and releases it.
     */
    private volatile SurfaceTexture surfaceTexture;
    private FboTextureCache fboCache;
    private RenderFrame renderFrame;
    private final float[] surfaceMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private final FrameRecord record = new FrameRecord();
    private final RenderSession session = new RenderSession();
    /**
     * Pre-incremented per dispatched frame, so the first frame gets id 1.
     */
    private int frameId;
    private EglCore preparedCore;
    /**
     * Pairs onEnginePrepareAfter with onEngineStopBefore, so each runs once per core.
     */
    private boolean dispatcherStarted;
    // On the render thread: the camera has opened, so all of its nodes have been added.
    private boolean nodesKnown;

    // Camera state, written on the camera and main threads.
    @Nullable
    private volatile MTCamera camera;
    private volatile boolean frontCamera;
    private volatile int sensorOrientation;
    private volatile int deviceOrientation;
    /**
     * Guarded by its own monitor: camera callbacks write it and the render thread reads it.
     */
    private final Size2 previewSize = new Size2();
    /**
     * Guards the preview bytes and their size together, so the detector never pairs one frame's
     * buffer with another frame's size.
     */
    private final Object frameLock = new Object();
    private byte[] previewData;
    private int previewDataWidth;
    private int previewDataHeight;

    // Capture state.
    private volatile boolean captureRequested;
    private volatile boolean captureOriginal;
    private volatile boolean captureEffect;
    private volatile boolean captureMode;
    private volatile float captureScale = 1f;

    /**
     * An engine must be set on the builder, because its render engine is fetched here. The
     * listener is added last, so engine callbacks find the dispatcher already built.
     */
    private CameraInput(Builder builder) {
        this.engineProvider = builder.engine;
        this.captureCallback = builder.captureCallback;
        this.renderEngine = engineProvider.getRenderEngine();
        this.dispatcher = new ConsumerDispatcher(renderEngine);
        this.dispatcher.setTargetFrameId(CAMERA_STREAM_ID);
        this.renderEngine.addListener(this);
    }

    // ---------------------------------------------------------------------------------------------
    // Public API

    public RenderController getRenderer() {
        return renderController;
    }

    public EngineProvider getEngineProvider() {
        return engineProvider;
    }

    public EglEngine getRenderEngine() {
        return renderEngine;
    }

    /**
     * Sets the effect renderers, run on each frame in the order given.
     */
    public void setRenderers(RenderChain.Renderer[] renderers) {
        renderChain.setRenderers(renderers);
    }

    /**
     * Scales captured pictures by this factor (1 keeps the preview size).
     */
    public void setCaptureScale(float scale) {
        this.captureScale = scale;
    }

    /**
     * Reads the next frame as pictures for the capture callback: the camera frame before the
     * effect renderers when captureOriginal is set, the rendered frame when captureEffect is set.
     * From then on frames go out as capture frames until setCaptureMode(false).
     */
    public void takePicture(boolean captureOriginal, boolean captureEffect) {
        // The capture flags are written before the volatile captureRequested. The render thread
        // sees them once it sees the request.
        this.captureOriginal = captureOriginal;
        this.captureEffect = captureEffect;
        this.captureMode = true;
        this.captureRequested = true;
    }

    /**
     * Whether frames go out as capture frames (RenderSession.ready) or as preview frames.
     */
    public void setCaptureMode(boolean captureMode) {
        this.captureMode = captureMode;
    }

    /**
     * The camera's preview size, or null before a preview size is known.
     */
    @Nullable
    public MTCamera.Size getPreviewSize() {
        synchronized (previewSize) {
            // Zero until camera info or a first preview frame gives a size.
            if (previewSize.width <= 0 || previewSize.height <= 0) {
                return null;
            }
            return new MTCamera.Size(previewSize.width, previewSize.height);
        }
    }

    /**
     * The screen output takes its size from the surface it draws to.
     */
    public boolean isSurfaceSizeFromInput() {
        return true;
    }

    public void addInputFpsCallback(FpsCallbacks.Callback callback) {
        inputFpsSampler.addCallback(callback);
    }

    public void addOutputFpsCallback(FpsCallbacks.Callback callback) {
        outputFpsSampler.addCallback(callback);
    }

    public FpsSampler getFpsSampler() {
        return inputFpsSampler;
    }

    public void addOutputReceiver(RenderStage receiver) {
        dispatcher.addOutputReceiver(receiver);
    }

    public void removeOutputReceiver(RenderStage receiver) {
        dispatcher.removeOutputReceiver(receiver);
    }

    // ---------------------------------------------------------------------------------------------
    // Node callbacks

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        detector.setNodesProvider(nodesServer);
        dispatcher.setCameraSession(nodesServer);
    }

    @Override
    public void onCameraOpened(@NonNull MTCamera camera, @NonNull MTCamera.CameraInfo info) {
        this.camera = camera;
        updateCameraInfo(info);
        // The core may be up before the camera was built: its nodes, all added by now, hear of it.
        renderEngine.getHandler().post(new Runnable() {
            @Override
            public void run() {
                nodesKnown = true;
                startDispatcher();
            }
        });
        // Read once into a local. The render thread may release and null the field between the
        // check and the use.
        final SurfaceTexture texture = surfaceTexture;
        if (texture != null) {
            camera.setPreviewTexture(texture);
        }
    }

    @Override
    public void onCameraInfoChanged(@NonNull MTCamera.CameraInfo info) {
        updateCameraInfo(info);
    }

    private void updateCameraInfo(MTCamera.CameraInfo info) {
        frontCamera = "FRONT_FACING".equals(info.getFacing());
        sensorOrientation = info.getSensorOrientation();
        MTCamera.PreviewSize size = info.getCurrentPreviewSize();
        if (size != null) {
            setPreviewSize(size.width, size.height);
        }
    }

    private void setPreviewSize(int width, int height) {
        synchronized (previewSize) {
            previewSize.set(width, height);
        }
    }

    @Override
    public void onCameraClosed() {
        // Closing, an error and a failed open all drop the camera, so a later core change does not
        // hand the texture to it.
        camera = null;
    }

    @Override
    public void onCameraError(@NonNull String error) {
        camera = null;
    }

    @Override
    public void onCameraOpenFailed(@NonNull String error) {
        camera = null;
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after) {
    }

    @Override
    public void onPreviewStarting() {
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onPreviewStopping() {
    }

    @Override
    public void onPreviewStopped() {
    }

    @Override
    public void onCameraSwitching() {
    }

    @Override
    public void onCameraSwitched() {
    }

    @Override
    public void onCameraClosing() {
    }

    /**
     * Preview bytes are always wanted: the detector runs on them.
     */
    @Override
    public boolean isFrameEnabled() {
        return true;
    }

    /**
     * Keeps the latest NV21 preview frame for the detector.
     */
    @Override
    public void onFrame(byte[] data, int width, int height) {
        synchronized (frameLock) {
            // The array is kept by reference, not copied; it stays until the next frame replaces
            // it.
            previewData = data;
            previewDataWidth = width;
            previewDataHeight = height;
        }
        // The preview size follows the latest frame, so it can override the size from camera info.
        setPreviewSize(width, height);
    }

    @Override
    public void onFrameEnd() {
    }

    @Override
    public void onOrientation(int orientation) {
        deviceOrientation = orientation;
    }

    // ---------------------------------------------------------------------------------------------
    // Render engine callbacks, on the render thread

    @Override
    public void onEglCoreCreated() {
    }

    /**
     * Makes the camera's SurfaceTexture on the new core and attaches the output receivers.
     */
    @Override
    public void onEglCoreChanged(EglCore core) {
        // Made only when no texture exists, so a core change with a texture already present reuses
        // it and its cache.
        if (surfaceTexture == null) {
            GlUtils.createExternalOesTextures(oesTexture);
            surfaceTexture = new SurfaceTexture(oesTexture[0]);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture texture) {
                    renderFrame(texture);
                }
            }, renderEngine.getHandler());
            fboCache = new FboTextureCache();
            renderFrame = new RenderFrame();
        }
        // Set before startDispatcher, which needs a core.
        preparedCore = core;
        startDispatcher();
        MTCamera openedCamera = camera;
        if (openedCamera != null) {
            openedCamera.setPreviewTexture(surfaceTexture);
        }
    }

    /**
     * Once the core is up and the camera's nodes are known, attaches the output receivers and
     * tells the render callbacks that rendering starts.
     */
    private void startDispatcher() {
        // Camera open and core creation can come in either order; whichever comes second starts
        // the dispatcher.
        if (preparedCore != null && nodesKnown && !dispatcherStarted) {
            dispatcherStarted = true;
            dispatcher.setEngineListenerExists(true);
            dispatcher.onEnginePrepareAfter(preparedCore);
        }
    }

    /**
     * Detaches the output receivers and frees this input's GL objects before the core goes.
     */
    @Override
    public void onEglCoreReleased() {
        // Cleared first, so a startDispatcher posted from onCameraOpened after this does nothing.
        preparedCore = null;
        if (dispatcherStarted) {
            dispatcherStarted = false;
            dispatcher.onEngineStopBefore();
            dispatcher.setEngineListenerExists(false);
        }
        if (surfaceTexture != null) {
            // The listener is dropped before release, so no frame callback reaches a released
            // texture.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, oesTexture, 0);
            oesTexture[0] = 0;
            fboCache.clear();
            fboCache = null;
            renderFrame.release();
            renderFrame = null;
        }
    }

    /**
     * One camera frame: take it off the surface texture, draw it upright, detect, run the effect
     * renderers, dispatch, and read a picture when one was asked for.
     */
    private void renderFrame(SurfaceTexture texture) {
        // A frame queued for a texture that has since been released or replaced is dropped.
        if (texture != surfaceTexture) {
            return;
        }
        // Whatever surface is current stays so: the framebuffer textures need only the context, and
        // the dispatcher makes an output receiver's surface current when its receivers change.
        texture.updateTexImage();
        // Input frames are counted even when rendering is stopped or the size is unknown.
        inputFpsSampler.onFrame();
        if (renderController.isStopped()) {
            return;
        }
        int width;
        int height;
        synchronized (previewSize) {
            // A sensor turned 90 or 270 degrees swaps the sides, so a 1280x720 preview at 90 gives
            // a 720x1280 target.
            boolean turned = sensorOrientation % 180 != 0;
            width = turned ? previewSize.height : previewSize.width;
            height = turned ? previewSize.width : previewSize.height;
        }
        if (width <= 0 || height <= 0) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow(TAG, "frame dropped: preview size unknown");
            }
            return;
        }

        // Camera frame -> upright RGBA texture.
        texture.getTransformMatrix(surfaceMatrix);
        // The rotation index is sensorOrientation / 90, so 270 degrees picks entry 3.
        android.opengl.Matrix.multiplyMM(texMatrix, 0, surfaceMatrix, 0,
                ArchConstants.ROTATED_TEXTURE_COORDS[(sensorOrientation / 90) % 4], 0);
        FboTexture input = fboCache.obtain(width, height);
        // The viewport must match the target size before drawing into it.
        GLES20.glViewport(0, 0, width, height);
        renderFrame.getDrawer().draw(ArchConstants.VERTEX_BUFFER, ArchConstants.TEXTURE_BUFFER, oesTexture,
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, input.getFrameBuffer(),
                frontCamera ? ArchConstants.FLIPPED_TEXTURE_COORDS : ArchConstants.DEFAULT_MVP_MATRIX, texMatrix);

        // Detection on the latest preview bytes.
        prepareRecord();
        FrameContext result = detector.detect(record);

        boolean capture = captureRequested;
        // Cleared at once, so one request is served by one frame only.
        captureRequested = false;
        CaptureInfo captureInfo = null;
        if (capture) {
            captureInfo = new CaptureInfo();
            captureInfo.isFrontCamera = frontCamera;
            // Nanoseconds to milliseconds: 1500000000 ns gives 1500 ms.
            captureInfo.timestampMs = texture.getTimestamp() / 1000000L;
            if (captureOriginal) {
                // The original must be read before the effect chain. With two or more enabled
                // renderers, the chain draws into input again.
                captureCallback.onOriginalCaptured(readBitmap(input), deviceOrientation, captureInfo);
            }
        }

        // Effect renderers, in order.
        FboTexture output = renderChain.render(input, fboCache, renderFrame.getDrawer());

        prepareSession(result, output, texture.getTimestamp(), captureMode);
        dispatcher.outputTexture(session, output.getTexture());
        dispatcher.onOutputTexture(renderFrame, session, output.getTexture().getTextureId());
        outputFpsSampler.onFrame();

        // Read only after dispatch, but before output goes back to the cache.
        if (capture && captureEffect) {
            captureCallback.onEffectCaptured(readBitmap(output), deviceOrientation, captureInfo);
        }

        detector.recycle(result);
        // Output is input itself when no renderer drew, so it is recycled once, as input.
        if (output != input) {
            fboCache.recycle(output);
        }
        // Input is always this method's to recycle; RenderChain never hands it back to the cache.
        fboCache.recycle(input);
    }

    private void prepareRecord() {
        // Reset every frame. Until the first preview bytes arrive, byteFrame stays as reset and
        // width and height stay as reset.
        record.reset();
        synchronized (frameLock) {
            if (previewData != null) {
                record.byteFrame.data = previewData;
                record.byteFrame.size = previewData.length;
                record.byteFrame.width = previewDataWidth;
                record.byteFrame.height = previewDataHeight;
                record.byteFrame.orientation = sensorOrientation;
                record.width = previewDataWidth;
                record.height = previewDataHeight;
            }
        }
        record.mirrored = frontCamera;
        // Ready means an RGBA buffer is there; this input hands the detector the NV21 bytes only.
        record.ready = record.bufferFrame.data != null;
        record.timings = TimingRecorder.enabled ? new TimingRecorder() : null;
    }

    private void prepareSession(FrameContext result, FboTexture output, long timestampNs, boolean capture) {
        session.reset();
        session.renderer = result;
        session.surface = output;
        session.byteFrame.copyFrom(record.byteFrame);
        session.frameInfo.isFrontCamera = frontCamera;
        // Ready carries capture mode, not whether a capture was read this frame.
        session.ready = capture;
        session.rendering = true;
        // The viewport covers the whole frame.
        session.viewport.set(0f, 0f, 1f, 1f);
        session.startTime = timestampNs;
        session.endTime = timestampNs;
        session.timestampMs = timestampNs / 1000000L;
        session.frameId = ++frameId;
        session.streamId = CAMERA_STREAM_ID;
        // Zero because the frame was already drawn upright. The device turn travels in
        // frameRotation.
        session.orientation = 0;
        session.frameRotation = deviceOrientation;
        session.timings = record.timings;
    }

    /**
     * Reads a framebuffer texture into an upright bitmap, scaled by the capture scale.
     */
    private Bitmap readBitmap(FboTexture fbo) {
        int width = fbo.getWidth();
        int height = fbo.getHeight();
        // Four bytes per RGBA pixel, so a 720x1280 frame needs 3686400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.getFrameBuffer());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // This leaves framebuffer 0 bound, whatever was bound before the read.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows run bottom to top; turn the picture the right way up and apply the scale.
        Matrix matrix = new Matrix();
        // The negative y scale flips the rows. With a scale of 0.5, a 720x1280 frame gives a
        // 360x640 bitmap.
        matrix.postScale(captureScale, -captureScale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Builds a CameraInput on a CustomLifecycleEglEngine, whose render engine it draws on.
     */
    public static class Builder {
        private CaptureCallback captureCallback;
        private CustomLifecycleEglEngine engine;

        public Builder setCaptureCallback(CaptureCallback captureCallback) {
            this.captureCallback = captureCallback;
            return this;
        }

        public Builder setEngine(CustomLifecycleEglEngine engine) {
            this.engine = engine;
            return this;
        }

        public CameraInput build() {
            return new CameraInput(this);
        }
    }
}
