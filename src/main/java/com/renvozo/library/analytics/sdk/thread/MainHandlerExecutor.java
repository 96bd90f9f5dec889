/*
 * Implements TaskScheduler over a Handler bound to the looper of the thread that constructs it, so
 * it must be created on a thread whose looper is prepared; ThreadManager builds it on its worker
 * thread. cancel removes every pending post of the given runnable.
 */
package com.renvozo.library.analytics.sdk.thread;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

class MainHandlerExecutor implements TaskScheduler {
    private final Handler handler;

    MainHandlerExecutor() {
        this.handler = new Handler(Looper.myLooper());
    }

    @Override
    public void post(@NonNull Runnable runnable) {
        this.handler.post(runnable);
    }

    @Override
    public void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        this.handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void postAtFront(@NonNull Runnable runnable) {
        this.handler.postAtFrontOfQueue(runnable);
    }

    @Override
    public void cancel(@NonNull Runnable runnable) {
        this.handler.removeCallbacks(runnable);
    }
}
