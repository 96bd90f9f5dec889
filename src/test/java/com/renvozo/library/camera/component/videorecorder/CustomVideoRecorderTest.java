/*
 * Runs BaseVideoRecorder and AudioRecordProcessor as nodes of an MTCamera whose CameraInput
 * renders through a custom EGL engine over a shadowed back camera. setUp registers the camera,
 * copy encoders and a paced silent microphone, and builds and resumes the camera. It then creates
 * the preview surface by hand and waits until the microphone reports it has started. Tests push
 * camera frames with EngineThreads.cameraFrame and check the EGL swaps, the events the listeners
 * log and the files reported through onSkipTime. tearDown releases any held microphone read first,
 * then pauses and releases the camera and engine, and finally clears the static shadow state.
 */
package com.renvozo.library.camera.component.videorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renvozo.library.camera.BackCameraStrategy;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.component.preview.CameraPreviewManager;
import com.renvozo.library.renderarch.EngineThreads;
import com.renvozo.library.renderarch.RecordingEGL14;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;
import com.renvozo.library.renderarch.arch.lifecycle.CustomLifecycleEglEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The recorder and the audio processor built as CameraFragment.setupVideoRecorder builds them,
 * on MTCamera with the CameraInput over ShadowCamera (back camera, 640x480 preview). The
 * microphone (ShadowAudioRecord) gives silence at its real pace; the codecs copy their input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingEGL14.class, InputSurfaceMediaCodec.class, TimedSurfaceTexture.class})
public class CustomVideoRecorderTest {
    // Synchronized because the recorder and audio listeners add from their own threads while the
    // test reads the list.
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    // One SkipTimeInfo per finished recording, each carrying the output path.
    private final List<SkipTimeInfo> finished = new ArrayList<>();
    // Released in tearDown so a microphone read blocked by holdMicrophone can return.
    private final CountDownLatch microphoneHeld = new CountDownLatch(1);
    // Counted down when a read enters the hold, so a test knows the microphone thread is blocked.
    private final CountDownLatch readHeld = new CountDownLatch(1);
    // Volatile because the microphone thread reads the flag the test thread sets.
    private volatile boolean holdMicrophone;
    // Added to on the audio thread and polled by the test thread; volatile makes each update
    // visible there.
    private volatile int audioBytes;
    private CustomLifecycleEglEngine renderManager;
    private CameraInput cameraInput;
    private MTCamera mtCamera;
    private BaseVideoRecorder videoRecorder;
    private File videoDir;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        InputSurfaceMediaCodec.addCopyEncoders();
        // Each read sleeps as long as the bytes would take to record: 4410 bytes at 2 bytes per
        // sample and 44100 samples per second is 50 ms. An interrupt returns 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // With the hold on, a read blocks before any data is produced until
                    // microphoneHeld is released.
                    if (holdMicrophone) {
                        readHeld.countDown();
                        microphoneHeld.await();
                    }
                    // 16-bit mono at 44100 Hz.
                    Thread.sleep(sizeInBytes * 1000L / (2 * 44100));
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        videoDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MTCameraLayout layout = new MTCameraLayout(activity);
        // The preview builder takes the layout's id, so the layout needs an id and must be in the
        // activity's content view.
        layout.setId(View.generateViewId());
        activity.setContentView(layout);

        // CameraFragment.setupCameraInput
        MTCamera.Builder builder = new MTCamera.Builder(activity);
        builder.setStrategy(new BackCameraStrategy());
        renderManager = new CustomLifecycleEglEngine();
        renderManager.prepareEglThread2(true);
        renderManager.prepareEglCore2();
        // The engine is prepared before CameraInput is built on it.
        cameraInput = new CameraInput.Builder().setEngine(renderManager).build();
        builder.addNode(cameraInput);
        // CameraFragment.setupPreview
        builder.addNode(new CameraPreviewManager.CameraPreviewBuilder(activity, layout.getId(), cameraInput)
                .setFpsEnabled(false).build());

