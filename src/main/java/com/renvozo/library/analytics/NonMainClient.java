/*
 * Client for other processes: marks its context as not internal, so MdidIdentifierTrigger skips
 * there, and adds no init steps.
 */
package com.renvozo.library.analytics;

import com.renvozo.library.analytics.sdk.content.TeemoContext;

final class NonMainClient extends BaseClient {

    NonMainClient(Teemo.Builder builder) {
        super(builder);
    }

    @Override
    void configureContext(TeemoContext.Builder builder) {
        builder.setInternal(false);
    }

    @Override
    void onContextCreated(TeemoContext sContext) {

    }

    @Override
    protected boolean isMainClient() {
        return false;
    }
}
