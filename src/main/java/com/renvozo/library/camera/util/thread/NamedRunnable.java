/*
 * Runnable base that runs execute() with the current thread's name temporarily suffixed, so
 * "Thread-CameraSDK" becomes "Thread-CameraSDK-upload" for the task's duration.
 */
package com.renvozo.library.camera.util.thread;

public abstract class NamedRunnable implements Runnable {
    private static final String TAG = NamedRunnable.class.getSimpleName();
    private String mSuffix;

    public NamedRunnable(String suffix) {
        mSuffix = suffix;
    }

    public abstract void execute();

    @Override
    public final void run() {
        System.currentTimeMillis();

        final String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(oldName + "-" + mSuffix);

        try {
            execute();
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

}
