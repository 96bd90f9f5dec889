/*
 * Holds the EventRecorder that Teemo.setup creates, next to a TeemoContext.
 */
package com.renvozo.library.analytics;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.content.TeemoHolder;
import com.renvozo.library.analytics.task.EventRecorder;

public interface SdkConfigHolder extends TeemoHolder {
    EventRecorder getConfig();

    void setConfig(EventRecorder preciseConfig);

    /**
     * Used when the builder supplies no holder. It keeps both values in plain fields, without
     * checks or synchronization, and returns null until they are set.
     */
    class DefaultConfigHolder implements SdkConfigHolder {
        protected EventRecorder config;
        protected TeemoContext context;

        @Override
        public EventRecorder getConfig() {
            return config;
        }

        @Override
        public void setConfig(EventRecorder preciseNeedConfig) {
            this.config = preciseNeedConfig;
        }

        @Override
        public void setTeemo(TeemoContext teemo) {
            this.context = teemo;
        }

        @Override
        public TeemoContext getTeemo() {
            return context;
        }
    }
}
