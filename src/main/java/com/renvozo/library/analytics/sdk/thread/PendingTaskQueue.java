/*
 * Buffers scheduling calls until a real scheduler exists, then replays them through attach and
 * empties itself. Each entry stores its kind in delayMillis: -1 for post, -2 for front, and any
 * other value as a delay. The list is not synchronized, so ThreadManager serializes access. cancel
 * drops every entry of the runnable, whatever its kind, because equality compares only the
 * runnable.
 */
package com.renvozo.library.analytics.sdk.thread;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 未处理的任务队列
 */
class PendingTaskQueue implements Attachable, TaskScheduler {
    private final List<PendingTask> tasks = new ArrayList<>();


    /**
     * Front entries are handed over first, in list order, and removed; the rest follow in order.
     * For example, [post X, front A, delay Y 500, front B] gives postAtFront A, postAtFront B,
     * post X, then postDelayed Y 500. On a Handler, B then runs before A, both run before X, and
     * Y's delay counts from attach.
     */
    @Override
    public void attach(TaskScheduler implementation) {
        int size = this.tasks.size();
        for (int i = 0; i < size; i++) {
            PendingTask task = this.tasks.get(i);
            if (task.delayMillis == PendingTask.TYPE_POST_FRONT) {
                implementation.postAtFront(task.runnable);
                this.tasks.remove(i);
                // Stepping back keeps the element that shifted into slot i from being skipped.
                i--;
                size--;
            }
        }
        size = this.tasks.size();
        for (int i = 0; i < size; i++) {
            PendingTask task = this.tasks.get(i);
            if (task.delayMillis == PendingTask.TYPE_POST) {
                implementation.post(task.runnable);
            } else {
                implementation.postDelayed(task.runnable, task.delayMillis);
            }
        }
        // 执行后清除数据
        this.tasks.clear();
    }

    @Override
    public void post(@NonNull Runnable runnable) {
        tasks.add(new PendingTask(runnable));
    }

    @Override
    public void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        tasks.add(new PendingTask(runnable, delayMillis));
    }

    @Override
    public void postAtFront(@NonNull Runnable runnable) {
        this.tasks.add(new PendingTask(runnable, PendingTask.TYPE_POST_FRONT));
    }

    @Override
    public void cancel(@NonNull Runnable runnable) {
        try {
            PendingTask task = new PendingTask(runnable);
            while (this.tasks.remove(task)) {
            }
        } catch (Exception ignored) {
        }
    }

    private static class PendingTask {
        private static final long TYPE_POST = -1;
        private static final long TYPE_POST_FRONT = -2;

        final Runnable runnable;
        final long delayMillis;

        PendingTask(Runnable runnable) {
            this.runnable = runnable;
            this.delayMillis = TYPE_POST;
        }

        PendingTask(Runnable runnable, long delayMillis) {
            this.runnable = runnable;
            this.delayMillis = delayMillis;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PendingTask && this.runnable.equals(((PendingTask) obj).runnable);
        }
    }
}
