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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 观察自动对焦在 {@link CaptureResult interactions} 序列上的状态。
 * <p>
 * A listener to observation the auto-focus state across a sequence of capture
 * {@link CaptureResult interactions}.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class AfStateListener implements Consumer<CaptureResult> {

    /**
     * These are the AF states the gate treats as the end of a triggered sweep.
     */
    private static final Set<Integer> focusStates = new HashSet<Integer>() { {
        add(CaptureResult.CONTROL_AF_STATE_INACTIVE);
        add(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        add(CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
    } };
    /**
     * 等待自动对焦结果的承诺。
     */
    private final com.renvozo.library.camera.basecamera.v2.util.ResultFuture<Boolean> afResult;
    /**
     * 自动对焦触发相关的门控。
     */
    private final TriggerGate                          gate;


    public AfStateListener() {
        afResult = new com.renvozo.library.camera.basecamera.v2.util.ResultFuture<>();
        gate = new TriggerGate(CaptureRequest.CONTROL_AF_TRIGGER_START, focusStates);
    }

    /**
     * 观察自动对焦状态过渡。
     *
     * @param result 观察到的捕获结果。
     */
    @Override
    public void accept(CaptureResult result) {
        // The state may be null. The gate matches it against this request's AF trigger and the end
        // states.
        final Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
        if (gate.advance(result.getFrameNumber(), result.getRequest().get(CaptureRequest.CONTROL_AF_TRIGGER), state)) {
            // focus counts as acquired in the passive-focused or focused-locked state
            boolean isFocusAcquired = Objects.equals(state, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) ||
                    Objects.equals(state, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
            // The value is true for PASSIVE_FOCUSED or FOCUSED_LOCKED, and false for other states,
            // such as NOT_FOCUSED_LOCKED.
            afResult.set(isFocusAcquired);
        }
    }

    /**
     * *阻塞* 完成自动对焦。
     * 如果自动对焦成功，则为真。
     *
     * @throws InterruptedException 被打断.
     */
    public boolean awaitFocus() throws InterruptedException {
        // Blocks with no timeout. An ExecutionException is rethrown unchecked.
        try {
            return afResult.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * *阻塞* 完成自动对焦。如果自动对焦成功，则为真。
     *
     * @throws InterruptedException 被打断.
     * @throws TimeoutException     The timeout has been exceeded.
     */
    public boolean awaitFocusWithTimeout(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        // Throws TimeoutException if no result arrives within timeout.
        try {
            return afResult.get(timeout, unit);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
