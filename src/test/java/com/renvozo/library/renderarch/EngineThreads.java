package com.renvozo.library.renderarch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;
import com.renvozo.library.renderarch.arch.lifecycle.CustomLifecycleEglEngine;

import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the camera's and the EGL engine's threads, and queues a camera frame, for the tests
 * that build the camera input as CameraFragment does.
 */
public final class EngineThreads {
    private EngineThreads() {
    }

    /**
     * Lets the camera thread and the main thread run what they were posted.
     */
    public static void settle(MTCamera camera) {
        // The camera and main loopers can post work to each other, so they are idled in
        // alternating rounds. A single idle of each would leave those follow-up posts unrun.
        for (int i = 0; i < 6; i++) {
            shadowOf(camera.getCameraHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void awaitLifecycle(CustomLifecycleEglEngine engine) throws InterruptedException {
        final CountDownLatch lifecycle = new CountDownLatch(1);
        engine.post(new Runnable() {
            @Override
            public void run() {
                lifecycle.countDown();
            }
        });
        // The test fails if the lifecycle thread has not run this post within five seconds.
        assertTrue(lifecycle.await(5, TimeUnit.SECONDS));
    }

    /**
     * Waits until the lifecycle thread and then the render thread have run what was posted.
     */
    public static void awaitRenderThread(CustomLifecycleEglEngine engine) throws InterruptedException {
        // The lifecycle step goes first, so anything it posts to the render thread is queued ahead
        // of the render latch.
        awaitLifecycle(engine);
        final CountDownLatch render = new CountDownLatch(1);
        // The engine's threads are real, so the test waits on a latch here instead of idling a
        // shadow looper.
        new Handler(engine.getRenderEngine().getHandler().getLooper()).post(new Runnable() {
            @Override
            public void run() {
                render.countDown();
            }
        });
        assertTrue(render.await(5, TimeUnit.SECONDS));
    }

    /**
     * What the camera's buffer queue does when a preview frame is queued; returns once it is drawn.
     */
    public static void cameraFrame(CameraInput input, CustomLifecycleEglEngine engine) throws InterruptedException {
        // Read by field name, so renaming surfaceTexture in CameraInput breaks this helper.
        SurfaceTexture texture = ReflectionHelpers.getField(input, "surfaceTexture");
        // The static that the native side calls on a new frame. It makes the texture notify its
        // frame-available listener.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        awaitRenderThread(engine);
    }
}
