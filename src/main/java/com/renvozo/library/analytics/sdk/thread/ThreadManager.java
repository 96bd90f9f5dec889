/*
 * A process-wide scheduler that runs tasks on one background worker thread. It starts with a
 * PendingTaskQueue, so tasks posted before the worker's looper is ready are kept. When the looper
 * is prepared, it replays that buffer into a Handler-based executor and switches to it. The public
 * scheduling methods and the switch are all synchronized on the instance, so no task can enter the
 * buffer after it has been flushed.
 */
package com.renvozo.library.analytics.sdk.thread;

import android.os.HandlerThread;
import android.os.MessageQueue;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

public class ThreadManager implements TaskScheduler {
    private static ThreadManager instance = new ThreadManager();


    /**
     * 任务队列,
     * 在子线程准备好之前,发送的任务先缓存在队列中,不会丢失.
     *
     * @see #replaceDelegate()
     */
    private TaskScheduler delegate = new PendingTaskQueue();

    private final LooperThread thread;

    private ThreadManager() {
        this.thread = new LooperThread("MTAnalytics-Thread");
        // Registering before start queues the listener inside the thread, so it runs on the worker
        // itself. That is where MainHandlerExecutor must be built to bind the worker's looper.
        this.thread.addOnPreparedListener(new LooperThread.OnPreparedListener() {
            @Override
            public void onPrepared(HandlerThread thread) {
                replaceDelegate();
            }
        });
        this.thread.start();
    }

    public static TaskScheduler getInstance() {
        return instance;
    }

    public static void addIdleHandler(MessageQueue.IdleHandler idleHandler) {
        IdleHandlerQueue.addIdleHandler(idleHandler);
    }

    /**
     * 创建出来的handler需要等子线程准备好后才可以使用,这里需要转换引用
     */
    @WorkerThread
    private synchronized void replaceDelegate() {
        //转换指定
        final TaskScheduler executor = new MainHandlerExecutor();
        TaskScheduler delegate = this.delegate;
        final boolean attachable = delegate instanceof Attachable;
        if (attachable) {
            ((Attachable) delegate).attach(executor);
        }
        this.delegate = executor;
    }

    @Override
    public synchronized void post(@NonNull Runnable runnable) {
        this.delegate.post(runnable);
    }

    @Override
    public synchronized void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        this.delegate.postDelayed(runnable, delayMillis);
    }

    @Override
    public synchronized void postAtFront(@NonNull Runnable runnable) {
        delegate.postAtFront(runnable);
    }

    @Override
    public synchronized void cancel(@NonNull Runnable runnable) {
        this.delegate.cancel(runnable);
    }
}