        // CameraFragment.setupVideoRecorder
        AudioRecordProcessor audioProcessor = new AudioRecordProcessor.Builder()
                .setPermissionListener(new AudioRecordProcessor.PermissionDeniedListener() {
                    @Override
                    public void onPermissionDenied() {
                        events.add("audio permission denied");
                    }
                })
                .setChannelConfig(16)
                .build();
        // The processor is added as a node and handed to the recorder, so the camera's lifecycle
        // and the recorder both reach the same microphone.
        builder.addNode(audioProcessor);
        videoRecorder = new BaseVideoRecorder.RecorderBuilder()
                .setType(1)
                .setListener(new BaseVideoRecorder.RecordListener() {
                    @Override
                    public void onRecordStart() {
                        events.add("start");
                    }

                    @Override
                    public void onRecordProgress(long duration) {
                        events.add("progress");
                    }

                    @Override
                    public void onSkipTime(SkipTimeInfo info) {
                        finished.add(info);
                    }

                    @Override
                    public void onRecordMessage(String message) {
                        events.add(message);
                    }
                })
                .build();
        videoRecorder.setAudioRecorder(audioProcessor);
        builder.addNode(videoRecorder);
        audioProcessor.addDataListener(new AudioRecordProcessor.AudioDataListener() {
            @Override
            public void onAudioData(byte[] buffer, int bufferLength, int sampleSize) {
                audioBytes += bufferLength;
            }

            @Override
            public void onRecordStart() {
                events.add("microphone on");
            }

            @Override
            public void onRecordError() {
            }

            @Override
            public void onRecordStop() {
            }
        });
        mtCamera = builder.build();

