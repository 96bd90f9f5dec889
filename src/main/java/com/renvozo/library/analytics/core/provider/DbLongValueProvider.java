/*
 * Implements LongValueProvider by forwarding each query to EventStoreManager with the context held
 * by the TeemoContext singleton, returning 0 while that singleton is unavailable.
 */
package com.renvozo.library.analytics.core.provider;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;

/**
 * Db长整型值提供者
 *
 */
class DbLongValueProvider implements LongValueProvider {

    @Override
    public long queryLong(long oldValue, String eventId) {
        TeemoContext sdkContext = TeemoContext.getInstance();
        if (sdkContext == null) {
            return 0L;
        }
        // The result is whatever EventStoreManager.updateSessionValue returns for the old value
        // and event id.
        return EventStoreManager.updateSessionValue(sdkContext.getContext(), oldValue, eventId);
    }

    @Override
    public long queryLongByName(String eventId) {
        TeemoContext sdkContext = TeemoContext.getInstance();
        if (sdkContext == null) {
            return 0L;
        }
        // A fresh session row is inserted for the event id, and its returned value becomes the
        // result.
        return EventStoreManager.insertSession(sdkContext.getContext(), eventId);
    }
}
