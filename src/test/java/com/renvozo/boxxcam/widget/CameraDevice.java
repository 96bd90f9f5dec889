package com.renvozo.boxxcam.widget;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Range;
import android.util.Size;

import com.renvozo.library.camera.basecamera.BaseCameraImpl;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host lacks for the camera screen: a device with a back (0, sensor at 90) and a front
 * (1, at 270) camera, the permissions granted and 400 MB of storage; and the camera's frames,
 * queued on the texture the screen's render engine made, with the preview bytes in a buffer the
 * camera back-end gave the camera; where a test asks for them, green pixels where GL reads back.
 */
final class CameraDevice {

    /**
     * GL as Robolectric gives it, but for the pixels read back: green (in the middle of GL's RGBA,
     * as of the host's BGRA bitmaps).
     */
    @Implements(GLES20.class)
    public static class GreenPixels extends ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // The cast assumes the caller passes a ByteBuffer.
            ByteBuffer rgba = (ByteBuffer) pixels;
            // One RGBA pixel every 4 bytes: a 2x2 read touches bytes 0-15, setting green at 1, 5,
            // 9, 13 and alpha at 3, 7, 11, 15, both to 255. Absolute puts leave the buffer's
            // position where it was.
            for (int i = 0; i < width * height * 4; i += 4) {
                rgba.put(i + 1, (byte) Color.green(Color.GREEN)).put(i + 3, (byte) Color.alpha(Color.GREEN));
            }
        }
    }

    /**
     * Static helpers only.
     */
    private CameraDevice() {
    }

    static void install() {
        // Earlier tests' screens are never paused, so their cameras are never closed; on a device
        // each test's launch would find the camera free.
        ReflectionHelpers.<ConditionVariable>getStaticField(BaseCameraImpl.class, "cameraCloseSignal").open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Ids 0 and 1 are the back and front camera ids the tests assert on.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks total, free and available; at 4096 bytes a block, that is 409,600,000
        // bytes, about 400 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /**
     * A camera2 device (full hardware level) instead: a back ("0") and a front ("1") camera with 4:3
     * and 16:9 previews and pictures.
     */
    static void installCamera2() {
        // Drops the camera1 cameras that install() added, so the two camera2 devices below are the
        // only cameras.
        ShadowCamera.clearCameraInfo();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT));
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics characteristics(int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        // Both camera2 sensors report 90, unlike the front camera1 sensor at 270.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // JPEG output sizes are listed under the internal format BLOB (0x21).
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(960, 720))
                .addOutputSize(0x21, new Size(4000, 3000))
                .addOutputSize(0x21, new Size(4000, 2250)).build());
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                (Range<Integer>[]) new Range[]{new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CaptureRequest.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{0});
        // The active array matches the largest picture size, 4000x3000.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return characteristics;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Lets the camera thread open the camera and start the preview, and the main thread run what
     * the camera and render threads post to it.
     */
    static void settle() throws InterruptedException {
        // 30 rounds with a 50 ms sleep each take at least 1.5 s. The sleeps let the real render
        // thread run.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only the live camera thread's looper is idled; ended threads from earlier
                // screens are skipped.
                if ("MTCameraThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Thread.sleep(50);
        }
    }

    static Fragment cameraFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
    }

    static CameraInput cameraInput(FragmentActivity activity) {
        // Null if the camera fragment is not attached under its tag.
        return ReflectionHelpers.getField(cameraFragment(activity), "cameraInput");
    }

    /**
     * The camera fills a preview buffer and queues the frame on the engine's texture; returns the
     * buffer once the render thread has drawn the frame.
     */
    static byte[] frame(FragmentActivity activity) throws InterruptedException {
        Object cameraImpl = ReflectionHelpers.getField(ReflectionHelpers.getField(cameraFragment(activity), "mtCamera"),
                "cameraImpl");
        Camera camera = ReflectionHelpers.getField(cameraImpl, "camera");
        // The first buffer the back-end added. This throws if the preview never started and so
        // added none.
        byte[] preview = shadowOf(camera).getAddedCallbackBuffers().get(0);
        shadowOf(camera).invokePreviewCallback(preview);
        CameraInput input = cameraInput(activity);
        SurfaceTexture texture = ReflectionHelpers.getField(input, "surfaceTexture");
        // Signals a new frame to the texture's listener, as the native side would on a device.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        final CountDownLatch drawn = new CountDownLatch(1);
        // The handler runs messages in order, so this runnable only counts down once the frame
        // work posted before it has run.
        input.getRenderEngine().getHandler().post(new Runnable() {
            @Override
            public void run() {
                drawn.countDown();
            }
        });
        // Fails after 5 s rather than hanging if the render thread stalls.
        assertTrue("render thread", drawn.await(5, TimeUnit.SECONDS));
        return preview;
    }
}
