/*
 * Contract for running a Runnable in order, after a delay, ahead of queued tasks, or cancelling
 * it; ThreadManager forwards it to a buffering queue or a Handler executor.
 */
package com.renvozo.library.analytics.sdk.thread;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

/**
 * 任务管理器。用于调度消息
 */
public interface TaskScheduler {

    void post(@NonNull Runnable runnable);

    /**
     * @param delayMillis 延期时间。不能小于0
     */
    void postDelayed(@NonNull Runnable runnable, @IntRange(from = 0) long delayMillis);

    /**
     * 添加到队列头部
     */
    void postAtFront(@NonNull Runnable runnable);

    void cancel(@NonNull Runnable runnable);
}
