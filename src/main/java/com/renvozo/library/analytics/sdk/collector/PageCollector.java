/*
 * Records page start and stop analytics events. Both public calls only wrap the page name and
 * extra rules in a task and post it to the ThreadManager, so storing happens off the caller's
 * thread. A start task keeps the page's wall-clock and elapsed-realtime stamps in two maps keyed
 * by page name and stores a page_start event. The matching stop task removes those stamps,
 * computes both durations and stores page_end. After a successful insert, attached listeners get
 * onValue(0) through the registry proxy.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.content.Context;

import com.renvozo.library.analytics.sdk.contract.ListenerSetter;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.observer.Subject;
import com.renvozo.library.analytics.sdk.observer.ValueListener;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.thread.ThreadManager;

import java.util.HashMap;
import java.util.Map;

public class PageCollector implements ListenerSetter, Subject<ValueListener> {
    private static final String TAG = "PageCollector";
    /**
     * Wall-clock start stamp per page name. A second start for the same name before its stop
     * overwrites the first, and stop removes the entry, so one open visit per name is tracked.
     */
    private final Map<String, Long> pageStartTimes = new HashMap<>();
    /**
     * Elapsed-realtime start stamp per page name, kept alongside pageStartTimes; a stop needs an
     * entry in both maps.
     */
    private final Map<String, Long> pageUsingStartTimes = new HashMap<>();
    /**
     * Set by attach and null until then; in that case events are still stored but no listener is
     * notified.
     */
    private ObserverRegistry<ValueListener> listener;

    @Override
    public void attach(ObserverRegistry<ValueListener> registry) {
        listener = registry;
    }

    @Override
    public void onPageStart(String name, IntentSpec.Rule... extras) {
        ThreadManager.getInstance().post(new PageStartTask(name, extras));
    }

    @Override
    public void onPageStop(String name, IntentSpec.Rule... extras) {
        ThreadManager.getInstance().post(new PageStopTask(name, extras));
    }

    private class PageStopTask implements Runnable {
        final Event<String> pageRecord;
        final IntentSpec.Rule[] extras;

        PageStopTask(String name, IntentSpec.Rule... extras) {
            // Built on the caller's thread before the task is queued; run reads the page name and
            // both time values back from it.
            pageRecord = new Event<>(name);
            this.extras = extras;
        }

        @Override
        public void run() {
            String name = pageRecord.value;
            long now = pageRecord.timeMillis;
            long nowUsingTime = pageRecord.elapsedRealtime;
            Long before = pageStartTimes.get(name);
            Long beforeUsingTime = pageUsingStartTimes.get(name);
            // A stop with no recorded start (never started, or already stopped) only logs a
            // warning, and no page_end is stored.
            if (before == null || beforeUsingTime == null) {
                TeemoLogger.warn(TAG, "Track page stop warring, before time is null");
                return;
            }
            // Removing the stamps closes the visit, so a duplicate stop for the same name falls
            // into the warning branch above.
            pageStartTimes.remove(name);
            pageUsingStartTimes.remove(name);
            // Example: a start timeMillis of 10000 and a stop of 13500 give a duration of 3500;
            // usingDuration is the same subtraction over the elapsed-realtime values.
            long duration = now - before;
            long usingDuration = nowUsingTime - beforeUsingTime;

            EventInfo.EventInfoBuilder eventInfoBuilder = new EventInfo.EventInfoBuilder();
            eventInfoBuilder.setEventId("page_end")
                    .setTime(now)
                    .setUsingTime(nowUsingTime)
                    .setEventType(4)
                    .setEventSource(1)
                    .setDuration(duration)
                    .setUsingDuration(usingDuration);

            //添加额外参数
            if (extras != null) {
                eventInfoBuilder.putParams(extras);
            }

            // The fixed params are put after the caller's extras, and using_time and
            // using_duration go into the params as strings as well as into the builder fields.
            EventInfo eventInfo = eventInfoBuilder
                    .putParam("page_id", name)
                    .putParam("data_type", "1")
                    .putParam("using_time", Long.toString(nowUsingTime))
                    .putParam("using_duration", Long.toString(usingDuration))
                    .build();

            Context context = TeemoContext.getInstance().getContext();
            long insertId = EventStoreManager.insertEvent(context, eventInfo);

            TeemoLogger.debug(TAG, "Track stop page:" + name);

            // Reads the field once into a local, so the null check, the size check and the proxy
            // call all use the same registry even if attach runs meanwhile.
            ObserverRegistry<ValueListener> observerRegistry = listener;
            // Listeners hear of the event only when insertEvent returns a positive id; a failed
            // insert notifies nobody.
            if (insertId > 0 && (observerRegistry != null && observerRegistry.size() > 0)) {
                ValueListener dispatcher = observerRegistry.getProxy();
                dispatcher.onValue(0);
            }
        }
    }

    private class PageStartTask implements Runnable {
        final Event<String> pageRecord;
        final IntentSpec.Rule[] extras;

        PageStartTask(String name, IntentSpec.Rule... extras) {
            pageRecord = new Event<>(name);
            this.extras = extras;
        }

        @Override
        public void run() {
            String name = pageRecord.value;
            long now = pageRecord.timeMillis;
            long nowUsingTime = pageRecord.elapsedRealtime;
            // Stamps are stored before the event is built and inserted, so a later stop can
            // compute durations even if this insert fails.
            pageStartTimes.put(name, now);
            pageUsingStartTimes.put(name, nowUsingTime);
            EventInfo.EventInfoBuilder eventInfoBuilder = new EventInfo.EventInfoBuilder();
            eventInfoBuilder.setEventId("page_start")
                    .setTime(now)
                    .setUsingTime(nowUsingTime)
                    .setEventType(4)
                    .setEventSource(1);
            //添加额外参数
            if (extras != null) {
                eventInfoBuilder.putParams(extras);
            }

            EventInfo eventInfo = eventInfoBuilder
                    .putParam("page_id", name)
                    .putParam("data_type", "1")
                    .putParam("using_time", Long.toString(nowUsingTime))
                    .build();

            Context context = TeemoContext.getInstance().getContext();
            long insertId = EventStoreManager.insertEvent(context, eventInfo);

            TeemoLogger.debug(TAG, "Track start page:" + name);

            ObserverRegistry<ValueListener> observerRegistry = listener;
            if (insertId > 0 && (observerRegistry != null && observerRegistry.size() > 0)) {
                ValueListener dispatcher = observerRegistry.getProxy();
                dispatcher.onValue(0);
            }
        }
    }

}
