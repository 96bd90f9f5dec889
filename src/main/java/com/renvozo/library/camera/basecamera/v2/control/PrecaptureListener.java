/*
 * Watches a stream of capture results after an AE precapture trigger and settles a future once the
 * trigger gate accepts a result. For each result, the frame number, the precapture trigger value
 * from its request and the AE state are passed to a TriggerGate. The gate is built with the START
 * trigger and the four listed states. When the gate returns true, the future is set to whether
 * that state is FLASH_REQUIRED, and awaitPrecapture waits on it.
 */
package com.renvozo.library.camera.basecamera.v2.control;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.util.Consumer;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * 估计 {@link CaptureResult} 序列是否已经激活了精确的快门动作。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class PrecaptureListener implements Consumer<CaptureResult> {

    /**
     * The literals equal the Camera2 CONTROL_AE_STATE constants named beside them, and they are
     * handed to the gate with the START trigger.
     */
    private static final Set<Integer> precaptureStates = new HashSet<Integer>() { {
        add(0);               //INACTIVE
        add(4);               //FLASH_REQUIRED
        add(2);               //CONVERGED
        add(3);               //LOCKED
    }};
    /**
     * 精度的启动门。
     */
    private final TriggerGate gate;
    private final com.renvozo.library.camera.basecamera.v2.util.ResultFuture<Boolean> precaptureResult;


    public PrecaptureListener() {
        gate = new TriggerGate(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, precaptureStates);
        precaptureResult = new com.renvozo.library.camera.basecamera.v2.util.ResultFuture<>();
    }

    /**
     * 观察稳定的动作转变。
     *
     * @param result The observed capture result.
     */
    @Override
    public void accept(CaptureResult result) {
        final Integer state = result.get(CaptureResult.CONTROL_AE_STATE);
        // The trigger value comes from the request that produced this result, so the gate can
        // match results to the frame that carried START.
        if (gate.advance(result.getFrameNumber(), result.getRequest().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER), state)) {
            // the result tells whether the AE state asks for flash
            boolean isPrecaptureUnnecessary = Objects.equals(state, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
            precaptureResult.set(isPrecaptureUnnecessary);
        }
    }

    /**
     * *阻塞* 完成预捕获。
     *
     * @return 如果 AE 状态为 FLASH_REQUIRED，则为true。
     * @throws InterruptedException 被打断。
     */
    public boolean awaitPrecapture() throws InterruptedException {
        try {
            return precaptureResult.get();
        } catch (ExecutionException e) {
            // ExecutionException is rethrown unchecked, so callers only have to handle
            // InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
