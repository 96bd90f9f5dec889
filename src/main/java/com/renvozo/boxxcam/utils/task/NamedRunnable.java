/*
 * Runs a subclass's work() with the current thread's name extended by a label, and restores the
 * old name afterwards even if work() throws.
 */
package com.renvozo.boxxcam.utils.task;

public abstract class NamedRunnable implements Runnable {

    private static final String TAG = com.renvozo.library.camera.util.thread.NamedRunnable.class.getSimpleName();

    private String threadName;

    public NamedRunnable(String threadName){
        this.threadName = threadName;
    }

    public abstract void work();

    @Override
    public final void run() {

        System.currentTimeMillis();
        String oldThreadName = Thread.currentThread().getName();
        // Example: pool thread "Thread-BoxCam" with label "save" runs as "Thread-BoxCam-save".
        Thread.currentThread().setName(oldThreadName + "-" + threadName);
        try {
              work();
        } finally {
            Thread.currentThread().setName(oldThreadName);
        }
    }
}