        // onCreate, onViewCreated, onStart, onResume.
        mtCamera.onCreate(null);
        mtCamera.onViewCreated(layout, null);
        mtCamera.onStart();
        renderManager.prepareEglCore2();
        mtCamera.onResume();
        EngineThreads.awaitRenderThread(renderManager);
        EngineThreads.settle(mtCamera);
        // The shadow surface view never creates its surface, so its holder's callbacks are called
        // by hand. The preview is the layout's first child.
        SurfaceView surfaceView = (SurfaceView) layout.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        EngineThreads.awaitRenderThread(renderManager);
        // The microphone started when the camera was created.
        awaitMicrophone();
        // Removing the event leaves the list holding only what the tests cause.
        assertTrue(events.remove("microphone on"));
    }

    @After
    public void tearDown() throws Exception {
        // Releasing a held read first lets the microphone thread finish during the pause and
        // destroy that follow.
        microphoneHeld.countDown();
        mtCamera.onPause();
        EngineThreads.settle(mtCamera);
        cameraInput.getRenderer().stopRender();
        renderManager.releaseEglCore2();
        mtCamera.onDestroy();
        renderManager.releaseEglThread();
        EngineThreads.awaitLifecycle(renderManager);
        // The camera info, codecs and audio source are static shadow state and would otherwise
        // leak into the next test.
        ShadowCamera.clearCameraInfo();
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    private void awaitMicrophone() throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s. The main looper is idled each round in case the
        // start event is posted there.
        for (int i = 0; i < 250 && !events.contains("microphone on"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }





    /**
     * CameraFragment.createVideoConfig: a temp name in the video directory, a 15 s limit (or the
     * one given), -1 for the other two, and the watermark.
     */
    private BaseVideoRecorder.RecordParams recordParams(long maxDuration) {
        // maxDuration is in milliseconds; the watermark bitmap is 480x640.
        return new BaseVideoRecorder.RecordParams(videoDir.getPath())
                .setVideoName("temp_video.mp4")
                .setRendererCount(-1)
                .setMaxDuration(maxDuration)
                .setOrientation(-1)
                .setWatermark(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888), 2, 480, 640);
    }

    @Test
    public void aRecordingDrawsTheFramesToTheEncoderTakesTheMicrophoneAndReportsItsFileWhenStopped() throws Exception {
        videoRecorder.startRecording(recordParams(15 * 1000L));
        EngineThreads.awaitRenderThread(renderManager);
        assertTrue(videoRecorder.isRecording());
        assertEquals("[start]", events.toString());
        // Swaps made while starting are dropped so only the frames below are counted.
        RecordingEGL14.SWAPPED.clear();

        EngineThreads.cameraFrame(cameraInput, renderManager);
        // Frames 150 ms apart make the recorded duration, taken from frame timestamps, at least
        // 150 ms.
        Thread.sleep(150);
        EngineThreads.cameraFrame(cameraInput, renderManager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // A window surface was made on the encoder's input surface, and each frame was swapped to it
        // as well as to the screen; the recorded time (from the frames' timestamps) is reported on
        // the main thread.
        assertTrue(RecordingEGL14.WINDOWS.containsValue(
                InputSurfaceMediaCodec.SURFACES.get(InputSurfaceMediaCodec.SURFACES.size() - 1)));
        // 2 frames, each swapped to the screen and to the encoder surface, give 4.
        assertEquals(4, RecordingEGL14.SWAPPED.size());
        assertTrue(videoRecorder.getRecordedDuration() >= 150);
        assertEquals("[start, progress]", events.toString());

        // A buffer from the microphone (one every 250 ms) reaches the encoder.
        int heard = audioBytes;
        // Waits up to 1 s for a new microphone buffer, shown by audioBytes changing.
        for (int i = 0; i < 100 && audioBytes == heard; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);

        // CameraFragment.stopVideoRecording
        videoRecorder.stopRecording();
        // stopRecording reports the finished file synchronously; it is checked right after the
        // call without idling any looper.
        assertFalse(videoRecorder.isRecording());
        assertEquals(1, finished.size());
        File video = new File(videoDir, "temp_video.mp4");
        assertEquals(video.getPath(), finished.get(0).getOutputPath());
        // The muxer wrote the encoded microphone samples into the file.
        assertTrue(video.length() > 0);
        // The encoder no longer receives frames; the screen still does.
        RecordingEGL14.SWAPPED.clear();
        EngineThreads.cameraFrame(cameraInput, renderManager);
        // After stopping, each frame is swapped only to the screen.
        assertEquals(1, RecordingEGL14.SWAPPED.size());
    }

    @Test
    public void aRecordingThatReachesItsMaxDurationStopsAndReportsItsFile() throws Exception {
        // A 200 ms limit that frames 250 ms apart exceed; idling the main looper lets the stop run
        // and report.
        videoRecorder.startRecording(recordParams(200));
        EngineThreads.awaitRenderThread(renderManager);
        EngineThreads.cameraFrame(cameraInput, renderManager);
        Thread.sleep(250);
        EngineThreads.cameraFrame(cameraInput, renderManager);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertFalse(videoRecorder.isRecording());
        assertEquals(1, finished.size());
        assertEquals(new File(videoDir, "temp_video.mp4").getPath(), finished.get(0).getOutputPath());
    }

    @Test
    public void aRecordingAfterTheScreenPausedStartsTheMicrophoneAgain() throws Exception {
        // CameraFragment.onPause and onResume: the microphone stops with the screen.
        mtCamera.onPause();
        EngineThreads.settle(mtCamera);
        mtCamera.onResume();
        EngineThreads.settle(mtCamera);

        videoRecorder.startRecording(recordParams(15 * 1000L));
        awaitMicrophone();

        // The microphone, stopped by the pause, is started again by the recording, after the start
        // event.
        assertEquals("[start, microphone on]", events.toString());
        videoRecorder.stopRecording();
    }

    @Test
    public void aMicrophoneThatCannotStartWithinThreeSecondsIsReportedAsPermissionDenied() throws Exception {
        // The system holds the microphone: a read does not return, so the recorder thread stays
        // busy after the screen pauses.
        holdMicrophone = true;
        // Blocks until the microphone thread sits in a held read, so the recorder thread is busy
        // when the screen pauses.
        assertTrue(readHeld.await(5, TimeUnit.SECONDS));
        mtCamera.onPause();
        EngineThreads.settle(mtCamera);
        // The audio permission granted again restarts the microphone, which cannot start in time.
        mtCamera.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Advances the main looper 3 s, the time the microphone has to start before it is reported
        // as denied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        // The denial is the only event, so no recording or microphone start was reported.
        assertEquals("[audio permission denied]", events.toString());
    }
}
