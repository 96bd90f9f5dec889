/*
 * Runs auto-focus triggers off the caller's thread. The constructor builds a single AfTriggerTask
 * from the session, the base request and the result callback. Each trigger call then hands that
 * same task instance to the executor.
 */
package com.renvozo.library.camera.basecamera.v2.control;

import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.capture.CaptureSessionWrapper;
import com.renvozo.library.camera.basecamera.v2.capture.RequestBuilder;

import java.util.concurrent.Executor;

/**
 * 用于调度对焦触发任务。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AfTriggerScheduler {
    private Executor     executor;
    private AfTriggerTask task;
    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> aeRegions;
    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> afRegions;

    public AfTriggerScheduler(Executor executor, CaptureSessionWrapper device, RequestBuilder baseRequest, com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> aeRegions, com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> afRegions, AfTriggerTask.ResultCallback resultCallback) {
        this.executor = executor;
        task = new AfTriggerTask(device, baseRequest, resultCallback);
        this.aeRegions = aeRegions;
        this.afRegions = afRegions;
    }

    /**
     * Returns at once; the focus result arrives later through the ResultCallback passed to the
     * constructor, on whichever thread the executor runs the task.
     */
    public void trigger() {
        executor.execute(task);
    }
}
