/*
 * Wraps a HandlerThread whose Handler forwards every message to onMessage, a no-op hook for
 * subclasses. Calls must go createThread, then startThread, then getHandler. quitThread drops both
 * references, so createThread is needed again before another start.
 */
package com.renvozo.library.renderarch.arch.lifecycle2;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class LooperThread {

    private HandlerThread thread = null;

    private final String name;

    private MessageHandler handler;

    public LooperThread(String name) {
        this.name = name;
    }

    public void onMessage(Message message) {
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    public void createThread() {
        thread = new HandlerThread(name, -2);
    }

    /**
     * Pending callbacks and messages are removed first, so nothing still queued runs after the
     * quit.
     */
    public void quitThread() {
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
        handler = null;
        thread = null;
    }

    public void startThread() {
        thread.start();
        // getLooper blocks until the new thread has prepared its Looper, so the handler is ready
        // when this returns.
        handler = new MessageHandler(thread.getLooper());
    }

    public MessageHandler getHandler() {
        return handler;
    }

    class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onMessage(msg);
        }
    }
}
