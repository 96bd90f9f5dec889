/*
 * Moves activity lifecycle notifications off the calling thread: dispatch wraps an IntentInfo in
 * an Event and posts a task to ThreadManager. That task later routes the event by its type code to
 * the session stream and event stream of the TeemoContext singleton. Codes 1 to 4 mean created,
 * started, stopped and destroyed. On entry the session stream is told before the event stream, and
 * on leaving the order is reversed.
 */
package com.renvozo.library.analytics.sdk.lifecycle;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.intent.IntentInfo;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

final class ActivityAsyncDispatcher {

    /**
     * Builds the Event on the posting thread; run later executes on whatever thread ThreadManager
     * hands the task to.
     */
    private class DispatchTask implements Runnable {
        Event<IntentInfo> event;
        int type;

        DispatchTask(IntentInfo info, int type) {
            this.event = new Event<>(info);
            this.type = type;
        }

        public void run() {
            if (this.type == 1) {
                ActivityAsyncDispatcher.this.dispatchCreated(this.event);
            } else if (this.type == 2) {
                ActivityAsyncDispatcher.this.dispatchStarted(this.event);
            } else if (this.type == 3) {
                ActivityAsyncDispatcher.this.dispatchStopped(this.event);
            } else if (this.type == 4) {
                ActivityAsyncDispatcher.this.dispatchDestroyed(this.event);
            } else {
                // Any code other than 1 to 4 is only logged as a warning, and neither stream is
                // notified.
                TeemoLogger.warn("ActivityAsyncDispatcher", "What are you want todo?");
            }
        }
    }

    private void dispatchCreated(Event<IntentInfo> event) {
        TeemoContext context = TeemoContext.getInstance();
        context.getSessionStream().onEnter(event);
        context.getEventStream().onEnter(event);
    }

    private void dispatchStarted(Event<IntentInfo> event) {
        TeemoContext context = TeemoContext.getInstance();
        context.getSessionStream().onVisit(event);
        context.getEventStream().onVisit(event);
    }

    /**
     * Stop and destroy notify the event stream first and the session stream last, the reverse of
     * create and start, so session handling wraps event handling on both sides.
     */
    private void dispatchStopped(Event<IntentInfo> event) {
        TeemoContext context = TeemoContext.getInstance();
        context.getEventStream().onLeave(event);
        context.getSessionStream().onLeave(event);
    }

    private void dispatchDestroyed(Event<IntentInfo> event) {
        TeemoContext context = TeemoContext.getInstance();
        context.getEventStream().onExit(event);
        context.getSessionStream().onExit(event);
    }

    void dispatch(IntentInfo intentInfo, int type) {
        ThreadManager.getInstance().post(new DispatchTask(intentInfo, type));
    }
}
