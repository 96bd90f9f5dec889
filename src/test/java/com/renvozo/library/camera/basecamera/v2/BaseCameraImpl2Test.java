/*
 * Checks the camera2 path of MTCamera against two cameras registered in the shadow CameraManager:
 * back "0" with no AE regions and front "1" with one. Each test calls start(), which opens
 * whichever camera the facing field names, lays the view out at 1080x1920, resumes, and drains the
 * camera handler's looper and the main looper. The recording session shadow adds every repeating
 * request to the static REPEATING list. Tests read that list directly when the request is already
 * sent, or poll it through awaitRequest. tearDown pauses and destroys mtCamera, so every test must
 * have called start().
 */
package com.renvozo.library.camera.basecamera.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;

import com.renvozo.library.camera.CameraEventRecorder;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.component.focusmanager.FocusManager;
import com.renvozo.library.camera.component.preview.MTSurfaceView;
import com.renvozo.library.camera.focus.ShakenClearFocusExposureOne;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.LayoutProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives MTCamera built with camera2 on, as CameraFragment builds it on a FULL device, over
 * ShadowCameraManager with a back camera "0" (AF regions, no AE regions) and a front camera "1".
 * The capture session shadow records the repeating requests the back-end sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseCameraImpl2Test.RecordingSession.class)
public class BaseCameraImpl2Test {

    /**
     * The internal format JPEG output sizes are listed under.
     */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    /**
     * Static because Robolectric creates the RecordingSession shadow, which can reach only static
     * state. Synchronized because the back-end adds requests from its command thread while the
     * test thread reads them.
     */
    private static final List<CaptureRequest> REPEATING = Collections.synchronizedList(new ArrayList<CaptureRequest>());
    /**
     * Filled by CameraEventRecorder in the order the camera reports its steps; tests compare its
     * toString against the expected sequence.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Read by selectFacing when start() builds the camera. The front default opens camera "1"; a
     * test must assign "BACK_FACING" before start() to get camera "0".
     */
    private String facing = "FRONT_FACING";
    private MTCamera mtCamera;
    private MTCameraLayout layout;

