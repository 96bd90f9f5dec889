/*
 * Tests MTCamera's lifecycle, camera parameters, touch focus, pinch zoom, focus resets and
 * listener callbacks under Robolectric. setUp registers a back camera and a front camera whose
 * parameters offer zoom, off and torch flash, auto and continuous-picture focus, and one focus and
 * one metering area. start() then builds the camera with a fixed strategy plus the focus, face,
 * shake, zoom and Recorder nodes, runs the lifecycle calls through onResume and drains the
 * loopers. Camera work runs on the camera handler's looper, so results are read only after
 * settle() idles that looper and the main one. Recorder appends to the events and reported lists,
 * and the tests compare those lists as strings.
 */
package com.renvozo.library.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.renvozo.library.camera.component.ZoomComponent;
import com.renvozo.library.camera.component.focusmanager.FocusManager;
import com.renvozo.library.camera.component.focusmanager.sensor.MotionDetector;
import com.renvozo.library.camera.component.preview.MTSurfaceView;
import com.renvozo.library.camera.focus.BaseFocusExposure;
import com.renvozo.library.camera.focus.FaceFocusExposure;
import com.renvozo.library.camera.focus.ShakenClearFocusExposureOne;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;
import com.renvozo.library.camera.node.listener.FileListener;
import com.renvozo.library.camera.node.listener.LayoutListener;
import com.renvozo.library.camera.node.listener.LayoutProvider;
import com.renvozo.library.camera.node.listener.PermissionListener;
import com.renvozo.library.camera.node.listener.SecurityListener;
import com.renvozo.library.camera.util.RectRotationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives MTCamera built the way CameraFragment builds it (strategy, focus, face exposure, zoom and
 * listener nodes) over ShadowCamera with a back camera 0 and a front camera 1. The test's layout
 * provider and camera-event node stand where the preview manager and camera input sit.
 */
@RunWith(RobolectricTestRunner.class)
public class MTCameraTest {

    /**
     * Camera callbacks, security reports and permission results, in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Flash modes from onFileSaved, plus layout and crop rectangles.
     */
    private final List<Object> reported = new ArrayList<>();
    /**
     * What selectFacing returns; a test must change it before calling start().
     */
    private String facing = "FRONT_FACING";
    private MTCamera.AspectRatio ratio = MTCamera.AspectRatios.RATIO_4_3;
    private MTCamera mtCamera;
    private MTCameraLayout layout;
    private FocusManager focusManager;
    private FaceFocusExposure faceFocus;
    /**
     * Metering areas last sent by the shake component; null once they are cleared.
     */
    private List<MTCamera.Area> meteringAreas;

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @After
    public void tearDown() {
        if (mtCamera != null) {
            // Pause first and drain the loopers so the camera thread closes the device before
            // destroy.
            mtCamera.onPause();
            settle();
            mtCamera.onDestroy();
        }
        // Cleared so the next test starts with only the cameras its own setUp adds.
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        // Set as the string keys that the Camera.Parameters getters read.
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("flash-mode", "off");
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("focus-mode", "continuous-picture");
        parameters.set("max-num-focus-areas", "1");
        parameters.set("max-num-metering-areas", "1");
        camera.release();
    }

    private static Camera.Parameters parameters(int id) {
        // Opens a camera to read back its current parameters.
        return Camera.open(id).getParameters();
    }

