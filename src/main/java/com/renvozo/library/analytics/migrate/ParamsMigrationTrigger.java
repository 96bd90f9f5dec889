/*
 * Runs the old-preferences migration on each event, but only for internal builds with GDPR mode
 * off. Repeated events do nothing more because migrateSpData returns early once its registry flag
 * is set.
 */
package com.renvozo.library.analytics.migrate;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.Event;
import com.renvozo.library.analytics.sdk.observer.EventListener;

/**
 * 迁移 SP 参数，触发 {@link ParamsMigrationHelper#migrateSpData(TeemoContext)}
 */
public class ParamsMigrationTrigger implements EventListener {

    @Override
    public void onEvent(Event<String> event) {
        TeemoContext context = TeemoContext.getInstance();

        //内部包触发
        if (context.isInternal() && !context.isGdprEnabled()) {
            ParamsMigrationHelper.migrateSpData(context);
        }
    }
}
