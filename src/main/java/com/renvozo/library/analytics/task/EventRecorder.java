package com.renvozo.library.analytics.task;

import com.renvozo.library.analytics.EventListener;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;

/**
 * Record event.
 *
 */
public interface EventRecorder {
    /**
     * Set listener for the current event.
     */
    void setListener(EventListener listener);

    /**
     * Set tag for the current event.
     */
    void setTag(String tag);

    /**
     * Record an event.
     */
    void record(String type, IntentSpec.Rule... rules);

    /**
     * Record an event of the given type only once.
     */
    void recordOnce(String type, IntentSpec.Rule... rules);
}
