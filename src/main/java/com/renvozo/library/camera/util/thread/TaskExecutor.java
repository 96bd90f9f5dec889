/*
 * Runs NamedRunnable tasks on one process-wide thread pool that is created on first use; each pool
 * thread is named "Thread-CameraSDK", and the task adds its own suffix while it runs.
 */
package com.renvozo.library.camera.util.thread;

import android.support.annotation.NonNull;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    /**
     * Volatile so the double-checked creation in getExecutor() publishes a fully built pool.
     */
    private static volatile ThreadPoolExecutor executor;
    private static final String TAG = TaskExecutor.class.getSimpleName();

    private static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    // No core threads and no thread cap: the SynchronousQueue holds nothing, so
                    // each task goes to an idle thread or to a new one, and threads idle for 60
                    // seconds exit.
                    executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                            60L, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            new ThreadFactory() {
                                @Override
                                public Thread newThread(@NonNull Runnable r) {
                                    return new Thread(r, "Thread-CameraSDK");
                                }
                            });
                }
            }
        }
        return executor;
    }

    public static void execute3(NamedRunnable task) {
        // A null task is ignored.
        if (task == null) {
            return;
        }
        getExecutor().execute(task);
    }
}
