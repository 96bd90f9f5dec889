/*
 * Records page start and page end analytics events for the activity lifecycle steps walked by the
 * observer pipeline. onVisit writes a page_start event and remembers its wall-clock and
 * elapsed-realtime stamps under event.value.type. onLeave reads and clears those stamps to compute
 * both durations for a page_end event. Both events are stored through EventStoreManager with the
 * shared TeemoContext context, while onEnter and onExit forward to hooks that do nothing in this
 * class.
 */
package com.renvozo.library.analytics.core;

import android.text.TextUtils;
import android.util.SparseArray;

import com.renvozo.library.analytics.sdk.contract.NodeWalker;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.intent.IntentInfo;

public class ActivityPageInscriber implements NodeWalker<Event<IntentInfo>> {
    /**
     * Start stamps are keyed by event.value.type; a second start for the same key overwrites the
     * first before any stop reads it.
     */
    private final SparseArray<Long> startTimes = new SparseArray<Long>();
    private final SparseArray<Long> startUsingTimes = new SparseArray<Long>();

    public void onPageCreate(Event<IntentInfo> event) {
    }

    @Override
    public void onEnter(Event<IntentInfo> event) {
        onPageCreate(event);
    }

    public void trackStart(Event<IntentInfo> event) {
        final String pageName = event.value.name;
        // Nameless pages are neither recorded nor timed, and the matching stop also returns early,
        // so no stamp is left behind.
        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        EventInfo.EventInfoBuilder eventBuilder = new EventInfo.EventInfoBuilder()
                .setEventId("page_start")
                .setTime(event.timeMillis)
                .setUsingTime(event.elapsedRealtime)
                .setEventType(4)
                .setEventSource(1);

        // Start events carry the includes map while stop events carry excludes; either may be null
        // and is then skipped.
        if (event.value.includes != null) {
            eventBuilder.putParams(event.value.includes);
        }

        EventInfo eventInfo = eventBuilder.putParam("page_id", pageName)
                .putParam("data_type", "0")
                .putParam("using_time", Long.toString(event.elapsedRealtime))
                .build();

        // Both stamps are stored under the same key that trackStop later reads and removes.
        startTimes.put(event.value.type, event.timeMillis);
        startUsingTimes.put(event.value.type, event.elapsedRealtime);

        EventStoreManager.insertEvent(TeemoContext.getInstance().getContext(), eventInfo);

        TeemoLogger.debug("ActivityPageInscriber", "Track start page:" + pageName);
    }

    @Override
    public void onVisit(Event<IntentInfo> event) {
        trackStart(event);
    }

    public void trackStop(Event<IntentInfo> event) {
        final String pageName = event.value.name;
        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        final int hashCode = event.value.type;
        // without a recorded start the current values are used, giving a zero duration
        long timeStamp = startTimes.get(hashCode, event.timeMillis);
        long usingTime = startUsingTimes.get(hashCode, event.elapsedRealtime);
        // Removing the stamps pairs each start with at most one stop; a repeated stop falls back
        // to zero durations.
        startTimes.remove(hashCode);
        startUsingTimes.remove(hashCode);

        // Example: a start at timeMillis 1000 and elapsedRealtime 500 followed by a stop at 4000
        // and 3500 gives a duration of 3000 and a using_duration of 3000.
        EventInfo.EventInfoBuilder eventBuilder = new EventInfo.EventInfoBuilder()
                .setEventId("page_end")
                .setTime(event.timeMillis)
                .setUsingTime(event.elapsedRealtime)
                .setEventType(4)
                .setEventSource(1)
                .setDuration(event.timeMillis - timeStamp)
                .setUsingDuration(event.elapsedRealtime - usingTime);

        if (event.value.excludes != null) {
            eventBuilder.putParams(event.value.excludes);
        }

        EventInfo eventInfo = eventBuilder.putParam("page_id", pageName)
                .putParam("data_type", "0")
                .putParam("using_time", Long.toString(event.elapsedRealtime))
                .putParam("using_duration", Long.toString(event.elapsedRealtime - usingTime))
                .build();

        EventStoreManager.insertEvent(TeemoContext.getInstance().getContext(), eventInfo);

        TeemoLogger.debug("ActivityPageInscriber", "Track stop page:" + pageName);
    }

    @Override
    public void onLeave(Event<IntentInfo> event) {
        trackStop(event);
    }

    public void onPageDestroy(Event<IntentInfo> event) {

    }

    @Override
    public void onExit(Event<IntentInfo> event) {
        onPageDestroy(event);
    }
}
