/*
 * A log sink with a minimum priority, where priorities run from 3 to 7.
 */
package com.renvozo.library.analytics.sdk.logging;

import android.support.annotation.IntRange;

public interface Logger {
    @IntRange(from = 3, to = 7)
    int getLevel();

    void log(@IntRange(from = 3, to = 7) int level, String tag, String message);
}
