/*
 * Runs a ConvergedImageCapture set up for still shots and adds a shutter sound around it. The
 * constructor starts loading the sound through TaskExecutor. configure must run before any capture
 * event, since it stores the caller's listener and builds the capture with this object as its
 * state listener. Each state event is forwarded to that listener. Completion also plays the
 * shutter when shutterPending is set and loading has finished, and release frees the sound.
 */
package com.renvozo.library.camera.basecamera.v2.image;

import android.media.MediaActionSound;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.util.Holder;
import com.renvozo.library.camera.basecamera.v2.util.ValueSource;
import com.renvozo.library.camera.basecamera.v2.capture.CaptureSessionWrapper;
import com.renvozo.library.camera.basecamera.v2.capture.RequestBuilder;
import com.renvozo.library.camera.util.thread.NamedRunnable;
import com.renvozo.library.camera.util.thread.TaskExecutor;

import java.util.concurrent.Executor;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ConvergedCaptureController implements ConvergedImageCapture.CaptureStateListener {
    private RequestBuilder stillRequest;
    private boolean shutterPending;
    /**
     * Written by the loading task and read by capture callbacks on other threads, hence volatile;
     * play is skipped until it is true.
     */
    private volatile boolean shutterLoaded;
    private ConvergedImageCapture.CaptureStateListener listener;
    private ValueSource<String> shutterMode;
    private MediaActionSound shutterController;
    private ConvergedImageCapture capture;
    private Executor executor;

    public ConvergedCaptureController(Executor executor, ValueSource<String> mode) {
        this.shutterMode = mode;
        this.executor = executor;
        shutterController = new MediaActionSound();
        TaskExecutor.execute3(new NamedRunnable("load_default_shutter") {
            @Override
            public void execute() {
                shutterController.load(0);
                shutterLoaded = true;
            }
        });
    }

    private void activateShutter() {
        if (shutterLoaded) {
            shutterController.play(0);
        }
    }

    private void deactivateShutter() {
        shutterController.release();
        // Clearing the flag stops activateShutter from playing a released sound.
        shutterLoaded = false;
    }

    public void configure(CaptureSessionWrapper cameraSession, RequestBuilder stillRequest, RequestBuilder previewRequest, CaptureResultListener resultListener, ConvergedImageCapture.CaptureStateListener listener) {
        this.stillRequest = stillRequest;
        this.listener = listener;

        // AF stays off: with false, ConvergedImageCapture skips both the autofocus pass and the AF
        // cancel.
        Holder<Boolean> af = new Holder<>(false);
        ValueSource<Boolean> ae = new ValueSource<Boolean>() {
            @Override
            public Boolean getValue() {
                return isFocusAuto();
            }
            public Boolean isFocusAuto() {
                String mode = shutterMode.getValue();
                // The literal-first equals handles a null mode. For example, null or "off" gives
                // false, and the precapture pass is skipped.
                if ("on".equals(mode) || "auto".equals(mode)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        // true makes every run end with cancelPrecapture, which restores the repeating preview.
        Holder<Boolean> finish = new Holder<>(true);
        capture = new ConvergedImageCapture(cameraSession, previewRequest, this.stillRequest, resultListener, this, ae, af, finish);
    }

    @Override
    public void onCaptureStarted2() {
        listener.onCaptureStarted2();
    }

    @Override
    public void onCaptureFinished(boolean success) {
        listener.onCaptureFinished(success);
    }

    @Override
    public void onCaptureCompleted2() {
        listener.onCaptureCompleted2();
        if (shutterPending) {
            activateShutter();
        }
    }


    public void release() {
        deactivateShutter();
    }
}
