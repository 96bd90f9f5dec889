/*
 * Runs NamedRunnable tasks on one shared, lazily created thread pool; execute is the only entry,
 * and null tasks are dropped.
 */
package com.renvozo.boxxcam.utils.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池帮助类
 */
public class ThreadPoolHelper {


    private static volatile ExecutorService executor;


    private static ExecutorService getExecutor(){

        if (executor == null){
            synchronized (ThreadPoolHelper.class){
                if (executor == null){
                    // No core threads, an unbounded maximum and a SynchronousQueue mean each task
                    // is handed to an idle thread or starts a new one. Threads idle for 60 seconds
                    // end, so an unused pool holds no threads. Every thread is named
                    // Thread-BoxCam.
                    executor =  new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                            60L, TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            new ThreadFactory() {
                                @Override
                                public Thread newThread(Runnable r) {
                                    return new Thread(r, "Thread-BoxCam");
                                }
                            });
                }
            }
        }
        return executor;
    }

    public static void execute(NamedRunnable runnable){

        if (runnable == null)
            return;
        getExecutor().execute(runnable);

    }

}
