/*
 * Gives initializers a one-shot latch: initialize releases every thread blocked in
 * awaitInitialized, and repeated calls have no further effect. A subclass that overrides
 * initialize must call super, or those waiters block until interrupted.
 */
package com.renvozo.library.analytics.sdk.thread;

import com.renvozo.library.analytics.sdk.logging.TeemoLogger;

import java.util.concurrent.CountDownLatch;

/**
 * 简单初始化实现,{@link #awaitInitialized()}阻塞直到{@link #initialize()}被调用
 */
public abstract class BaseInitializer implements Initializer {
    private CountDownLatch latch = new CountDownLatch(1);

    @Override
    public void initialize() {
        latch.countDown();
    }

    protected void awaitInitialized() {
        if (isInitialized()) return;
        final String name = getClass().getName();
        TeemoLogger.info("InitializerChecker", "Current %s not initialization.", name);
        try {
            latch.await();
        } catch (InterruptedException e) {
            TeemoLogger.info("InitializerChecker", "Await %s initialization error.", name);
            // An interrupt during the wait becomes an IllegalAccessError instead of a return while
            // still uninitialized.
            throw new IllegalAccessError("You need call startInitialization() method. " + name);
        }
    }
}
