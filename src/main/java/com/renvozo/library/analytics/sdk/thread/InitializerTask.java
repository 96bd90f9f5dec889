/*
 * Calls initialize only when the initializer reports it is not yet initialized, and then runs the
 * follow-up task, which may be null; if initialization is already done, neither runs.
 */
package com.renvozo.library.analytics.sdk.thread;

/**
 * 初始化任务。在{@link #run()}中,如果{@link #initializer}已经初始化,就不再执行初始化和{@link #task}
 */
public class InitializerTask implements Runnable {
    private final Initializer initializer;
    private final Runnable task;

    public InitializerTask(Initializer initializer, Runnable task) {
        this.initializer = initializer;
        this.task = task;
    }

    @Override
    public void run() {
        if (this.initializer.isInitialized()) return;
        this.initializer.initialize();
        if (this.task != null) this.task.run();
    }
}