    /**
     * Builds the camera as CameraFragment.initCamera does and starts it from a resumed activity.
     */
    private void start(boolean grantCamera) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (grantCamera) {
            // Without the grant, opening waits for a permission result.
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        layout = new MTCameraLayout(activity);
        MTCamera.Builder builder = new MTCamera.Builder(activity);
        builder.setStrategy(new MTCamera.CameraStrategy() {
            @Override
            protected MTCamera.PreviewParams configurePreviewParams(@NonNull MTCamera.PreviewParams params) {
                params.aspectRatio = ratio;
                return params;
            }

            @Override
            protected String selectFacing(boolean isScreenLandscape, boolean isCameraRotationSupported) {
                return facing;
            }

            @Override
            protected MTCamera.PreviewSize selectPreviewSize(@NonNull MTCamera.CameraInfo info, MTCamera.PictureSize pictureSize) {
                return new MTCamera.PreviewSize(640, 480);
            }

            @Override
            protected MTCamera.PictureSize selectPictureSize(@NonNull MTCamera.CameraInfo info) {
                // Takes the last supported size; under ShadowCamera that one is 800 wide, as the
                // first test checks.
                List<MTCamera.PictureSize> sizes = info.getSupportedPictureSizes();
                return sizes.get(sizes.size() - 1);
            }
        });
        // Needed for the failed-open test, which expects the security events.
        builder.setSecurityCheckEnabled(true);
        builder.addNode(new LayoutProvider() {
            @Override
            public MTCameraLayout createLayout(MTSurfaceView surfaceView) {
                return layout;
            }

            @Override
            public void setNodesServer(NodesServer server) {
                // Registering the layout as a node lets it receive layout and preview callbacks.
                server.addNode(layout);
            }
        });
        focusManager = new FocusManager.Builder(200, 200)
                .setPreviewFocusMode("FOCUS_ONLY", false)
                .setTouchFocusMode("FOCUS_AND_METERING", true).build();
        faceFocus = new FaceFocusExposure(focusManager, new FaceFocusExposure.BrightnessCalculator() {
            @Override
            public int calculate(byte[] data, int width, int height, int stride, RectF faceRect) {
                // Every face gets the same brightness, 40, so metering depends only on how faces
                // appear and move.
                return 40;
            }
        });
        ShakenClearFocusExposureOne shaken = new ShakenClearFocusExposureOne(activity);
        // Wired both ways: face focus reports face moves to the shake component, and the shake
        // component reports areas back to it.
        faceFocus.onFaceMoveListenerSet(shaken);
        shaken.addAreaListener(faceFocus);
        shaken.addAreaListener(new BaseFocusExposure.AreaListener() {
            @Override
            public void onFocusAreasChanged(List<MTCamera.Area> focusRects) {
            }

            @Override
            public void onMeteringAreasChanged(List<MTCamera.Area> meteringRects) {
                // Records the latest metering areas so tests can see when they are set or cleared.
                meteringAreas = meteringRects;
            }
        });
        builder.addNode(faceFocus);
        builder.addNode(shaken);
        builder.addNode(focusManager);
        builder.addNode(new ZoomComponent(null));
        builder.addNode(new Recorder());
        mtCamera = builder.build();
        // The layout is laid out at 1080x1920 before start, so the preview rectangle is known when
        // the camera opens.
        mtCamera.onCreate(null);
        mtCamera.onViewCreated(layout, null);
        layout.layout(0, 0, 1080, 1920);
        mtCamera.onStart();
        mtCamera.onResume();
        settle();
    }

