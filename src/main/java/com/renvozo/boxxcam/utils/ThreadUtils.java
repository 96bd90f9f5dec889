package com.renvozo.boxxcam.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程任务派发
 */
public class ThreadUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread: at once when called there, otherwise posted to the main
     * looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Looper.myLooper() is null on a thread without a looper, and such calls are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
