/*
 * Drives a camera preview frame through the camera input, three detection nodes, two effect
 * renderers and a render callback, then checks that it reaches the preview window. setUp builds
 * MTCamera with its nodes in a fixed order and runs the lifecycle up to resume. It then fires the
 * fake SurfaceHolder callbacks so that a window surface exists. Each wait on the engine threads or
 * the camera and main loopers follows a step that posts work to them. The shared lists record,
 * across threads and in order, what the nodes, renderers and callbacks saw. tearDown undoes the
 * lifecycle and clears the static camera info.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renvozo.library.camera.BackCameraStrategy;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.component.preview.CameraPreviewManager;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.RenderNode;
import com.renvozo.library.camera.node.listener.RenderCallback;
import com.renvozo.library.renderarch.EngineThreads;
import com.renvozo.library.renderarch.RecordingEGL14;
import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.detect.Detector;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameSlot;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.arch.input.capture.CaptureCallback;
import com.renvozo.library.renderarch.arch.input.capture.CaptureInfo;
import com.renvozo.library.renderarch.arch.lifecycle.CustomLifecycleEglEngine;
import com.renvozo.library.renderarch.arch.render.RenderChain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The camera input, the EGL engine and the preview built as CameraFragment builds them, on MTCamera
 * over ShadowCamera (back camera, sensor at 90 degrees, 640x480 preview). A camera frame is posted
 * the way the camera's buffer queue posts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingEGL14.class)
public class CameraInputTest {
    /**
     * Holds detect, render and apply entries in the order they ran. The list is synchronized
     * because those calls come from threads other than the test thread.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the FrameSlots handed to onRenderResult, so its size is the number of frames that
     * produced a result in this test.
     */
    private final List<FrameSlot> results = Collections.synchronizedList(new ArrayList<FrameSlot>());
    /**
     * An original capture adds the text "original". An effect capture adds its bitmap, rotation
     * and CaptureInfo in that order, which is why the capture test reads indices 0 to 2.
     */
    private final List<Object> captured = Collections.synchronizedList(new ArrayList<Object>());
    private CustomLifecycleEglEngine renderManager;
    private CameraInput cameraInput;
    private MTCamera mtCamera;
    private SurfaceHolder previewHolder;
    /**
     * Volatile because a detection thread writes the array, while the test thread reads it after
     * waiting on the render thread.
     */
    private volatile byte[] detectedBytes;
    private int firstFrames;
    /**
     * Volatile so the test thread sees the count written from the render callback.
     */
    private volatile int renderStarts;

    /**
     * A detection node: writes its result under its tag and records what it is handed back.
     */
    private class DetectNode implements RenderNode {
        private final String name;
        private final boolean enabled;

        DetectNode(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        @Override
        public void process(FrameRecord record, FrameContext slot) {
            // slot.data must be a Detector.ResultExtras. The value put under this node's tag is
            // what applyData later receives, as the expected "apply result of faces" entry shows.
            log.add("detect " + name);
            // Keeps the array the node was handed, so the test can check that it is the same
            // preview buffer the camera filled, not a copy.
            detectedBytes = record.byteFrame.data;
            ((Detector.ResultExtras) slot.data).values.put(getTag(), "result of " + name);
        }

        @Override
        public void applyData(Object processResultOut, RenderSession session) {
            // Logged as received, so the test can see which result reached which node.
            log.add("apply " + processResultOut);
        }

        @Override
        public void setData(Object out) {
        }

        @Override
        public int getPriority() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            // The "off" node returns false here, and the frame test checks that it never logs a
            // detect or apply line.
            return enabled;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getTag() {
            // Tag and name are the same, so each node's result is stored and read back under its
            // own name.
            return name;
        }

        /**
         * The render thread runs what it was handed before the nodes after this one are added.
         */
        @Override
        public void setNodesServer(NodesServer server) {
            try {
                EngineThreads.awaitRenderThread(renderManager);
            } catch (InterruptedException e) {
                // setNodesServer cannot throw a checked exception, so an interrupt is rethrown as
                // an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * An effect renderer that draws into the target, or passes the frame through.
     */
    private RenderChain.Renderer effect(final String name, final boolean draws) {
        // Builds a renderer that logs each call. With draws set it returns dstTexture, making its
        // output the new frame; otherwise it returns srcTexture and passes its input on unchanged.
        return new RenderChain.Renderer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public int render(int srcFbo, int dstFbo, int srcTexture, int dstTexture, int width, int height) {
                // The logged size is what the chain passes in: with the 90-degree sensor, the
                // 640x480 preview arrives as 480x640.
                log.add("render " + name + " " + width + "x" + height);
                return draws ? dstTexture : srcTexture;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Registers a single back camera at index 0 whose sensor is turned 90 degrees, which is
        // what makes the rendered frames 480x640.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MTCameraLayout layout = new MTCameraLayout(activity);
        // The layout needs an id because the preview manager is built with layout.getId().
        layout.setId(View.generateViewId());
        activity.setContentView(layout);

        // CameraFragment.setupCameraInput
        MTCamera.Builder builder = new MTCamera.Builder(activity);
        builder.setStrategy(new BackCameraStrategy());
        renderManager = new CustomLifecycleEglEngine();
        // The EGL threads are started and a first core is prepared before CameraInput is built
        // with this engine.
        renderManager.prepareEglThread2(true);
        renderManager.prepareEglCore2();
        cameraInput = new CameraInput.Builder()
                .setCaptureCallback(new CaptureCallback() {
                    @Override
                    public void onOriginalCaptured(Bitmap bitmap, int rotation, CaptureInfo info) {
                        captured.add("original");
                    }

                    @Override
                    public void onEffectCaptured(Bitmap bitmap, int rotation, CaptureInfo info) {
                        captured.add(bitmap);
                        captured.add(rotation);
                        captured.add(info);
                    }
                })
                .setEngine(renderManager)
                .build();
        builder.addNode(cameraInput);
        // CameraFragment.setupPreview
        builder.addNode(new CameraPreviewManager(new CameraPreviewManager.CameraPreviewBuilder(activity, layout.getId(),
                cameraInput).setFpsEnabled(false)) {
            @Override
            public void onFirstFrameAvailable() {
                firstFrames++;
            }
        });
        builder.addNode(new DetectNode("faces", true));
        builder.addNode(new DetectNode("off", false));
        builder.addNode(new DetectNode("hands", true));
        // This render callback is the last node added; the frame test checks that it still hears
        // onRenderStart.
        builder.addNode(new RenderCallback() {
            @Override
            public void onRenderStart() {
                renderStarts++;
            }

            @Override
            public void onRenderStop() {
            }

            @Override
            public void onRenderResult(FrameSlot frameSlot) {
                results.add(frameSlot);
            }

            @Override
            public void setNodesServer(NodesServer server) {
            }
        });
        // CameraFragment.bindEffects: the filter first, then the AR effect.
        cameraInput.setRenderers(new RenderChain.Renderer[]{effect("filter", true), effect("ar", false)});
        mtCamera = builder.build();

        // onCreate, onViewCreated, onStart, onResume.
        mtCamera.onCreate(null);
        mtCamera.onViewCreated(layout, null);
        mtCamera.onStart();
        // prepareEglCore2 runs a second time between onStart and onResume.
        // CustomLifecycleEglEngineTest checks that such a repeated call releases no cores.
        renderManager.prepareEglCore2();
        mtCamera.onResume();
        // Waits for the lifecycle and render threads, then spins the camera and main loopers, so
        // everything posted during resume has run before the surface is created.
        EngineThreads.awaitRenderThread(renderManager);
        EngineThreads.settle(mtCamera);

        // The preview's SurfaceView is the layout's first child. Its fake holder does not notify
        // on its own, so each registered callback is told by hand that the surface was created.
        SurfaceView surfaceView = (SurfaceView) layout.getChildAt(0);
        previewHolder = surfaceView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(previewHolder);
        }
        // Waits again so that whatever surfaceCreated posted has run before any test starts.
        EngineThreads.awaitRenderThread(renderManager);
        EngineThreads.settle(mtCamera);
    }

    /**
     * CameraFragment.onPause and onDestroy.
     */
    @After
    public void tearDown() throws Exception {
        mtCamera.onPause();
        EngineThreads.settle(mtCamera);
        // Rendering is stopped before the cores are released and the camera is destroyed.
        cameraInput.getRenderer().stopRender();
        renderManager.releaseEglCore2();
        mtCamera.onDestroy();
        // The threads are quit only after the cores and the camera are gone, and awaitLifecycle
        // lets the quit run before the next test starts.
        renderManager.releaseEglThread();
        EngineThreads.awaitLifecycle(renderManager);
        // Removes the camera registered in setUp, so the next setUp adds camera 0 again.
        ShadowCamera.clearCameraInfo();
    }





    @Test
    public void aCameraFrameGoesThroughDetectionTheRenderersAndTheDispatcherToTheScreen() throws Exception {
        // The camera previews into the input's surface texture.
        Object cameraImpl = ReflectionHelpers.getField(mtCamera, "cameraImpl");
        // The platform camera is reached by reflection through cameraImpl. It must be previewing
        // into the same SurfaceTexture the input owns.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(cameraImpl, "camera")).isPreviewing());
        assertSame(ReflectionHelpers.getField(cameraInput, "surfaceTexture"),
                ReflectionHelpers.getField(cameraImpl, "surfaceTexture"));
        // SWAPPED is static and already holds the swaps made during set-up, so it is cleared to
        // count only this frame's swaps.
        RecordingEGL14.SWAPPED.clear();
        // The camera fills one of the preview buffers the back-end gave it.
        Camera camera = ReflectionHelpers.getField(cameraImpl, "camera");
        // Handing the first added callback buffer to the preview callback gives detection a byte
        // frame. The later assertSame checks that the same array reached the nodes.
        byte[] preview = shadowOf(camera).getAddedCallbackBuffers().get(0);
        shadowOf(camera).invokePreviewCallback(preview);

        EngineThreads.cameraFrame(cameraInput, renderManager);

        // Detection runs the enabled nodes (in parallel) and only them; the renderers run in order
        // on the upright 480x640 frame; the dispatcher then hands each node its own result.
        assertEquals(new HashSet<>(Arrays.asList("detect faces", "detect hands")), new HashSet<>(log.subList(0, 2)));
        assertSame(preview, detectedBytes);
        // After detection come filter then ar, both at 480x640. Then each node's applyData
        // receives the value stored under its own tag.
        assertEquals("[render filter 480x640, render ar 480x640, apply result of faces, apply result of hands]",
                log.subList(2, log.size()).toString());
        // Each render callback heard that rendering started, the last node added too.
        assertEquals(1, renderStarts);
        // One frame gives one result: frameId 1, the back camera, and active false because no
        // picture was requested.
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).frameId);
        assertFalse(results.get(0).info.isFrontCamera);
        assertFalse(results.get(0).active);
        // The screen receiver drew on the window surface made for the preview's SurfaceHolder.
        assertEquals(1, RecordingEGL14.SWAPPED.size());
        EGLSurface swapped = RecordingEGL14.SWAPPED.get(0);
        assertSame(previewHolder, RecordingEGL14.WINDOWS.get(swapped));
        // Without takePicture, no capture callback ran.
        assertTrue(captured.isEmpty());
        // The frame on screen is the first one since the preview started.
        EngineThreads.settle(mtCamera);
        assertEquals(1, firstFrames);
    }

    @Test
    public void afterPauseAndResumeTheCameraPreviewsIntoANewTextureAndFramesReachTheScreenAgain() throws Exception {
        // Keeps the texture made at set-up, to compare with the one in use after resume.
        SurfaceTexture before = ReflectionHelpers.getField(cameraInput, "surfaceTexture");
        // CameraFragment.onPause, then onResume.
        mtCamera.onPause();
        EngineThreads.settle(mtCamera);
        cameraInput.getRenderer().stopRender();
        renderManager.releaseEglCore2();
        // Waits for the core release on the engine threads before new cores are prepared.
        EngineThreads.awaitRenderThread(renderManager);
        renderManager.prepareEglCore2();
        // resumeRender undoes the earlier stopRender before the camera resumes.
        cameraInput.getRenderer().resumeRender();
        mtCamera.onResume();
        EngineThreads.awaitRenderThread(renderManager);
        EngineThreads.settle(mtCamera);
        RecordingEGL14.SWAPPED.clear();

        EngineThreads.cameraFrame(cameraInput, renderManager);

        SurfaceTexture after = ReflectionHelpers.getField(cameraInput, "surfaceTexture");
        // Resume made a new texture, and the camera now previews into it rather than the old one.
        assertNotSame(before, after);
        assertSame(after, ReflectionHelpers.getField(ReflectionHelpers.getField(mtCamera, "cameraImpl"), "surfaceTexture"));
        // results belongs to this test instance, so 1 means the frame after resume gave exactly
        // one result.
        assertEquals(1, results.size());
        assertEquals(1, RecordingEGL14.SWAPPED.size());
        assertSame(previewHolder, RecordingEGL14.WINDOWS.get(RecordingEGL14.SWAPPED.get(0)));
    }

    @Test
    public void takePictureHandsTheCaptureCallbackABitmapOfThePreviewSize() throws Exception {
        // CameraFragment.capturePicture
        cameraInput.takePicture(false, true);
        EngineThreads.cameraFrame(cameraInput, renderManager);

        // Three entries mean only onEffectCaptured ran; onOriginalCaptured would also have added
        // "original".
        assertEquals(3, captured.size());
        Bitmap bitmap = (Bitmap) captured.get(0);
        // The bitmap has the upright preview size of 480x640, with rotation 0 and the back camera.
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());
        assertEquals(0, captured.get(1));
        assertFalse(((CaptureInfo) captured.get(2)).isFrontCamera);
        assertNotNull(cameraInput.getPreviewSize());
        // The capture frame goes out to the render callbacks as one.
        assertTrue(results.get(0).active);
    }
}
