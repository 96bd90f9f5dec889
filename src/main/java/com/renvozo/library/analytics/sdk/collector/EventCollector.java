/*
 * Turns tracked intents into stored events. onEvent wraps each IntentSpec in an Event and posts a
 * TrackTask to ThreadManager. The task drops type-2 events that the state store does not list as
 * debug events. It builds an EventInfo from the label, time, type, level, timeout and every
 * non-empty rule, then inserts it through EventStoreManager. On a positive insert result it
 * notifies the attached ValueListener registry, which attach sets and the task reads only when it
 * runs.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.observer.Subject;
import com.renvozo.library.analytics.sdk.observer.ValueListener;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.contract.TrackListener;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

/**
 * 事件收集器
 */
public class EventCollector implements TrackListener, Subject<ValueListener> {

    /**
     * Set by attach. It can still be null when a task runs, and then no notification is sent.
     */
    private ObserverRegistry<ValueListener> listener;

    @Override
    public void onEvent(IntentSpec intent) {
        ThreadManager.getInstance().post(new TrackTask(intent));
    }

    @Override
    public void attach(ObserverRegistry<ValueListener> observer) {
        this.listener = observer;
    }

    private class TrackTask implements Runnable {

        Event<IntentSpec> event;

        TrackTask(IntentSpec value) {
            // The Event wrapper supplies the timeMillis that becomes the stored event time.
            this.event = new Event<>(value);
        }

        @Override
        public void run() {
            TeemoContext teemoContext = TeemoContext.getInstance();
            int eventType = event.value.code;
            // Checks if is allow write
            if (eventType == 2
                    && !teemoContext.getStateStore().isDebugEvent(
                    event.value.label)) {
                TeemoLogger.info("EventCollector",
                        "Disallow track debug event:%s", event.value.label);
                return;
            }

            EventInfo.EventInfoBuilder builder = new EventInfo.EventInfoBuilder()
                    .setEventId(event.value.label)
                    .setTime(event.timeMillis)
                    .setEventType(eventType)
                    .setEventSource(event.value.level)
                    .setDuration(event.value.timeout);

            IntentSpec.Rule[] params = event.value.rules;
            if (params != null && params.length > 0) {
                for (IntentSpec.Rule param : params) {
                    // A rule is skipped when it is null or has an empty prefix or value, so no
                    // empty parameters reach the builder.
                    if (param != null && !TextUtils.isEmpty(param.prefix)
                            && !TextUtils.isEmpty(param.value)) {
                        builder.putParam(param.prefix, param.value);
                    }
                }
            }

            // Stays 0 if build or insert throws, which also suppresses the listener notification
            // below.
            long ret = 0L;
            try {
                EventInfo info = builder.build();
                ret = EventStoreManager.insertEvent(teemoContext.getContext(), info);
                TeemoLogger.debug("EventCollector", "event added: %s, ret=%d", info.toString(), ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied to a local so the null check, the size check and the call all use the same
            // registry, even if attach replaces it meanwhile.
            final ObserverRegistry<ValueListener> listener = EventCollector.this.listener;
            if (ret > 0L && listener != null && listener.size() > 0) {
                // Listeners receive 103 for an exclusive intent and 0 for any other.
                final int state = event.value.isExclusive() ? 103 : 0;
                listener.getProxy().onValue(state);
            }
        }
    }
}