    private void settle() {
        // Six rounds let work that each looper posts to the other run to completion.
        for (int i = 0; i < 6; i++) {
            shadowOf(mtCamera.getCameraHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the back-end's own fallback report the pending auto focus as done after 3 s.
     */
    private void finishAutoFocus() {
        // Advances only the camera looper's clock by 3 seconds, then drains both loopers.
        shadowOf(mtCamera.getCameraHandler().getLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    private static MotionEvent event(long down, int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Each pointer's id equals its index.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[][]{{x, y}}));
        // Down and up share coordinates and down time, so the layout sees a tap.
        layout.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[][]{{x, y}}));
    }

    @Test
    public void opensTheStrategyFacingWithItsSizesAndStartsThePreview() {
        start(true);

        assertEquals("FRONT_FACING", mtCamera.getCameraInfo().getFacing());
        Camera.Parameters parameters = parameters(1);
        assertEquals(640, parameters.getPreviewSize().width);
        // 800 is the width of the last supported picture size chosen by the strategy.
        assertEquals(800, parameters.getPictureSize().width);
        assertEquals("off", parameters.getFlashMode());
        // The expected 90 is 360 minus the front camera's sensor orientation of 270.
        assertEquals(90, mtCamera.getCameraInfo().getDisplayOrientation());
        // Opening reports the ratio before the preview starts.
        assertEquals("[opened, ratio RATIO_4_3, starting, started]", events.toString());
    }

    @Test
    public void switchesToTheOtherFacing() {
        start(true);
        events.clear();

        mtCamera.switchCamera();
        settle();

        assertTrue(mtCamera.isBackFacing());
        // The old camera is stopped and closed before the other one opens, and switched comes
        // before the new preview starts.
        assertEquals("[switching, closing, stopping, stopped, closed, opened, ratio RATIO_4_3, switched, starting, started]",
                events.toString());
    }

    @Test
    public void setsTorchAndOffAndExposureWithinTheRange() {
        start(true);
        reported.clear();

        assertTrue(mtCamera.setFlashMode("torch"));
        // Torch is already in the parameters before any settle.
        assertEquals("torch", parameters(1).getFlashMode());
        assertTrue(mtCamera.setFlashMode("off"));
        settle();
        assertEquals("off", parameters(1).getFlashMode());
        // onFileSaved receives each new flash mode, in order.
        assertEquals("[torch, off]", reported.toString());

        assertTrue(mtCamera.setExposure(3));
        // 7 is rejected, so the compensation stays at 3 in both the parameters and the camera
        // info.
        mtCamera.setExposure(7);
        assertEquals(3, parameters(1).getExposureCompensation());
        assertEquals(3, mtCamera.getCameraInfo().getExposureValue());
    }

    @Test
    public void pinchZoomsTheBackCamera() {
        facing = "BACK_FACING";
        start(true);
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[][]{{400, 900}}));
        // The second finger goes down at pointer index 1, shifted into the action's index bits.
        layout.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][]{{400, 900}, {600, 900}}));
        for (int step = 1; step <= 5; step++) {
            // Each step moves both fingers 40 px apart, so their gap grows from 200 to 600 px over
            // five steps.
            layout.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE,
                    new float[][]{{400 - 40 * step, 900}, {600 + 40 * step, 900}}));
        }

        assertTrue(parameters(0).getZoom() > 0);
        // The zoom kept by MTCamera matches what was written to the camera.
        assertEquals(parameters(0).getZoom(), (int) mtCamera.getCameraInfo().getCurrentZoom());
    }

    @Test
    public void touchFocusSetsFocusAndMeteringAreasInCameraSpace() {
        start(true);
        // The 4:3 preview of the 1080x1920 layout spans y 240..1680; this tap is at a quarter of it.
        tap(270, 600);
        settle();

        Camera.Parameters parameters = parameters(1);
        assertEquals("auto", parameters.getFocusMode());
        Rect focus = parameters.getFocusAreas().get(0).rect;
        Rect metering = parameters.getMeteringAreas().get(0).rect;
        // Camera areas use a -1000..1000 space; a tap at a quarter of the preview along both axes
        // maps near 500,500, within 2.
        assertEquals(500, focus.centerX(), 2);
        assertEquals(500, focus.centerY(), 2);
        assertEquals(500, metering.centerX(), 2);
        // The metering area is drawn larger than the focus area around the same point.
        assertTrue(metering.width() > focus.width());
    }

    @Test
    public void shakeAndFaceMoveResetTheFocusAndAStillDarkFaceIsMetered() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before start so the motion detector can register on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(true);
        // The preview focus switched to auto; once it succeeds a shake goes back to the old mode.
        assertEquals("auto", parameters(1).getFocusMode());
        // Lets the pending preview auto focus succeed so a shake can restore the old mode.
        finishAutoFocus();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 11f}).build());
        settle();
        assertEquals("continuous-picture", parameters(1).getFocusMode());

        RectF face = new RectF(0.4f, 0.4f, 0.6f, 0.6f);
        // The same face seven times in a row is treated as still, which sets one metering area and
        // switches to auto focus.
        for (int i = 0; i < 7; i++) {
            faceFocus.onFaceDetected(1, face, face);
        }
        settle();
        assertEquals(1, meteringAreas.size());
        assertEquals("auto", parameters(1).getFocusMode());
        finishAutoFocus();

        // A moved face clears the metering areas and returns focus to continuous-picture.
        faceFocus.onFaceDetected(1, new RectF(0.1f, 0.1f, 0.3f, 0.3f), face);
        settle();

        assertEquals("continuous-picture", parameters(1).getFocusMode());
        assertEquals(null, meteringAreas);
    }

    @Test
    public void aRepeatedStartKeepsTheMotionSensorListening() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MotionDetector detector = new MotionDetector(RuntimeEnvironment.getApplication(), null);
        detector.start();
        detector.start();
        // A second start leaves the detector registered.
        assertTrue(shadowOf(sensors).hasListener(detector));
    }

    /** Face rects turn by the frame's orientation; 270 is the way back from 90. */
    @Test
    public void aRectTurnedBy270LandsWhereATurnBy90WouldNot() {
        RectF turned = new RectF();
        RectRotationUtils.rotateRect(270, new RectF(0.1f, 0.2f, 0.3f, 0.4f), turned);
        // Turning by 270 maps left to the old top, top to 1 minus the old right, right to the old
        // bottom and bottom to 1 minus the old left: 0.2, 0.7, 0.4, 0.9.
        assertEquals(0.2f, turned.left, 1e-6f);
        assertEquals(0.7f, turned.top, 1e-6f);
        assertEquals(0.4f, turned.right, 1e-6f);
        assertEquals(0.9f, turned.bottom, 1e-6f);
    }

    @Test
    public void aspectRatioChangeReachesTheLayoutAndCropListeners() {
        start(true);
        reported.clear();
        events.clear();
        MTCamera.PreviewParams params = mtCamera.getPreviewParams();
        params.aspectRatio = MTCamera.AspectRatios.RATIO_1_1;
        params.previewMarginTop = 100;
        params.previewAlign = 1;

        // A 1:1 preview at full width is 1080 tall; with a top margin of 100 it spans 100 to 1180.
        mtCamera.setPreviewParams(params);

        // The change is reported as a ratio transition, then as the new ratio.
        assertEquals("[ratio RATIO_4_3 -> RATIO_1_1, ratio RATIO_1_1]", events.toString());
        assertEquals(new Rect(0, 100, 1080, 1180), layout.getPreviewRect());
        assertEquals("[layout Rect(0, 100 - 1080, 1180), crop Rect(0, 100 - 1080, 1180)]", reported.toString());
    }

    /**
     * The security check runs, but MethodAspect never lets it list the installed packages, so even
     * an installed program of the list on its maker's device is not reported.
     */
    @Test
    public void aFailedOpenRunsTheSecurityCheckWithoutReadingInstalledPackages() {
        // A manufacturer and one installed package are set so the check would have a match if it
        // read the installed packages.
        ShadowBuild.setManufacturer("HUAWEI");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.huawei.systemmanager";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // With no cameras registered, opening fails.
        ShadowCamera.clearCameraInfo();
        start(true);

        assertEquals("[open failed OPEN_CAMERA_ERROR, security start, security []]", events.toString());
    }

    @Test
    public void deniedCameraPermissionReachesThePermissionListenerAndOpensNothing() {
        start(false);
        mtCamera.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();

        // -1 is PackageManager.PERMISSION_DENIED.
        assertEquals("[permission " + Manifest.permission.CAMERA + " -1]", events.toString());
        assertFalse(mtCamera.isOpened());
    }

    /**
     * Records what MTCamera tells its nodes, and what it reports about files, layout, crop,
     * security and permissions.
     */
    private class Recorder extends CameraEventRecorder implements FileListener, LayoutListener,
            CropRegionChangeListener, SecurityListener, PermissionListener {

        Recorder() {
            // Shares the test's events list, so camera callbacks and the reports below are kept in
            // one order.
            super(events);
        }

        @Override
        public void onFileSaved(@NonNull String flashMode) {
            // Here onFileSaved receives the flash mode string, which goes to the reported list.
            reported.add(flashMode);
        }

        @Override
        public void onFileDeleted(@NonNull String focusMode) {
        }

        @Override
        public void onLayoutChanged(MTCameraLayout layout) {
        }

        @Override
        public void onLayoutRectChanged(MTCameraLayout layout, Rect previewRect, Rect pictureRect) {
            reported.add("layout " + pictureRect);
        }

        @Override
        public void onCropChanged(RectF newCropRegion, boolean cropRegionChanged, Rect newPreview,
                                  boolean previewChanged, Rect pictureRect) {
            reported.add("crop " + pictureRect);
        }

        @Override
        public void onSecurityStart() {
            events.add("security start");
        }

        @Override
        public void onSecurityProgress(@NonNull List<MTCamera.SecurityProgram> programList) {
            events.add("security " + programList);
        }

        @Override
        public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Records only the first permission and its result.
            events.add("permission " + permissions[0] + " " + grantResults[0]);
        }
    }
}
