/*
 * Callbacks a countdown reports: start, each remaining-time tick in milliseconds, and cancel.
 */
package com.renvozo.boxxcam.utils.timer;

import android.support.annotation.WorkerThread;

public interface TimerListener {

    void onStart();

    @WorkerThread
    void onTick(long ms);

     void onCancel();

}