    /**
     * Records each repeating request the session is given.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws CameraAccessException {
            // The request is recorded and then handed to the stock shadow, so the session still
            // behaves as Robolectric's own and each request is kept in the order it was sent.
            REPEATING.add(request);
            return super.setRepeatingRequest(request, callback, handler);
        }
    }

    @Before
    public void setUp() {
        // REPEATING is static and outlives each test, so it is emptied before the cameras are
        // registered again.
        REPEATING.clear();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The second argument is the AE region count: 0 for the back camera and 1 for the front,
        // so only the front camera can take a metering area.
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 0));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 1));
    }

    @After
    public void tearDown() {
        // Pausing and draining before onDestroy lets the close callbacks posted by the pause run
        // first; this throws if the test never called start().
        mtCamera.onPause();
        settle();
        mtCamera.onDestroy();
    }

    /**
     * Both cameras share every value except lens facing and AE region count. The 4000x3000 active
     * array gives the full crop region and the frame that taps are mapped into.
     */
    private static CameraCharacteristics characteristics(int lensFacing, int aeRegions) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // One PRIVATE size and one BLOB size: 640x480 is the only preview size, which the first
        // test expects as the current preview size.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(800, 600)).build());
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, aeRegions);
        // The raw Range array is cast because Java cannot create a generic array directly.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                (Range<Integer>[]) new Range[]{new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{
                CaptureRequest.CONTROL_AE_MODE_ON, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH});
        // Exposure compensation is limited to -4..4; the flash test relies on this when it sets 7
        // and still expects 3.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{0, 1});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return characteristics;
    }

    /**
     * Builds the camera as CameraFragment.initCamera does with camera2 supported, and resumes it.
     */
    private void start() {
        // The CAMERA permission is granted before the camera is created and resumed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        layout = new MTCameraLayout(activity);
        MTCamera.Builder builder = new MTCamera.Builder(activity);
        builder.setStrategy(new MTCamera.CameraStrategy() {
            @Override
            protected MTCamera.PreviewParams configurePreviewParams(@NonNull MTCamera.PreviewParams params) {
                return params;
            }

            @Override
            protected String selectFacing(boolean isScreenLandscape, boolean isCameraRotationSupported) {
                return facing;
            }

            @Override
            protected MTCamera.PreviewSize selectPreviewSize(@NonNull MTCamera.CameraInfo info, MTCamera.PictureSize pictureSize) {
                // Each list holds one entry here, so get(0) picks 640x480 for preview and 800x600
                // for pictures.
                return info.getSupportedPreviewSizes().get(0);
            }

            @Override
            protected MTCamera.PictureSize selectPictureSize(@NonNull MTCamera.CameraInfo info) {
                return info.getSupportedPictureSizes().get(0);
            }
        });
        // With camera2 on, the camera is opened through CameraManager and its shadow, which is
        // where the cameras were registered.
        builder.setCamera2Enabled(true);
        builder.addNode(new LayoutProvider() {
            @Override
            public MTCameraLayout createLayout(MTSurfaceView surfaceView) {
                return layout;
            }

            @Override
            public void setNodesServer(NodesServer server) {
                // The layout handed back by createLayout is also registered as a node, so it
                // receives the camera's node callbacks.
                server.addNode(layout);
            }
        });
        ShakenClearFocusExposureOne focus = new ShakenClearFocusExposureOne(activity);
        builder.addNode(focus);
        // Preview focus only focuses, while touch focus also meters. On the back camera the
        // metering part has no AE region to fill, which the tap test checks.
        builder.addNode(new FocusManager.Builder(200, 200)
                .setPreviewFocusMode("FOCUS_ONLY", false)
                .setTouchFocusMode("FOCUS_AND_METERING", true).build());
        builder.addNode(new CameraEventRecorder(events));
        mtCamera = builder.build();
        mtCamera.onCreate(null);
        mtCamera.onViewCreated(layout, null);
        // The 1080x1920 layout is the frame that tap coordinates are mapped from: x 270 is a
        // quarter of the width.
        layout.layout(0, 0, 1080, 1920);
        mtCamera.onStart();
        mtCamera.onResume();
        settle();
    }

    private void settle() {
        // Each round drains the camera handler's looper and then the main looper, so work one
        // thread posts to the other runs within the six rounds.
        for (int i = 0; i < 6; i++) {
            shadowOf(mtCamera.getCameraHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The back-end sends its requests from its own command thread, where the preview's auto focus
     * first waits 3 s for AF states the host never reports: waits for a request that matches.
     */
    private CaptureRequest awaitRequest(String what, RequestMatcher matcher) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep allow at least 10 s, longer than the 3 s auto-focus
        // wait. Scanning from the end returns the newest matching request.
        for (int i = 0; i < 1000; i++) {
            settle();
            // Iterating a synchronized list needs the lock held by hand, because the command
            // thread may add while the scan runs.
            synchronized (REPEATING) {
                for (int j = REPEATING.size() - 1; j >= 0; j--) {
                    if (matcher.matches(REPEATING.get(j))) {
                        return REPEATING.get(j);
                    }
                }
            }
            Thread.sleep(10);
        }
        // The message names the awaited condition so a timeout shows which request never came.
        throw new AssertionError("no repeating request with " + what);
    }

    private interface RequestMatcher {
        boolean matches(CaptureRequest request);
    }

    @Test
    public void opensTheFacingAndStartsThePreviewSession() throws Exception {
        start();

        // The default front facing resolves to camera "1".
        assertEquals("1", mtCamera.getCameraInfo().getCameraId());
        assertEquals("FRONT_FACING", mtCamera.getCameraInfo().getFacing());
        assertEquals(new MTCamera.PreviewSize(640, 480), mtCamera.getCameraInfo().getCurrentPreviewSize());
        assertEquals("[opened, ratio RATIO_4_3, starting, started]", events.toString());
        // The first repeating request is the preview request sent during start(); it is read
        // without polling because settle() already ran the session start.
        CaptureRequest preview = REPEATING.get(0);
        assertEquals(CaptureRequest.CONTROL_MODE_AUTO, (int) preview.get(CaptureRequest.CONTROL_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        // With no zoom the crop covers the whole 4000x3000 active array.
        assertEquals(new Rect(0, 0, 4000, 3000), preview.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void switchesToTheBackCamera() {
        start();
        events.clear();

        // The camera starts front facing, so the switch goes to the back camera and reports the
        // whole close-then-open sequence.
        mtCamera.switchCamera();
        settle();

        assertTrue(mtCamera.isBackFacing());
        assertEquals("0", mtCamera.getCameraInfo().getCameraId());
        assertEquals("[switching, closing, stopping, stopped, closed, opened, ratio RATIO_4_3, switched, starting, started]",
                events.toString());
    }

    @Test
    public void flashAndExposureGoIntoTheRepeatingRequest() throws Exception {
        facing = "BACK_FACING";
        start();

        assertTrue(mtCamera.setFlashMode("torch"));
        // Polled because the torch request is sent from the back-end's command thread, not from
        // the loopers settle() drains.
        awaitRequest("torch", request -> Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(request.get(CaptureRequest.FLASH_MODE)));
        assertEquals("torch", mtCamera.getCameraInfo().getCurrentFlashMode());

        mtCamera.setExposure(3);
        // 7 lies outside the -4..4 range. The test then waits for a request with 3 and expects the
        // stored value to still be 3.
        mtCamera.setExposure(7);
        awaitRequest("exposure 3", request -> Integer.valueOf(3).equals(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)));
        assertEquals(3, mtCamera.getCameraInfo().getExposureValue());
    }

    private void tap(float x, float y) {
        // DOWN and UP share one time and position, so the layout sees a tap with no movement.
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
    }

    private CaptureRequest awaitAfRegionAt(final int centerX) throws InterruptedException {
        return awaitRequest("an AF region at x " + centerX, r -> {
            MeteringRectangle[] af = r.get(CaptureRequest.CONTROL_AF_REGIONS);
            // A region matches only when it is the single AF region and its center is within 10
            // sensor pixels of centerX, which absorbs rounding in the view-to-sensor mapping.
            return af != null && af.length == 1 && Math.abs(af[0].getRect().centerX() - centerX) < 10;
        });
    }

    /**
     * The back camera has AF regions but no AE regions: the tapped area becomes the AF region of
     * the auto-focus request, and no AE region is sent. Zoomed in, the area lies in the crop.
     */
    @Test
    public void touchFocusSendsTheTappedAreaAsTheAfRegion() throws Exception {
        facing = "BACK_FACING";
        start();

        // A quarter of the width from the left: a quarter of the 4000 wide active array.
        tap(270, 600);
        // 270 / 1080 of the 4000 wide array gives x 1000.
        CaptureRequest request = awaitAfRegionAt(1000);
        // Touch focus switches to AUTO, while the preview request uses CONTINUOUS_PICTURE.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        // The back camera reports 0 AE regions, so no AE region is set even though touch focus
        // also meters.
        assertNull(request.get(CaptureRequest.CONTROL_AE_REGIONS));

        // At 2x the crop spans x 1000..3000.
        assertTrue(mtCamera.setZoom(2f));
        tap(270, 600);
        // At 2x the crop is 2000x1500, centered: 1000..3000 by 750..2250. A quarter of 2000 is
        // 500, plus the left edge of 1000, gives x 1500.
        assertEquals(new Rect(1000, 750, 3000, 2250), awaitAfRegionAt(1500).get(CaptureRequest.SCALER_CROP_REGION));
    }
}
