package com.renvozo.library.camera.basecamera.v2.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A result that one thread sets once and others wait for; later values are ignored.
 */
public class ResultFuture<T> implements Consumer<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T value;

    /**
     * Stores the value and wakes the waiting threads, unless a value was set before.
     */
    public synchronized void set(T value) {
        // A count of 1 means not yet set. Synchronized makes the check and the countDown one step,
        // so of two racing calls only the first stores.
        if (done.getCount() > 0) {
            this.value = value;
            done.countDown();
        }
    }

    @Override
    public void accept(T data) {
        set(data);
    }

    /**
     * Blocks until the value is set.
     */
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        // Null if null was the value set.
        return value;
    }

    /**
     * Blocks until the value is set, at most for the given time.
     */
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time runs out first.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return value;
    }
}
