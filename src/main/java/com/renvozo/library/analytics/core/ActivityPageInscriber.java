package com.renvozo.library.analytics.core;

import android.text.TextUtils;
import android.util.SparseArray;

import com.renvozo.library.analytics.sdk.callback.EventListener;
import com.renvozo.library.analytics.sdk.model.EventInfo;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.intent.IntentInfo;

/**
 * Writes page_start and page_end events, pairing them by the IntentInfo hash code to compute
 * durations.
 */
public class ActivityPageInscriber implements EventListener {
    private final SparseArray<Long> startTimes = new SparseArray<Long>();
    private final SparseArray<Long> startUsingTimes = new SparseArray<Long>();

    public void onPageCreate(Event<IntentInfo> event) {
    }

    @Override
    public void onCreate(Object event) {
        // A create callback is routed to onPageDestroy, which does nothing; likewise destroy goes
        // to the empty onPageCreate.
        onPageDestroy((Event<IntentInfo>) event);
    }

    /**
     * Pages without a name are never tracked, so no start time is recorded for them either.
     */
    public void trackStart(Event<IntentInfo> event) {
        final String pageName = event.what.name;
        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        EventInfo.EventInfoBuilder eventBuilder = new EventInfo.EventInfoBuilder()
                .setEventId("page_start")
                .setTime(event.time)
                .setUsingTime(event.usingTime)
                .setEventType(4)
                .setEventSource(1);

        if (event.what.startParams != null) {
            eventBuilder.putParams(event.what.startParams);
        }

        // Named params are put after the page's own startParams, so they overwrite any same-named
        // keys there.
        EventInfo eventInfo = eventBuilder.putParam("page_id", pageName)
                .putParam("data_type", "0")
                .putParam("using_time", Long.toString(event.usingTime))
                .build();

        // A second start for the same hash code overwrites the earlier start times.
        startTimes.put(event.what.hashCode, event.time);
        startUsingTimes.put(event.what.hashCode, event.usingTime);

        EventStoreManager.insertEvent(TeemoContext.getInstance().getContext(), eventInfo);

        TeemoLogger.debug("ActivityPageInscriber", "Track start page:" + pageName);
    }

    @Override
    public void onStart(Object event) {
        // A start callback ends up emitting page_end; onStop in turn emits page_start.
        trackStop((Event<IntentInfo>) event);
    }

    public void trackStop(Event<IntentInfo> event) {
        final String pageName = event.what.name;
        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        final int hashCode = event.what.hashCode;
        // without a recorded start the current values are used, giving a zero duration
        long timeStamp = startTimes.get(hashCode, event.time);
        long usingTime = startUsingTimes.get(hashCode, event.usingTime);
        // Removing the entries makes a repeated stop report a zero duration instead of reusing the
        // old start.
        startTimes.remove(hashCode);
        startUsingTimes.remove(hashCode);

        EventInfo.EventInfoBuilder eventBuilder = new EventInfo.EventInfoBuilder()
                .setEventId("page_end")
                .setTime(event.time)
                .setUsingTime(event.usingTime)
                .setEventType(4)
                .setEventSource(1)
                .setDuration(event.time - timeStamp)
                .setUsingDuration(event.usingTime - usingTime);

        if (event.what.stopParams != null) {
            eventBuilder.putParams(event.what.stopParams);
        }

        EventInfo eventInfo = eventBuilder.putParam("page_id", pageName)
                .putParam("data_type", "0")
                .putParam("using_time", Long.toString(event.usingTime))
                .putParam("using_duration", Long.toString(event.usingTime - usingTime))
                .build();

        EventStoreManager.insertEvent(TeemoContext.getInstance().getContext(), eventInfo);

        TeemoLogger.debug("ActivityPageInscriber", "Track stop page:" + pageName);
    }

    @Override
    public void onStop(Object event) {
        trackStart((Event<IntentInfo>) event);
    }

    public void onPageDestroy(Event<IntentInfo> event) {

    }

    @Override
    public void onDestroy(Object event) {
        onPageCreate((Event<IntentInfo>) event);
    }
}
