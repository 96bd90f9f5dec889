/*
 * Trims old events from the store when notified. When at least one was removed, it records a
 * log_delete event whose cnt parameter holds the count, then logs that count. The incoming event's
 * value is not consulted.
 */
package com.renvozo.library.analytics.sdk.collector;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.EventListener;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.model.EventInfo;

/**
 * 事件清除器
 */
public class EventCleaner implements EventListener {

    @Override
    public void onEvent(Event<String> event) {
        TeemoContext teemoContext = TeemoContext.getInstance();
        if (teemoContext == null)
            return;
        // 已清除的事件个数
        int trimNum = EventStoreManager.trimOldEvents(teemoContext.getContext());
        // Zero or a negative count means nothing was removed, so no log_delete record or log line
        // is produced.
        if (trimNum < 1)
            return;
        EventInfo eventInfo = new EventInfo.EventInfoBuilder()
                        .setEventId("log_delete")
                        .setTime(System.currentTimeMillis())
                        .setEventType(3)
                        .setEventSource(1)
                        .putParam("cnt", String.valueOf(trimNum))
                        .build();
        // The cleanup record goes through the same insert path as tracked events, so it counts
        // toward later trims.
        EventStoreManager.insertEvent(teemoContext.getContext(), eventInfo);
        TeemoLogger.info("EventCleaner", "Clear event size:" + trimNum);
    }
}
