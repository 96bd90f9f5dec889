/*
 * A background-priority HandlerThread that tells listeners when its looper is ready and makes
 * getLooper wait until then. Listeners added before that point are queued without duplicates and
 * run on this thread inside onLooperPrepared. Listeners added afterwards run at once on the
 * calling thread.
 */
package com.renvozo.library.analytics.sdk.thread;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装基本的线程,提供子线程准备完成的回调
 */
class LooperThread extends HandlerThread {

    private boolean prepared = false;

    private final Object lock = new Object();
    private List<OnPreparedListener> pendingListeners;

    LooperThread(String name) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * The prepared check and the queueing share the lock with onLooperPrepared, so a listener
     * added during the transition is not missed.
     */
    void addOnPreparedListener(OnPreparedListener preparedListener) {
        synchronized (this.lock) {
            if (this.prepared) {
                preparedListener.onPrepared(this);
                return;
            }
            List<OnPreparedListener> listeners;
            if (this.pendingListeners != null) {
                listeners = this.pendingListeners;
            } else {
                listeners = new ArrayList<>();
            }
            if (!listeners.contains(preparedListener)) {
                listeners.add(preparedListener);
            }
            this.pendingListeners = listeners;
        }
    }

    @Override
    public Looper getLooper() {
        if (!this.prepared) {
            synchronized (this.lock) {
                if (!this.prepared) {
                    try {
                        // Released by notifyAll in onLooperPrepared. An interrupt ends the wait
                        // early, and the call falls through to HandlerThread.getLooper.
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return super.getLooper();
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (this.lock) {
            // Because the flag is set and the listeners run under the lock, a concurrent
            // addOnPreparedListener waits until the queued listeners have finished.
            this.prepared = true;
            this.lock.notifyAll();
            if (this.pendingListeners != null) {
                List<OnPreparedListener> listeners = this.pendingListeners;
                this.pendingListeners = null;
                for (OnPreparedListener listener : listeners) {
                    listener.onPrepared(this);
                }
            }
        }
    }

    public interface OnPreparedListener {
        void onPrepared(HandlerThread thread);
    }
}
