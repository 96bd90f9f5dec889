/*
 * Collects idle handlers from any thread in a static chain and registers them on the ThreadManager
 * worker's message queue. Adding to an empty chain posts one runner to the front of the worker
 * queue, and handlers added before it runs join the same chain. run registers them in chain order
 * on Looper.myQueue, which is the worker's queue because run executes there. Clearing the chain
 * makes the next addition post a new runner.
 */
package com.renvozo.library.analytics.sdk.thread;

import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.GuardedBy;

import com.renvozo.library.analytics.sdk.device.ChainNode;

/**
 * 延期添加{@link android.os.MessageQueue.IdleHandler}。
 * <li>不支持移除操作,以及修改执行顺序。</li>
 */
public class IdleHandlerQueue implements Runnable {
    private final static Object lock = new Object();
    @GuardedBy("LOCK")
    private static ChainNode<MessageQueue.IdleHandler> pending;

    private IdleHandlerQueue() {
    }

    //添加空闲监听器,会在工作线程队列空闲时运行
    public static void addIdleHandler(MessageQueue.IdleHandler idleHandler) {
        synchronized (lock) {
            if (pending == null) {
                pending = ChainNode.of(idleHandler);
                ThreadManager.getInstance().postAtFront(new IdleHandlerQueue());
            } else {
                pending.append(idleHandler);
            }
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (pending == null) return;
            for (ChainNode<MessageQueue.IdleHandler> handler = pending; handler != null; handler = handler.getNext()) {
                Looper.myQueue().addIdleHandler(handler.value);
            }
            pending = null;
        }
    }
}
