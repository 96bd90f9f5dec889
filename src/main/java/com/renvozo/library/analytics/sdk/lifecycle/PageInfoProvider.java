/*
 * Lets an activity supply page rules; start rules become includes and stop rules become excludes.
 */
package com.renvozo.library.analytics.sdk.lifecycle;

import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;

public interface PageInfoProvider {
    IntentSpec.Rule[] getStartPages();

    IntentSpec.Rule[] getStopPages();
}
